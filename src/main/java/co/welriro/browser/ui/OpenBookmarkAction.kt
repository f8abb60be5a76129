/*
 * Click handler that passes the bookmark's URL to onOpen each time it is invoked.
 */
package co.welriro.browser.ui

import co.welriro.browser.data.BookmarkRow

internal class OpenBookmarkAction(
    private val bookmark: BookmarkRow,
    private val onOpen: (String) -> Unit,
) : () -> Unit {
    override fun invoke(): Unit = onOpen(bookmark.url)
}
