/*
 * Draws the delete button for one history entry; a click deletes it from the store in a coroutine
 * on the given scope.
 */
package co.welriro.browser.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import co.welriro.browser.App
import co.welriro.browser.data.HistoryRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HistoryDeleteIcon(
    private val scope: CoroutineScope,
    private val row: HistoryRow,
    private val reload: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        // Keyed on scope and row only, so the click lambda is rebuilt just when either changes.
        val onClick = remember(scope, row) {
            {
                scope.launch {
                    App.stores.history.delete(row.id)
                    // Bump the counter so the history list reloads.
                    reload.value = reload.value + 1
                }
                // Makes the lambda return Unit rather than the Job from launch.
                Unit
            }
        }
        IconButton(Fa.xmark, 36.dp, WeeBe.muted, onClick = onClick)
    }
}
