package co.welriro.browser.sync

import co.welriro.browser.core.Log

/** Pushes the open-tab list after a fixed 5 s delay; a failed push is only
 *  logged as a warning. */
internal suspend fun tabsChangedJob() {
    kotlinx.coroutines.delay(5_000)
    // Unlike syncNowJob, a failure here leaves Sync.state unchanged.
    try { Sync.putTabs() } catch (e: Exception) {
        Log.warn("sync", "tabs put: ${e.message}")
    }
}
