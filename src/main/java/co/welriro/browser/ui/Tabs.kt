/*
 * Renders the browser's tab and profile UI in Compose: a side pane of tabs grouped by profile, a
 * full-screen grid of tab cards, and a bottom sheet for picking a profile. Each screen reads the
 * current tabs from TabManager and passes profiles through visibleProfiles, so StreamGuard.active
 * is the shared state that decides whether private profiles appear. User actions leave through
 * callbacks: onNew and onPick receive a profile id, and onClose dismisses the switcher. The
 * sheet's switch writes StreamGuard first and only then pushes the new value through Sync on
 * TabManager.scope.
 */
package co.welriro.browser.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.welriro.browser.browser.TabManager
import co.welriro.browser.browser.WebTab
import co.welriro.browser.data.ProfileRow
import co.welriro.browser.core.Log
import co.welriro.browser.profiles.StreamGuard
import co.welriro.browser.sync.Sync
import kotlinx.coroutines.launch

/** Hides private profiles while stream mode is on. */
private fun visibleProfiles(profiles: List<ProfileRow>): List<ProfileRow> =
    if (StreamGuard.active) profiles.filter { !it.isPrivate } else profiles

/**
 * Shows the tab's favicon bitmap at 16dp when one exists; otherwise it shows a 13sp glyph, the
 * house for a new tab and the globe for any other page.
 */
@Composable
internal fun TabIcon(tab: WebTab) {
    // Copying the property into a local lets the null check smart-cast it, which reading the
    // property twice would not allow.
    val fav = tab.favicon
    if (fav != null) {
        Image(fav.asImageBitmap(), null, modifier = Modifier.size(16.dp))
    } else {
        FaIcon(if (tab.isNewTab) Fa.house else Fa.globe, Modifier, 13.sp, WeeBe.muted)
    }
}

/** Side pane listing the visible tabs grouped under each visible profile. */
@Composable
fun TabPane(profiles: List<ProfileRow>, modifier: Modifier, onNew: (String) -> Unit) {
    // Read once per composition; each profile section below filters this same list by profileId,
    // so a tab whose profile is not visible gets no row in the pane.
    val all = TabManager.visibleTabs()
    Column(modifier = modifier.background(WeeBe.raised)) {
        // weight(1f) gives the list whatever height the column has left.
        LazyColumn(modifier = Modifier.weight(1f)) {
            visibleProfiles(profiles).forEach { profile ->
                val tabs = all.filter { it.profileId == profile.id }
                // one header row per profile section
                item("h-${profile.id}") { TabPaneNewItem(profile, onNew) }
                // Tab rows are keyed by tab id, while header keys carry the "h-" prefix, so the
                // two kinds of key stay apart. indexOf gives the tab's position within its own
                // profile's section, not within all tabs.
                items(tabs, key = { it.id }) { t -> TabPaneTabItem(tabs, tabs.indexOf(t), profile) }
            }
        }
    }
}

/** Full-screen tab switcher: a header with a new-tab button per visible profile, then a grid of all
 *  visible tabs. */
