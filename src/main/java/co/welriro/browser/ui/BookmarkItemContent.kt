/*
 * Renders one bookmark row in a lazy list: the index passed to invoke picks the entry, a click
 * opens its URL, and the trailing trash button removes it within the given scope and profile.
 */
package co.welriro.browser.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import co.welriro.browser.data.BookmarkRow
import kotlinx.coroutines.CoroutineScope

internal class BookmarkItemContent(
    private val items: List<BookmarkRow>,
    private val onOpen: (String) -> Unit,
    private val scope: CoroutineScope,
    private val profileId: String,
) { @Composable operator fun invoke(itemScope: LazyItemScope, i: Int) {
    // i must lie within items, or the lookup throws.
    val row = items[i]
    // Fall back to the URL when the bookmark has no usable title.
    val title = row.title?.takeIf { it.isNotBlank() } ?: row.url
    LinkRow(
        icon = Fa.bookmark,
        title = title,
        subtitle = row.url,
        onClick = remember(onOpen, row) { OpenBookmarkAction(row, onOpen) },
        trailing = {
            IconButton(
                Fa.trash, 36.dp, WeeBe.muted,
                onClick = remember(scope, profileId, row) {
                    RemoveBookmarkAction(row, scope, profileId)
                },
            )
        },
    )
} }
