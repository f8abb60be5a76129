/*
 * Click handler that launches removal of this bookmark's URL for the given profile in the supplied
 * scope and returns without waiting.
 */
package co.welriro.browser.ui

import co.welriro.browser.App
import co.welriro.browser.data.BookmarkRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveBookmarkAction(
    private val b: BookmarkRow,
    private val scope: CoroutineScope,
    private val profileId: String,
) : () -> Unit {
    override fun invoke() {
        scope.launch { App.stores.bookmarks.remove(profileId, b.url) }
    }
}
