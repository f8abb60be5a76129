/*
 * Clears all history for a profile, then bumps the reload counter so readers refetch.
 */
package co.welriro.browser.ui

import androidx.compose.runtime.MutableState
import co.welriro.browser.App

internal suspend fun clearHistory(profileId: String, reload: MutableState<Int>) {
    App.stores.history.clearAll(profileId)
    reload.value = reload.value + 1
}
