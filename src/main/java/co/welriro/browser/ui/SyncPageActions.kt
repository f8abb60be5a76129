package co.welriro.browser.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import co.welriro.browser.sync.Sync

/**
 * Action of the sync page: once this device is enrolled, shows a button that
 * starts a manual sync and bumps [refresh] so the page redraws.
 */
@Composable
internal fun SyncPageActions(refresh: MutableState<Int>) {
    // With no enrollment this matches nothing, so the page shows no button at all.
    when {
        Sync.enrolled -> {
            IconButton(Fa.rotate, onClick = { Sync.syncNow("manual"); refresh.value++ })
        }
    }
}
