/*
 * Runs one sync pass, turning ordinary failures into an error state and a log entry.
 */
package co.welriro.browser.sync

import co.welriro.browser.core.Log
import kotlinx.coroutines.CancellationException

internal suspend fun syncNowJob(reason: String) {
    try {
        Sync.syncOnce(reason)
    } catch (e: CancellationException) {
        // Rethrown before the generic catch so coroutine cancellation still propagates.
        throw e
    } catch (e: Exception) {
        Sync.state = "error: ${e.message}"
        Log.error("sync", "sync ($reason) failed", e)
    }
}
