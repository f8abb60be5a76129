/*
 * Adds or removes the tab's bookmark in the store, then flips the Compose state to match.
 */
package co.welriro.browser.ui

import androidx.compose.runtime.MutableState

import co.welriro.browser.App
import co.welriro.browser.browser.WebTab

suspend fun toggleBookmark(tab: WebTab, bookmarked: MutableState<Boolean>) {
    // The branch follows the UI state, not the store. A null title is saved as an empty string.
    if (bookmarked.value) App.stores.bookmarks.remove(tab.profileId, tab.url)
    else App.stores.bookmarks.add(tab.profileId, tab.url, tab.title.orEmpty())
    // The flip runs only after the store call returns, so the state stays unchanged if that call
    // throws.
    bookmarked.value = !bookmarked.value
}
