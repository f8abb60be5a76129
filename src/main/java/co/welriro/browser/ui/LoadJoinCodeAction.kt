/*
 * Fetches the join code: a suspend action writes Sync.joinCode() into a fresh state, and that
 * state's value is returned.
 */
package co.welriro.browser.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import co.welriro.browser.sync.Sync

private class LoadJoinCodeAction(
    private val joinCode: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        joinCode.value = Sync.joinCode()
    }
}

internal suspend fun requestJoinCode(): String = mutableStateOf("").also { LoadJoinCodeAction(it)() }.value
