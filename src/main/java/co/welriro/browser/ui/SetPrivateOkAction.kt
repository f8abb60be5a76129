/*
 * Forwards one device's id and a boolean to Sync.setPrivateOk through a suspend action built and
 * invoked at once.
 */
package co.welriro.browser.ui

import co.welriro.browser.sync.Sync

private class SetPrivateOkAction(
    private val d: Sync.Device,
    private val on: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        Sync.setPrivateOk(d.id, on)
    }
}

internal suspend fun setPrivateOk(d: Sync.Device, on: Boolean) = SetPrivateOkAction(d, on)()
