/*
 * Removes a sync device by passing only its id to Sync through a one-shot suspend action.
 */
package co.welriro.browser.ui

import co.welriro.browser.sync.Sync

private class RemoveDeviceAction(
    private val d: Sync.Device,
) : suspend () -> Unit {
    override suspend fun invoke() {
        Sync.removeDevice(d.id)
    }
}

internal suspend fun removeDevice(d: Sync.Device) = RemoveDeviceAction(d)()
