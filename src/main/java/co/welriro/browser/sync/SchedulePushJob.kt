/*
 * Waits delayMs, then runs a sync tagged "change"; cancelling the wait skips the sync.
 */
package co.welriro.browser.sync

import kotlinx.coroutines.delay

internal suspend fun schedulePushJob(delayMs: Long) {
    delay(delayMs)
    Sync.syncNow("change")
}
