package co.welriro.browser.ui

import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import co.welriro.browser.App
import co.welriro.browser.MainActivity
import co.welriro.browser.browser.TabManager
import co.welriro.browser.data.AppRow
import co.welriro.browser.data.HistoryRow
import co.welriro.browser.data.ProfileRow
import co.welriro.browser.remote.RemoteHost
import co.welriro.browser.remote.ViewerLink
import co.welriro.browser.update.Updater
import kotlinx.coroutines.launch

/** The screens reachable from the menu and from Settings, with their titles and icons. */
internal val SCREENS = listOf(
    Triple(Screen.Bookmarks, "Bookmarks", Fa.bookmark), Triple(Screen.History, "History", Fa.history),
    Triple(Screen.Apps, "Apps", Fa.grid), Triple(Screen.Profiles, "Profiles", Fa.user),
    Triple(Screen.Sync, "Sync", Fa.cloud), Triple(Screen.Remote, "Remote help", Fa.handshake),
    Triple(Screen.Settings, "Settings", Fa.gear), Triple(Screen.Logs, "Logs", Fa.fileLines),
)

/** The whole app: follows the profiles into TabManager and switches between the screens. */
@Composable
fun Root(activity: MainActivity, askNotifications: () -> Unit) {
    val ui = remember { UiState() }
    // null until the first read of the profiles table.
    val profiles by remember { App.stores.profiles.all() }.collectAsState(initial = null)
    LaunchedEffect(profiles) { profiles?.let { TabManager.onProfilesChanged(it) } }
    LaunchedEffect(Unit) { App.stores.settings.watch("search.engine").collect { searchEngine = it } }
    // The Remote page shows its own prompt.
    RemoteHost.pending?.let { if (ui.screen != Screen.Remote) ConnectPrompt(it) }
    ViewerLink.current?.let { ViewerScreen(it); return }
    TabManager.customView?.let { v ->
        AndroidView({ (v.parent as? ViewGroup)?.removeView(v); v }, Modifier.fillMaxSize().background(Color.Black))
        return
    }
    val list = profiles ?: return
    // First run: the user creates a profile; onProfilesChanged then opens the first tab in it.
    if (list.isEmpty()) { ProfilesPage(list) {}; return }
    BackHandler(ui.screen != Screen.Browser) { ui.screen = Screen.Browser }
    val back = { ui.screen = Screen.Browser }
    val pid = TabManager.active?.profileId ?: TabManager.defaultProfile
    val open = { url: String -> TabManager.active?.load(url, activity); ui.screen = Screen.Browser }
    val openIn = { url: String, profileId: String? ->
        TabManager.newTab(profileId ?: pid, url, ctx = activity); ui.screen = Screen.Browser
    }
    when (ui.screen) {
        Screen.Browser -> BrowserScreen(ui, list, activity)
        Screen.Bookmarks -> BookmarksPage(pid, back, open)
        Screen.History -> HistoryPage(pid, back, open)
        Screen.Apps -> AppsPage(list, pid, back, openIn)
        Screen.Settings -> SettingsPage(ui, list, pid, activity)
        Screen.Logs -> LogsPage(back)
        Screen.Remote -> RemotePage(back, askNotifications)
        Screen.Sync -> SyncPage(list, back) { url, profileId -> openIn(url, profileId) }
        Screen.Profiles -> ProfilesPage(list, back)
    }
}

