/*
 * Renders one tab entry of a lazy list and wires it directly to the shared TabManager. Tapping the
 * row activates the tab, and the trailing x button closes it. Whether the row is active comes from
 * comparing the tab's id with TabManager.activeId during composition. That flag drives both the
 * row background and the leading bar's color, which uses the profile's parsed color. The visible
 * title falls back from the tab's title to a fixed label or the URL's host.
 */
package co.welriro.browser.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.welriro.browser.browser.TabManager
import co.welriro.browser.browser.WebTab
import co.welriro.browser.data.ProfileRow

/** One tab row inside a group. */
@Composable
fun LazyItemScope.TabPaneTabItem(items: List<WebTab>, index: Int, profile: ProfileRow) {
    // index must be within the bounds of items; an out-of-range index throws
    // IndexOutOfBoundsException.
    val tab = items[index]
    val isActive = tab.id == TabManager.activeId

    // clip comes before background and clickable, so both the fill and the touch area are rounded.
    // The first padding spaces rows apart; the last one pads the content inside the fill.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = 1.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (isActive) WeeBe.bg else WeeBe.raised)
            .clickable { TabManager.activate(tab.id) }
            .padding(start = 10.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ACTIVE mark: a short vertical bar in the group's color. Always
        // present; it blends into the row background when inactive.
        Box(
            Modifier
                .width(4.dp)
                .height(20.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(if (isActive) parseColor(profile.color) else WeeBe.raised),
        )
        Spacer(Modifier.width(8.dp))
        TabIcon(tab)
        // A null or blank title falls back. A new tab shows "New tab", and any other tab shows
        // hostOf(tab.url). For example, a title of "  " with isNewTab false shows the host.
        val title =
            tab.title?.takeIf { it.isNotBlank() } ?: if (tab.isNewTab) "New tab" else hostOf(tab.url)
        Text(
            title,
            color = WeeBe.text,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
        )
        // Closing goes straight to TabManager with the tab's id and does not pass through the
        // row's activate click.
        IconButton(
            icon = Fa.xmark,
            size = 28.dp,
            color = WeeBe.muted,
            onClick = { TabManager.close(tab.id) },
        )
    }
}
