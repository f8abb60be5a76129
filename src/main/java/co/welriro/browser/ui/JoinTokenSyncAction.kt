/*
 * Enrols this device with a token: enrolSync wraps its three strings in Compose state, then at
 * once runs a suspend action that reads them.
 */
package co.welriro.browser.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import co.welriro.browser.sync.Sync

private class JoinTokenSyncAction(
    private val deviceName: MutableState<String>,
    private val bootToken: MutableState<String>,
    private val bootOwner: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Sync gets token, owner, then device name, unlike enrolSync's device-first order.
        Sync.joinWithToken(bootToken.value, bootOwner.value, deviceName.value)
    }
}

internal suspend fun enrolSync(deviceName: String, bootToken: String, bootOwner: String) =
    JoinTokenSyncAction(mutableStateOf(deviceName), mutableStateOf(bootToken), mutableStateOf(bootOwner))()
