/*
 * Forwards the on/off flag to Sync.setEnabled through a suspend action built and invoked at once.
 */
package co.welriro.browser.ui

import co.welriro.browser.sync.Sync

private class SetEnabledAction(
    private val on: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        Sync.setEnabled(on)
    }
}

internal suspend fun setSyncEnabled(on: Boolean) = SetEnabledAction(on)()
