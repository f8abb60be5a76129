/*
 * Draws one card in the tab switcher grid for the tab at `index`. The card is 130dp tall, with a
 * tinted header row and a body below it. The header holds the profile dot, the profile name and a
 * close button. The body holds the tab's icon, its title and its host. The card's profile is found
 * by matching the tab's profileId. Its border is wider and in the accent colour when the tab's id
 * equals TabManager.activeId.
 */
package co.welriro.browser.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.welriro.browser.browser.TabManager
import co.welriro.browser.browser.WebTab
import co.welriro.browser.data.ProfileRow

@Composable
fun LazyGridItemScope.TabItem(
    index: Int,
    tabs: List<WebTab>,
    profiles: List<ProfileRow>,
    onClose: () -> Unit,
) {
    // `index` must be a valid position in `tabs`, or this lookup throws IndexOutOfBoundsException.
    val tab = tabs[index]
    // `p` is null when no profile has the tab's profileId. The header then passes a null colour to
    // parseColor, labels the dot "?" and shows an empty name.
    val p = profiles.find { it.id == tab.profileId }
    val isActive = tab.id == TabManager.activeId
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(130.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(WeeBe.bg)
            .border(if (isActive) 2.dp else 1.dp, if (isActive) WeeBe.accent else WeeBe.line, RoundedCornerShape(10.dp))
            .clickable(onClick = tabSwitcherActivateAndClose(tab, onClose))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().background(parseColor(p?.color).copy(alpha = 0.12f))
                .padding(start = 10.dp, end = 2.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ProfileDot(parseColor(p?.color), p?.name ?: "?", 16.dp)
            Text(
                p?.name ?: "",
                color = WeeBe.muted,
                fontSize = 11.sp,
                maxLines = 1,
                modifier = Modifier.padding(start = 6.dp).weight(1f),
            )
            IconButton(Fa.xmark, onClick = CloseTabAction(tab), size = 28.dp,
                color = WeeBe.muted)
        }
        Column(modifier = Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TabIcon(tab)
                // The title falls back in order: a non-blank title first, then "New tab" for new
                // tabs, then the URL's host. A title of "  " on an ordinary page therefore shows
                // hostOf(url).
                val labelTitle = tab.title?.takeIf { it.isNotBlank() } ?: if (tab.isNewTab) "New tab" else hostOf(tab.url)
                Text(labelTitle, color = WeeBe.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 8.dp))
            }
            // New tabs leave this line empty. A page with no usable title shows its host both here
            // and in the title above.
            Text(if (tab.isNewTab) "" else hostOf(tab.url),
                color = WeeBe.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp))
        }
    }
}
