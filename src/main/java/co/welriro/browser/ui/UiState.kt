package co.welriro.browser.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue

/**
 * UI state that must be observable by Compose; overlays are toggled by the
 * booleans.
 */
class UiState {
    var screen by mutableStateOf(Screen.Browser)
    var showTabs by mutableStateOf(false)
    var showProfiles by mutableStateOf(false)
    var menuOpen by mutableStateOf(false)
    /**
     * This holds a TextFieldValue rather than a String, so the cursor and selection are kept in
     * state with the text.
     */
    var address by mutableStateOf(TextFieldValue(""))
    var addressFocused by mutableStateOf(false)
    var findOpen by mutableStateOf(false)
}