@Composable
private fun BrowserScreen(ui: UiState, profiles: List<ProfileRow>, activity: MainActivity) {
    val tab = TabManager.active
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val wide = LocalConfiguration.current.screenWidthDp >= 720
    val bookmarked = remember(tab?.id, tab?.url) { mutableStateOf(false) }
    var suggestions by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    var find by remember { mutableStateOf("") }
    LaunchedEffect(tab?.id, tab?.url) { tab?.let { bookmarked.value = App.stores.bookmarks.exists(it.profileId, it.url) } }
    // While the bar is not being edited it shows the page's address.
    LaunchedEffect(tab?.url, ui.addressFocused) {
        if (!ui.addressFocused) ui.address = TextFieldValue(if (tab == null || tab.isNewTab) "" else tab.url)
    }
    LaunchedEffect(ui.address.text, ui.addressFocused) {
        suggestions = if (!ui.addressFocused || tab == null) emptyList()
        else App.stores.history.suggest(tab.profileId, ui.address.text)
            .map { (it.title?.takeIf { t -> t.isNotBlank() } ?: it.url) to it.url }
    }
    fun go(text: String) {
        if (text.isBlank() || tab == null) return
        tab.load(toUrl(text), activity)
        focus.clearFocus()
    }
    BackHandler(ui.showTabs || ui.findOpen || ui.addressFocused || tab?.canGoBack == true) {
        when {
            ui.showTabs -> ui.showTabs = false
            ui.findOpen -> { tab?.peekView()?.clearMatches(); ui.findOpen = false }
            ui.addressFocused -> focus.clearFocus()
            else -> tab?.goBack()
        }
    }
    if (ui.showTabs) {
        TabSwitcher(profiles, wide, { ui.showTabs = false }) { TabManager.newTab(it); ui.showTabs = false }
        return
    }
    if (ui.showProfiles) ProfileSheet(profiles, { ui.showProfiles = false }) { TabManager.newTab(it); ui.showProfiles = false }
    Column(Modifier.fillMaxSize().background(WeeBe.bg)) {
        if (Updater.ready != null && !Updater.dismissedBanner) {
            Row(Modifier.fillMaxWidth().background(WeeBe.raised).padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("An update is ready", Modifier.weight(1f), color = WeeBe.text, fontSize = 14.sp)
                Button("Install") { Updater.install(activity) }
                IconButton(Fa.xmark) { Updater.dismissedBanner = true }
            }
        }
        Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            val p = profiles.firstOrNull { it.id == tab?.profileId }
            Box(Modifier.clip(CircleShape).clickable { ui.showProfiles = true }) { ProfileDot(parseColor(p?.color), p?.name ?: "?", 30.dp) }
            BasicTextField(
                ui.address, { ui.address = it }, singleLine = true,
                textStyle = TextStyle(color = WeeBe.text, fontSize = 15.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { go(ui.address.text) }),
                modifier = Modifier.weight(1f).padding(start = 10.dp).clip(RoundedCornerShape(20.dp)).background(WeeBe.raised)
                    .padding(horizontal = 14.dp, vertical = 10.dp).onFocusChanged { ui.addressFocused = it.isFocused },
                decorationBox = { inner ->
                    Box {
                        if (ui.address.text.isEmpty()) Text("Search or type an address", color = WeeBe.muted, fontSize = 15.sp)
                        inner()
                    }
                },
            )
        }
        if (tab != null && tab.loading)
            LinearProgressIndicator({ tab.progress / 100f }, Modifier.fillMaxWidth().height(2.dp), color = WeeBe.accent)
        if (ui.findOpen) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Field(find, { find = it; tab?.peekView()?.findAllAsync(it) }, "Find in page", Modifier.weight(1f))
                IconButton(Fa.chevronDown) { tab?.peekView()?.findNext(true) }
                IconButton(Fa.xmark) { tab?.peekView()?.clearMatches(); ui.findOpen = false }
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Row(Modifier.fillMaxSize()) {
                if (wide) TabPane(profiles, Modifier.width(260.dp).fillMaxHeight()) { TabManager.newTab(it) }
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    if (tab != null && tab.isNewTab) NewTabPage(tab.profileId) { tab.load(it, activity) }
                    else if (tab != null) key(tab.id) {
                        AndroidView({ tab.webView(activity).also { (it.parent as? ViewGroup)?.removeView(it) } }, Modifier.fillMaxSize())
                    }
                }
            }
            val s = suggestions
            if (s.isNotEmpty()) LazyColumn(Modifier.fillMaxWidth().background(WeeBe.bg)) {
                items(s.size, contentType = ItemContentTypeAdapter(NullContentType, s)) { i ->
                    SuggestionItemContent(i, s, ::go)
                }
            }
        }
        Row(Modifier.fillMaxWidth().height(52.dp).background(WeeBe.raised), horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(Fa.arrowLeft, color = if (tab?.canGoBack == true) WeeBe.text else WeeBe.line) { tab?.goBack() }
            IconButton(Fa.arrowRight, color = if (tab?.canGoForward == true) WeeBe.text else WeeBe.line) { tab?.goForward() }
            if (tab != null && tab.loading) IconButton(Fa.xmark) { tab.stop() } else IconButton(Fa.rotateRight) { tab?.reload() }
            Box(Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).clickable { ui.showTabs = true },
                contentAlignment = Alignment.Center) {
                Box(Modifier.size(22.dp).border(1.5.dp, WeeBe.text, RoundedCornerShape(5.dp)), contentAlignment = Alignment.Center) {
                    Text("${TabManager.visibleTabs().size}", color = WeeBe.text, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            Box {
                IconButton(Fa.bars) { ui.menuOpen = true }
                DropdownMenu(ui.menuOpen, { ui.menuOpen = false }) {
                    MenuItem(ui, Fa.plus, "New tab") { TabManager.newTab(tab?.profileId ?: TabManager.defaultProfile) }
                    if (tab != null && !tab.isNewTab) {
                        MenuItem(ui, Fa.star, if (bookmarked.value) "Remove bookmark" else "Bookmark this page") {
                            scope.launch { toggleBookmark(tab, bookmarked) }
                        }
                        MenuItem(ui, Fa.search, "Find in page") { ui.findOpen = true }
                        MenuItem(ui, Fa.desktop, if (tab.desktopMode) "Mobile site" else "Desktop site") { tab.setDesktop(!tab.desktopMode, activity) }
                    }
                    for ((screen, label, icon) in SCREENS) MenuItem(ui, icon, label) { ui.screen = screen }
                }
            }
        }
    }
}

