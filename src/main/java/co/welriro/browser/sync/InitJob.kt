/*
 * Loads sync settings at startup, derives the shown state, logs a summary, runs an immediate sync
 * only when enabled and enrolled, then enters Sync.loop.
 */
package co.welriro.browser.sync

import co.welriro.browser.core.Log

internal suspend fun initJob() {
    Sync.enabled = Sync.stores.settings.getBool("sync.enabled", Sync.enrolled)
    Sync.followStream = Sync.stores.settings.getBool("sync.followStream", true)
    Sync.pending = Sync.stores.db.outbox().count()
    // Enrollment is checked first, so an unenrolled device shows "not joined" even if enabled is
    // true.
    Sync.state = when {
        !Sync.enrolled -> "not joined"
        Sync.enabled -> "idle"
        else -> "paused"
    }
    Log.info(
        "sync",
        "init device=${Sync.deviceId ?: "-"} owner=${Sync.owner ?: "-"} " +
            "enabled=${Sync.enabled} pending=${Sync.pending} url=${Sync.url}",
    )
    if (Sync.enabled && Sync.enrolled) Sync.syncNow("start")
    Sync.loop()
}
