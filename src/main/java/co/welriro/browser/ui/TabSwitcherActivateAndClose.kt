package co.welriro.browser.ui

import co.welriro.browser.browser.TabManager
import co.welriro.browser.browser.WebTab

/** Activate a tab and dismiss the switcher. */
fun tabSwitcherActivateAndClose(tab: WebTab, onClose: () -> Unit): () -> Unit = {
    TabManager.activate(tab.id)
    onClose()
}
