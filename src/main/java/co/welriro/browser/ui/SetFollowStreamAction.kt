/*
 * Forwards the on/off flag to Sync.setFollowStream through a suspend action built and invoked at
 * once.
 */
package co.welriro.browser.ui

import co.welriro.browser.sync.Sync

private class SetFollowStreamAction(
    private val on: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        Sync.setFollowStream(on)
    }
}

internal suspend fun setFollowStream(on: Boolean) = SetFollowStreamAction(on)()
