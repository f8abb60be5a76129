/*
 * Leaves sync by creating and at once invoking a stateless suspend action.
 */
package co.welriro.browser.ui

import co.welriro.browser.sync.Sync

private class LeaveSyncAction : suspend () -> Unit {
    override suspend fun invoke() {
        Sync.leave()
    }
}

internal suspend fun leaveSync() = LeaveSyncAction()()
