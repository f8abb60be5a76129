package co.welriro.browser.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.welriro.browser.App
import co.welriro.browser.MainActivity
import co.welriro.browser.browser.TabManager
import co.welriro.browser.core.Log
import co.welriro.browser.data.BookmarkRow
import co.welriro.browser.data.HistoryRow
import co.welriro.browser.data.ProfileRow
import co.welriro.browser.sso.DeviceSignIn
import co.welriro.browser.update.Updater
import kotlinx.coroutines.launch

private val COLORS = listOf("#4A6FA5", "#2E9D5B", "#D0453A", "#8E5BB5", "#E08A1E", "#3A9DB0")
private val ENGINES = listOf(
    "DuckDuckGo" to DEFAULT_SEARCH, "Google" to "https://www.google.com/search?q=", "Bing" to "https://www.bing.com/search?q=",
)

@Composable
private fun Muted(text: String) =
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = WeeBe.muted, fontSize = 13.sp)

@Composable
private fun Toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = WeeBe.text, fontSize = 14.sp)
        Switch(on, onChange, colors = SwitchDefaults.colors(checkedTrackColor = WeeBe.accent))
    }
}

/** Makes [pid] the profile new tabs and opened links use. */
private suspend fun makeDefault(pid: String) {
    setDefaultProfile(App.stores, pid)
    TabManager.defaultProfile = pid
}

@Composable
internal fun BookmarksPage(pid: String, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val rows by remember(pid) { App.stores.bookmarks.all(pid) }.collectAsState(emptyList())
    PageScaffold("Bookmarks", onBack) {
        // One read of the rows, so the count, keys and items below agree.
        val list = rows
        if (list.isEmpty()) Muted("No bookmarks yet. Star a page from the menu.")
        val content = BookmarkItemContent(list, onOpen, scope, pid)
        val keyOf = ItemKeyAdapter({ (it as BookmarkRow).url }, list)
        LazyColumn(Modifier.fillMaxSize()) {
            items(list.size, key = { keyOf(it) ?: it }, contentType = ItemContentTypeAdapter(NullContentType, list)) { i ->
                content(this, i)
            }
        }
    }
}

@Composable
internal fun HistoryPage(pid: String, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val reload = remember { mutableStateOf(0) }
    var limit by remember { mutableStateOf(50) }
    var rows by remember { mutableStateOf(emptyList<HistoryRow>()) }
    val listState = rememberLazyListState()
    LaunchedEffect(pid, reload.value, limit) { rows = App.stores.history.recent(pid, limit) }
    // More on scroll: reaching the last row of a full page asks for the next one.
    val atEnd by remember { derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 } }
    LaunchedEffect(atEnd, rows.size) { if (atEnd && rows.size >= limit) limit += 50 }
    PageScaffold("History", onBack, { IconButton(Fa.trash, color = WeeBe.muted) { scope.launch { clearHistory(pid, reload) } } }) {
        val visits = rows
        if (visits.isEmpty()) Muted("Nothing visited yet.")
        val keyOf = ItemKeyAdapter({ (it as HistoryRow).id }, visits)
        LazyColumn(Modifier.fillMaxSize(), listState) {
            items(visits.size, key = { keyOf(it) ?: it }) { i ->
                val row = visits[i]
                LinkRow(Fa.globe, row.title?.takeIf { it.isNotBlank() } ?: hostOf(row.url), row.url,
                    remember(row) { HistoryOpenAction(onOpen, row) }, trailing = { remember(row) { HistoryDeleteIcon(scope, row, reload) }() })
            }
        }
    }
}

@Composable
internal fun AppsPage(profiles: List<ProfileRow>, pid: String, onBack: () -> Unit, onOpen: (String, String?) -> Unit) {
    val scope = rememberCoroutineScope()
    val rows = remember { App.stores.apps.all() }.collectAsState(emptyList())
    val adding = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val mineOnly = remember { mutableStateOf(false) }
    PageScaffold("Apps", onBack, { IconButton(Fa.plus) { adding.value = !adding.value } }) {
        LazyColumn(Modifier.fillMaxSize()) {
            if (adding.value) item {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Field(name.value, { name.value = it }, "Name", Modifier.fillMaxWidth())
                    Field(url.value, { url.value = it }, "Address", Modifier.fillMaxWidth())
                    Toggle("Only this profile", mineOnly.value) { mineOnly.value = it }
                    Button("Add app", enabled = name.value.isNotBlank() && url.value.isNotBlank()) {
                        scope.launch { addAppFromForm(pid, name, url, mineOnly, rows, adding) }
                    }
                }
            }
            if (rows.value.isEmpty()) item { Muted("No apps yet. Add a site with +.") }
            // Apps for everyone first, then each profile's own.
            for (p in listOf<ProfileRow?>(null) + profiles) {
                val group = rows.value.filter { it.profileId == p?.id }
                if (group.isEmpty()) continue
                item { ProfileSectionHeader(p) }
                items(group) { AppListItem(it, onOpen, scope) }
            }
        }
    }
}