@Composable
fun TabSwitcher(profiles: List<ProfileRow>, wide: Boolean, onClose: () -> Unit, onNew: (String) -> Unit) {
    val all = TabManager.visibleTabs()
    Column(modifier = Modifier.fillMaxSize().background(WeeBe.raised)) {
        Row(modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // weight(1f) lets the title take the spare width, which pushes the profile buttons and
            // the close button to the right end.
            Text("Tabs", modifier = Modifier.weight(1f).padding(start = 8.dp), color = WeeBe.text,
                fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Clipping a 40dp box with 20dp corners makes a round tap target; tapping it calls
            // onNew with that profile's id.
            visibleProfiles(profiles).forEach { p ->                       // new tab in this profile
                Box(
                    modifier = Modifier.padding(horizontal = 3.dp).size(40.dp).clip(RoundedCornerShape(20.dp))
                        .clickable { onNew(p.id) },
                    contentAlignment = Alignment.Center,
                ) {
                    ProfileDot(parseColor(p.color), p.name, 30.dp)
                    // A 14dp badge with 7dp corners, which makes a circle, sits at the
                    // bottom-right over the 30dp dot and holds the plus glyph.
                    Box(modifier = Modifier.align(Alignment.BottomEnd).size(14.dp)
                        .clip(RoundedCornerShape(7.dp)).background(WeeBe.bg),
                        contentAlignment = Alignment.Center) {
                        FaIcon(Fa.plus, Modifier, 9.sp, WeeBe.text)
                    }
                }
            }
            // The same onClose is also handed to every TabItem in the grid below.
            IconButton(Fa.xmark, onClick = onClose)
        }
        // tab cards: tap a card to activate it, or its close control to close that tab. Each
        // carries its profile's ProfileDot.
        val keyOf = ItemKeyAdapter({ (it as WebTab).id }, all)
        // For example, wide gives 4 columns, so 9 tabs fill 3 rows; otherwise there are 2 columns
        // and the same 9 tabs take 5 rows.
        LazyVerticalGrid(
            columns = GridCells.Fixed(if (wide) 4 else 2),
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The key lambda receives the item index; when keyOf yields null for it, the index
            // itself becomes the key.
            items(all.size, key = { keyOf(it) ?: it }) { i -> TabItem(i, all, profiles, onClose) }
        }
    }
}

/** Profile picker sheet: tap a row to open as that profile; the stream switch toggles StreamGuard
 *  (hide private profiles). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileSheet(profiles: List<ProfileRow>, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // Dismissing only calls onDismiss, and picking a row only calls onPick, so the sheet stays
    // shown until the caller stops composing it.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(),
        containerColor = WeeBe.bg) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text("Open as", modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                color = WeeBe.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // A plain loop in a Column rather than a lazy list, so every visible profile's row is
            // built at once.
            for (p in visibleProfiles(profiles)) {
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onPick(p.id) }
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ProfileDot(parseColor(p.color), p.name, 36.dp)
                    Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
                        Text(p.name, color = WeeBe.text, fontSize = 16.sp)
                        // The account wins over the private flag: a private profile with account
                        // "work" shows "account: work". A blank account counts as none, so that
                        // same profile with a blank account shows "private profile", and a
                        // non-private profile with no account gets an empty subtitle.
                        val sub = when {
                            !p.account.isNullOrBlank() -> "account: ${p.account}"
                            p.isPrivate -> "private profile"
                            else -> ""
                        }
                        // The Text is still emitted when sub is empty, rather than being skipped.
                        Text(sub, color = WeeBe.muted, fontSize = 12.sp)
                    }
                    if (p.isPrivate) FaIcon(Fa.lock, Modifier, 13.sp, WeeBe.muted)
                    // With no active tab, active?.profileId is null and no row gets the check.
                    if (p.id == TabManager.active?.profileId) FaIcon(Fa.check, Modifier.padding(start = 10.dp),
                        13.sp, WeeBe.accent)
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                FaIcon(Fa.eyeSlash, Modifier, 14.sp, WeeBe.muted)
                Text("Stream mode (hide private profiles)", modifier = Modifier.weight(1f).padding(start = 12.dp),
                    color = WeeBe.text, fontSize = 14.sp)
                // visibleProfiles reads StreamGuard.active, so this switch changes which profiles
                // every list in this file shows the next time it is composed. The manual change
                // also goes to the account, so the other devices follow it.
                Switch(checked = StreamGuard.active, onCheckedChange = { on ->
                        StreamGuard.set(on, "manual")
                        TabManager.scope.launch {
                            // The launch returns at once, so the click handler does not wait for
                            // the network push. A failed push is only logged under "sync" with the
                            // exception message; StreamGuard keeps the new value locally either
                            // way.
                            try { Sync.pushState(on) } catch (e: Exception) { Log.warn("sync", "push stream state: ${e.message}") }
                        }
                    },
                    colors = SwitchDefaults.colors(checkedTrackColor = WeeBe.accent))
            }
        }
    }
}
