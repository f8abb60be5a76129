/*
 * Draws one suggestion row in a lazy list. The row shows a history icon, then the title with the
 * URL beneath it, each cut to one line. Tapping anywhere on the row passes only the URL to onPick.
 */
package co.welriro.browser.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.SuggestionItemContent(
    index: Int,
    items: List<Pair<String, String>>,
    onPick: (String) -> Unit,
) {
    // The index must be within items, or this lookup throws. The first value of the pair is the
    // title and the second is the URL.
    val (title, url) = items[index]
    // clickable comes before padding, so the padded area also responds to taps.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onPick(url) }
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        // A fixed 24dp width lines the icon up the same way in every row.
        FaIcon(Fa.history, Modifier.width(24.dp), 13.sp, WeeBe.muted)
        // weight(1f) gives the text column all the width the icon leaves free, so long text is
        // ellipsized rather than overflowing.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f)
        ) {
            Text(
                title,
                fontSize = 15.sp,
                color = WeeBe.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                url,
                color = WeeBe.muted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