@Composable
private fun MenuItem(ui: UiState, icon: String, label: String, onClick: () -> Unit) = DropdownMenuItem(
    { Text(label, color = WeeBe.text) }, { ui.menuOpen = false; onClick() },
    leadingIcon = { FaIcon(icon, Modifier, 14.sp, WeeBe.muted) })

/** New-tab page: the profile's apps and its top sites, less the hosts hidden for it. */
@Composable
private fun NewTabPage(pid: String, onOpen: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val apps by remember(pid) { App.stores.apps.forProfile(pid) }.collectAsState(emptyList())
    val hidden by remember(pid) { App.stores.hidden.all(pid) }.collectAsState(emptyList())
    var top by remember(pid) { mutableStateOf(emptyList<HistoryRow>()) }
    LaunchedEffect(pid, hidden) { top = App.stores.history.top(pid, 16).filter { hostOf(it.url) !in hidden }.take(8) }
    val cells: List<Any?> = (if (apps.isEmpty()) emptyList() else listOf("Apps") + apps) +
        (if (top.isEmpty()) emptyList() else listOf("Top sites") + top)
    if (cells.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { FaIcon(Fa.globe, Modifier, 48.sp, WeeBe.line) }
        return
    }
    LazyVerticalGrid(GridCells.Adaptive(84.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(8.dp)) {
        items(cells.size, span = ItemSpanAdapter({ s, c -> GridItemSpan(if (c is String) s.maxLineSpan else 1) }, cells),
            contentType = ItemContentTypeAdapter(NullContentType, cells)) { i ->
            when (val c = cells[i]) {
                is String -> SectionLabel(c)
                is AppRow -> Tile(c.name) { onOpen(c.target) }
                is HistoryRow -> Box {
                    Tile(c.title?.takeIf { it.isNotBlank() } ?: hostOf(c.url)) { onOpen(c.url) }
                    Box(Modifier.align(Alignment.TopEnd)) {
                        IconButton(Fa.eyeSlash, 26.dp, WeeBe.muted) { scope.launch { App.stores.hidden.add(pid, hostOf(c.url)) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun Tile(label: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(WeeBe.raised), contentAlignment = Alignment.Center) {
            Text(label.take(1).uppercase(), color = WeeBe.accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Text(label, Modifier.padding(top = 6.dp), color = WeeBe.text, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
