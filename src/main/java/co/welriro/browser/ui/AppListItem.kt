/*
 * Renders one saved app as a link row. Tapping the row passes the app's target and profile id to
 * onOpen, and the trash button deletes the row from the apps store.
 */
package co.welriro.browser.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import co.welriro.browser.App
import co.welriro.browser.data.AppRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.AppListItem(
    a: AppRow,
    onOpen: (String, String?) -> Unit,
    scope: CoroutineScope,
) {
    // The delete is launched in the caller's scope, so the click handler returns at once.
    LinkRow(
        icon = Fa.link,
        title = a.name,
        subtitle = a.target,
        onClick = { onOpen(a.target, a.profileId) },
        trailing = {
            IconButton(
                icon = Fa.trash,
                size = 36.dp,
                onClick = {
                    scope.launch { App.stores.apps.delete(a.id) }
                },
                color = WeeBe.muted,
            )
        },
    )
}