@Composable
internal fun ProfilesPage(profiles: List<ProfileRow>, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The profile in the form; an empty id is a new one. With no profile yet the form is always open.
    var editing by remember { mutableStateOf<ProfileRow?>(null) }
    var default by remember { mutableStateOf(TabManager.defaultProfile) }
    val accounts = remember { mutableStateMapOf<String, String>() }
    LaunchedEffect(profiles) { for (p in profiles) DeviceSignIn.enrolledAccount(p.id)?.let { accounts[p.id] = it } }
    val form = editing ?: if (profiles.isEmpty()) ProfileRow("", "", COLORS[0]) else null
    PageScaffold("Profiles", onBack, { IconButton(Fa.plus) { editing = ProfileRow("", "", COLORS[0]) } }) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            if (profiles.isEmpty()) Muted("Create a profile to start browsing.")
            if (form != null) ProfileForm(form, profiles.isNotEmpty()) { editing = null }
            for (p in profiles) {
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    ProfileDot(parseColor(p.color), p.name, 32.dp)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(p.name, color = WeeBe.text, fontSize = 15.sp)
                        Text(listOfNotNull("default".takeIf { p.id == default }, "private".takeIf { p.isPrivate },
                            accounts[p.id]?.let { "device sign-in: $it" }).joinToString(" · "), color = WeeBe.muted, fontSize = 12.sp)
                    }
                    if (accounts[p.id] != null) Button("Forget sign-in", filled = false) {
                        scope.launch { DeviceSignIn.forget(p.id); accounts.remove(p.id) }
                    }
                    IconButton(Fa.star, 36.dp, if (p.id == default) WeeBe.accent else WeeBe.muted) {
                        scope.launch { makeDefault(p.id); default = p.id }
                    }
                    IconButton(Fa.pen, 36.dp, WeeBe.muted) { editing = p }
                    // The last profile can't be removed.
                    if (profiles.size > 1) IconButton(Fa.trash, 36.dp, WeeBe.muted) { scope.launch { App.stores.profiles.remove(p.id) } }
                }
            }
        }
    }
}

@Composable
private fun ProfileForm(p: ProfileRow, canCancel: Boolean, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember(p) { mutableStateOf(p.name) }
    var color by remember(p) { mutableStateOf(p.color) }
    var private by remember(p) { mutableStateOf(p.isPrivate) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Field(name, { name = it }, "Profile name", Modifier.fillMaxWidth())
        Row(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (c in COLORS) ProfileDot(parseColor(c), "", 30.dp, Modifier.clip(CircleShape)
                .border(2.dp, if (c == color) WeeBe.text else Color.Transparent, CircleShape).clickable { color = c })
        }
        Toggle("Private (hidden in stream mode)", private) { private = it }
        Row {
            Button(if (p.id.isEmpty()) "Create profile" else "Save", enabled = name.isNotBlank()) {
                scope.launch {
                    if (p.id.isEmpty()) App.stores.profiles.add(name.trim(), name.trim(), color, private)
                    else App.stores.profiles.update(p.copy(name = name.trim(), color = color, guarded = if (private) 1 else 0))
                    onDone()
                }
            }
            Spacer(Modifier.width(8.dp))
            if (canCancel) Button("Cancel", filled = false, onClick = onDone)
        }
    }
}

@Composable
internal fun SettingsPage(ui: UiState, profiles: List<ProfileRow>, pid: String, activity: MainActivity) {
    val scope = rememberCoroutineScope()
    var default by remember { mutableStateOf(TabManager.defaultProfile) }
    val hidden by remember(pid) { App.stores.hidden.all(pid) }.collectAsState(emptyList())
    PageScaffold("Settings", { ui.screen = Screen.Browser }) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            SectionLabel("Default profile")
            for (p in profiles) LinkRow(if (p.id == default) Fa.circleCheck else Fa.circle, p.name, "",
                { scope.launch { makeDefault(p.id); default = p.id } })
            SectionLabel("Search engine")
            for ((label, url) in ENGINES) LinkRow(if (url == (searchEngine ?: DEFAULT_SEARCH)) Fa.circleCheck else Fa.circle,
                label, url, { scope.launch { App.stores.settings.set("search.engine", url) } })
            SectionLabel("Updates")
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text(Updater.state + if (Updater.state.startsWith("downloading")) " · ${Updater.progress}%" else "",
                    color = WeeBe.text, fontSize = 14.sp)
                Updater.lastError?.let { Text(it, color = WeeBe.urgent, fontSize = 12.sp) }
                Row(Modifier.padding(top = 8.dp)) {
                    Button("Check now", filled = false) { Updater.checkNow() }
                    Spacer(Modifier.width(8.dp))
                    Button("Install", enabled = Updater.ready != null) { Updater.install(activity) }
                }
            }
            SectionLabel("Hidden sites")
            if (hidden.isEmpty()) Muted("None")
            for (h in hidden) LinkRow(Fa.eyeSlash, h, "hidden from the new tab page", {}) {
                IconButton(Fa.eye, 36.dp, WeeBe.muted) { scope.launch { App.stores.hidden.remove(pid, h) } }
            }
            SectionLabel("More")
            for ((screen, label, icon) in SCREENS) if (screen != Screen.Settings) LinkRow(icon, label, "", { ui.screen = screen })
        }
    }
}

@Composable
internal fun LogsPage(onBack: () -> Unit) {
    val text = remember { Log.tail() }
    PageScaffold("Logs", onBack) {
        Text(text.ifEmpty { "Nothing logged today." },
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState()).padding(12.dp),
            color = WeeBe.text, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}
