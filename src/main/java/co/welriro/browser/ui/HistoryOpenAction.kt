/*
 * Click action that passes a history entry's URL to onOpen.
 */
package co.welriro.browser.ui

import co.welriro.browser.data.HistoryRow

internal class HistoryOpenAction(private val onOpen: (String) -> Unit, private val row: HistoryRow) : () -> Unit {
    override fun invoke() { onOpen(row.url) }
}
