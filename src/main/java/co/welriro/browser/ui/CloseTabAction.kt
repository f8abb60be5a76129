/*
 * Wraps closing one tab as a no-argument function usable wherever `() -> Unit` is expected.
 */
package co.welriro.browser.ui

import co.welriro.browser.browser.TabManager
import co.welriro.browser.browser.WebTab

/** Closes [tab] via [TabManager]. */
internal class CloseTabAction(private val tab: WebTab) : () -> Unit {
    override fun invoke() {
        // The id is read from the captured tab each time this runs.
        TabManager.close(tab.id)
    }
}
