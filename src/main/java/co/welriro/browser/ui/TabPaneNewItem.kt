/*
 * Draws one lazy-list row for a profile: a colored dot, the profile's name and a plus button. The
 * button hands the profile's id string to the caller's onNew callback, so the caller decides how a
 * new tab is created.
 */
package co.welriro.browser.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.welriro.browser.data.ProfileRow

/** Row naming a profile, with a button that opens a new tab in it. */
@Composable
fun LazyItemScope.TabPaneNewItem(profile: ProfileRow, onNew: (String) -> Unit) {
    // End padding is only 4.dp, against 12.dp at the start, so the trailing button sits close to
    // the row's edge.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileDot(parseColor(profile.color), profile.name, size = 18.dp)
        // weight(1f) gives the name all the width left after the dot and button, which pushes the
        // button to the end.
        Text(
            profile.name,
            color = WeeBe.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .padding(start = 8.dp)
                .weight(1f),
        )
        // The lambda captures profile.id, so each row reports its own profile's id, not its name.
        IconButton(
            icon = Fa.plus,
            size = 30.dp,
            color = WeeBe.muted,
            onClick = { onNew(profile.id) },
        )
    }
}
