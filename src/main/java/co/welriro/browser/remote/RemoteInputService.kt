package co.welriro.browser.remote

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import co.welriro.browser.core.Log

import org.json.JSONObject

/**
 * Performs a remote helper's input on this device (the user turns it on in Accessibility
 * settings): `mm` moves the pointer (0..1 of the screen), `mb` down/up taps, or drags along
 * the moves in between, `ms` scrolls, `txt` types into the focused field, `k` 8 / 13 / 27 are
 * Backspace, Enter and Back.
 */
class RemoteInputService : AccessibilityService() {

    private val handler = Handler(Looper.getMainLooper())
    private var x = 0f
    private var y = 0f
    /** The pointer's path while a button is down. */
    private var path: Path? = null
    private var moved = false
    private var downAt = 0L
    private var scrollX = 0f
    private var scrollY = 0f
    /** Scroll steps arrive in small pieces; they are gathered into one swipe once they pause. */
    private val scroll = Runnable {
        val from = Path().apply { moveTo(x, y); lineTo(clampX(x + scrollX), clampY(y + scrollY)) }
        scrollX = 0f; scrollY = 0f
        stroke(from, 300)
    }

    override fun onServiceConnected() {
        instance = this
        Log.info("remote", "input control connected")
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        Log.info("remote", "input control disconnected")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    private fun clampX(v: Float) = v.coerceIn(0f, resources.displayMetrics.widthPixels - 1f)
    private fun clampY(v: Float) = v.coerceIn(0f, resources.displayMetrics.heightPixels - 1f)

    private fun handle(ev: JSONObject) {
        when (ev.optString("t")) {
            "mm" -> {
                x = clampX((ev.optDouble("x") * resources.displayMetrics.widthPixels).toFloat())
                y = clampY((ev.optDouble("y") * resources.displayMetrics.heightPixels).toFloat())
                path?.let { it.lineTo(x, y); moved = true }
            }
            "mb" -> if (ev.optBoolean("d")) {
                path = Path().apply { moveTo(x, y) }
                moved = false
                downAt = System.currentTimeMillis()
            } else {
                val p = path ?: return
                path = null
                // A drag is replayed over the time it took; a tap is a short press.
                val ms = if (moved) (System.currentTimeMillis() - downAt)
                    .coerceIn(100, GestureDescription.getMaxGestureDuration()) else 50L
                stroke(p, ms)
            }
            "ms" -> {
                // The swipe follows the helper's fingers: a is their sideways travel, b their upward travel.
                scrollX += ev.optInt("a")
                scrollY -= ev.optInt("b")
                handler.removeCallbacks(scroll)
                handler.postDelayed(scroll, 120)
            }
            "txt" -> edit(ev.optString("s"), back = false)
            "k" -> if (ev.optBoolean("d")) when (ev.optInt("vk")) {
                8 -> edit("", back = true)
                13 -> enter()
                27 -> performGlobalAction(GLOBAL_ACTION_BACK)
            }
        }
    }

    private fun stroke(p: Path, ms: Long) {
        val ok = dispatchGesture(
            GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(p, 0, ms)).build(),
            null, null,
        )
        if (!ok) Log.warn("remote", "input: gesture refused")
    }

    private fun focused(): AccessibilityNodeInfo? = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)

    /** Replaces the focused field's selection with [insert], or deletes the character before the cursor. */
    private fun edit(insert: String, back: Boolean) {
        val node = focused() ?: return
        val cur = if (node.isShowingHintText) "" else node.text?.toString() ?: ""
        var start = node.textSelectionStart.takeIf { it in 0..cur.length } ?: cur.length
        val end = node.textSelectionEnd.takeIf { it in start..cur.length } ?: start
        if (back && start == end) { if (start == 0) return; start-- }
        node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                cur.substring(0, start) + insert + cur.substring(end))
        })
        val at = start + insert.length
        node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, Bundle().apply {
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, at)
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, at)
        })
    }

    private fun enter() {
        val node = focused() ?: return
        if (Build.VERSION.SDK_INT >= 30) node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
        else edit("\n", back = false)
    }

    companion object {
        @Volatile private var instance: RemoteInputService? = null

        /** Whether the user has turned input control on (the service is connected). */
        val enabled: Boolean get() = instance != null

        /** Performs one input event from the helper; dropped while input control is off. */
        fun perform(ev: JSONObject) {
            val s = instance ?: return
            s.handler.post { s.handle(ev) }
        }
    }
}
