/*
 * Joins sync by wrapping the device name and code in Compose state, then at once invoking a
 * suspend action that reads them.
 */
package co.welriro.browser.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import co.welriro.browser.sync.Sync

private class JoinSyncAction(
    private val deviceName: MutableState<String>,
    private val code: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The order flips here: code first, then device name.
        Sync.join(code.value, deviceName.value)
    }
}

internal suspend fun joinSync(deviceName: String, code: String) = JoinSyncAction(mutableStateOf(deviceName), mutableStateOf(code))()
