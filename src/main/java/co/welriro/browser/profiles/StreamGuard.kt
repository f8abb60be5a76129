package co.welriro.browser.profiles

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import co.welriro.browser.browser.TabManager
import co.welriro.browser.core.Log

/**
 * Global stream-safe (guard) mode. [set] ignores calls that don't change the state;
 * every change is logged and applied to the tabs.
 */
object StreamGuard {
    var active by mutableStateOf(false)
        private set
    var source by mutableStateOf("off")
        private set

    /**
     * Repeated calls with the same state are ignored: no log entry and no tab update, and [source]
     * keeps the first caller's value.
     */
    fun set(on: Boolean, from: String) {
        if (active == on) return
        active = on
        source = if (on) from else "off"
        Log.info("guard", "stream mode ${if (on) "ON" else "OFF"} ($from)")
        TabManager.applyGuard()
    }
}
