/*
 * Shows a session's latest screen frame and turns touch, mouse and on-screen keyboard input into
 * JSON input events sent through ViewerLink.sendInput. Pointer positions go through move, which
 * uses normalise to map container pixels onto the letterboxed frame; keys and buttons are built by
 * ev and sent by key, tapKey and button. Modifier latch flags live in ViewerScreen and are
 * released by releaseModifiers after a one-shot key or typed text. The back handler, the power
 * button and the end dialog all leave through ViewerLink.disconnect.
 */
package co.welriro.browser.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.welriro.browser.core.Log
import co.welriro.browser.remote.ViewerLink
import co.welriro.browser.remote.ViewerLink.Session
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun ViewerScreen(session: Session) {
    // Size of the outer box, set by onSizeChanged; while it is zero, normalise returns null, so no
    // pointer moves are sent before first layout.
    var container by remember { mutableStateOf(IntSize.Zero) }
    var expanded by remember { mutableStateOf(true) }
    var keyboard by remember { mutableStateOf(false) }
    var buffer by remember { mutableStateOf("") }
    // Latch flags: true means a key-down was sent and its key-up is still pending.
    var ctrl by remember { mutableStateOf(false) }
    var alt by remember { mutableStateOf(false) }
    var shift by remember { mutableStateOf(false) }
    var win by remember { mutableStateOf(false) }
    // Set by the first back press and cleared 2500 ms later by the effect below.
    var backArmed by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Non-null once the session has ended; its text is shown as the end reason.
    val ended = session.ended

    // Lets go of every latched modifier key.
    fun releaseModifiers() {
        // Only latched modifiers get a key-up, so no stray releases are sent.
        if (ctrl) { key(17, false); ctrl = false }
        if (alt) { key(18, false); alt = false }
        if (shift) { key(16, false); shift = false }
        if (win) { key(91, false); win = false }
    }

    // With Ctrl latched, the Tab chip sends Ctrl down (earlier), Tab down/up, then Ctrl up.
    fun special(vk: Int) { tapKey(vk); releaseModifiers() }

    /**
     * System back: the first press arms, a second press within 2.5 s disconnects.
     * After the session has ended back simply closes the viewer.
     */
    BackHandler {
        if (ended != null) ViewerLink.disconnect("closed")
        else if (backArmed) ViewerLink.disconnect("back")
        else backArmed = true
    }
    // Keyed on backArmed, so each arming restarts the 2500 ms window; the reset to false
    // relaunches the effect, which then does nothing.
    LaunchedEffect(backArmed) { if (backArmed) { delay(2500); backArmed = false } }

    // Focuses the field when it appears so the IME opens.
    LaunchedEffect(keyboard) {
        if (keyboard) focus.requestFocus()
    }

    // pointerInput is keyed on session, so the gesture loop restarts for a new session.
    Box(
        Modifier.fillMaxSize().background(Color.Black).onSizeChanged { container = it }.pointerInput(session) {
            // slop (pixels) sets the tap limit; a one-finger drag needs twice this.
            val slop = viewConfiguration.touchSlop
            awaitEachGesture {
                // Passing false counts the down even if another handler already consumed it.
                val first = awaitFirstDown(false)
                // Mouse: no slop logic; the primary button is held from first down until the mouse
                // change reports not pressed.
                if (first.type == PointerType.Mouse) {
                    // A mouse: follow the pointer and mirror the primary button.
                    move(session, container, first.position.x, first.position.y)
                    button(0, true)
                    while (true) {
                        val event = awaitPointerEvent()
                        // Events with no mouse change are skipped rather than ending the gesture.
                        val c = event.changes.firstOrNull { it.type == PointerType.Mouse } ?: continue
                        move(session, container, c.position.x, c.position.y)
                        if (!c.pressed) break
                    }
                    button(0, false)
                    return@awaitEachGesture
                }
                // Touch: the pointer moves to the first finger at once, without pressing.
                var last = first.position
                move(session, container, last.x, last.y)
                // out sums all travel since the first down; multi remembers that a second finger
                // ever touched.
                var out = Offset.Zero; var multi = false
                var mode = 0 // 0 = deciding, 1 = one finger, 2 = two fingers
                while (true) {
                    val event = awaitPointerEvent()
                    val down = event.changes.filter { it.pressed }
                    if (down.isEmpty()) break
                    // Once a one-finger drag has begun, extra fingers are ignored and down[0]
                    // keeps driving the drag.
                    if (down.size > 1 && mode != 1) { // second finger: scroll, or accumulate a tap
                        multi = true
                        val sc = down[1]
                        // The delta comes from the second finger, not the first.
                        val d = sc.position - sc.previousPosition
                        if (mode == 2) {
                            // Scroll: a finger moving down 12 px sends b = -12.
                            ViewerLink.sendInput(ev("t" to "ms", "a" to d.x.roundToInt(), "b" to (-d.y).roundToInt()))
                        } else {
                            out += d
                            // Only vertical travel decides scrolling, and out still holds the
                            // first finger's earlier travel; with slop 8, out.y reaching -8
                            // switches to mode 2.
                            if (abs(out.y) >= slop) mode = 2
                        }
                        down.forEach { it.consume() }
                        continue
                    }
                    val pc = down[0]
                    val pos = pc.position
                    val step = pos - last; out += step; last = pos
                    when (mode) {
                        // Manhattan distance is checked: with slop 8, dx 10 and dy 7 give 17 ≥ 16,
                        // so the button goes down at the current point. This never happens after a
                        // second finger touched.
                        0 -> if (!multi && abs(out.x) + abs(out.y) >= slop * 2) {
                            mode = 1; move(session, container, last.x, last.y); button(0, true)
                        }
                        1 -> move(session, container, pos.x, pos.y)
                    }
                    pc.consume()
                }
                // A one-finger tap clicks button 0 and a two-finger tap button 1. A single finger
                // that moved at least slop but never reached the drag threshold sends no click,
                // and neither does a scroll (mode 2).
                if (mode == 0 && (out.getDistance() < slop || multi)) {
                    button(if (multi) 1 else 0, true)
                    button(if (multi) 1 else 0, false)
                } else if (mode == 1) button(0, false)
            }
        }.onKeyEvent { false },
    ) {
        // null until the first frame arrives; Fit scaling here must match the letterbox math in
        // normalise.
        val frame = session.frame
        if (frame != null) {
            Image(frame.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit, filterQuality = FilterQuality.Low)
        } else {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text(ended ?: "Waiting for ${session.pc.name}'s screen…", color = Color.White)
            }
        }

        if (keyboard) {
            // Edits are diffed against buffer, the text already sent, so only the change goes to
            // the PC.
            BasicTextField(
                buffer, onValueChange = { v ->
                    when {
                        // Appending: an IME commit/composition grew the text —
                        //  type the suffix, release a held modifier (one shot).
                        v.length > buffer.length && v.startsWith(buffer) -> {
                            // buffer "ab" and v "abc" sends just "c".
                            ViewerLink.sendInput(ev("t" to "txt", "s" to v.substring(buffer.length)))
                            releaseModifiers()
                        }
                        // Pure deletion: backspaces only.
                        v.length < buffer.length && buffer.startsWith(v) -> repeat(buffer.length - v.length) { tapKey(8) }
                        // Replacement (autocorrect / composition swap).
                        else -> { repeat(buffer.length) { tapKey(8) }; if (v.isNotEmpty()) ViewerLink.sendInput(ev("t" to "txt", "s" to v)) }
                    }
                    buffer = if (v.length > 200) "" else v
                },
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp).background(Color(0xCC222222), RoundedCornerShape(8.dp)).padding(10.dp).focusRequester(focus),
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { tapKey(13); buffer = "" }),
                singleLine = true,
                decorationBox = { inner -> Box(contentAlignment = Alignment.TopStart) {
                    // Placeholder shows only while buffer is empty.
                    if (buffer.isEmpty()) Text("Type here — it goes to the PC (Done = Enter)", color = Color(0xFFAAAAAA), fontSize = 14.sp)
                    inner()
                } },
            )
        }

        // Toolbar
        Column(Modifier.align(Alignment.TopEnd)) {
            Row(Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                if (expanded) {
                    // First press sends key-down and latches; the second sends key-up and
                    // unlatches.
                    ModChip("Ctrl", ctrl) { if (ctrl) { key(17, false); ctrl = false } else { key(17, true); ctrl = true } }
                    ModChip("Alt", alt) { if (alt) { key(18, false); alt = false } else { key(18, true); alt = true } }
                    ModChip("Shift", shift) { if (shift) { key(16, false); shift = false } else { key(16, true); shift = true } }
                    ModChip("Win", win) { if (win) { key(91, false); win = false } else { key(91, true); win = true } }
                    // One-shot keys tap and then release any latched modifiers.
                    ModChip("Esc") { special(27) }
                    ModChip("Tab") { special(9) }
                    ModChip("Del") { special(46) }
                    ModChip("Enter") { special(13) }
                    ToolBtn(Fa.keyboard, keyboard) { keyboard = !keyboard }
                    // Disconnects and logs the user action.
                    ToolBtn(Fa.powerOff, false, WeeBe.urgent) { ViewerLink.disconnect("disconnect button"); Log.info("remote", "viewer: user disconnected") }
                }
                // Stays visible when collapsed so the toolbar can be reopened.
                ToolBtn(if (expanded) Fa.chevronRight else Fa.bars, false) { expanded = !expanded }
            }
            if (expanded) {
                // Status line with the frame count and, while back is armed, the disconnect hint.
                Text(
                    session.pc.name + " · " + session.frames + " frames" +
                        (if (backArmed) " · back again to disconnect" else ""),
                    Modifier.padding(end = 10.dp).align(Alignment.End), color = Color(0xFFBBBBBB), fontSize = 11.sp,
                )
            }
        }

        // Session ended → dialog over the last frame.
        if (ended != null) {
            // Drawn over the last frame; Close disconnects just as back does after the session
            // ends.
            Column(
                Modifier.align(Alignment.Center).clip(RoundedCornerShape(12.dp)).background(WeeBe.bg).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Session ended", color = WeeBe.text, fontSize = 16.sp)
                Text(ended, color = WeeBe.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                Box(Modifier.padding(top = 12.dp)) {
                    Button("Close") { ViewerLink.disconnect("closed") }
                }
            }
        }
    }
}

/** Maps a touch point to frame-normalized coordinates (ContentScale.Fit), 0..1. */
private fun normalise(session: Session, container: IntSize, x: Float, y: Float): Pair<Double, Double>? {
    val fw = session.frameW
    val fh = session.frameH
    // Unknown frame size or an unmeasured container gives null, avoiding division by zero.
    if (fw <= 0 || fh <= 0 || container.width == 0 || container.height == 0) return null
    // Container 1080x1920 with a 1920x1080 frame: scale = min(0.5625, 1.777) = 0.5625, w = 1080, h
    // = 607.5, ox = 0, oy = 656.25; a touch at (540, 960) maps to (0.5, 0.5).
    val scale = minOf(container.width.toFloat() / fw, container.height.toFloat() / fh)
    val w = fw * scale
    val h = fh * scale
    val ox = (container.width - w) / 2f
    val oy = (container.height - h) / 2f
    val nx = (x - ox) / w
    val ny = (y - oy) / h
    // Touches in the letterbox bars map outside 0..1 and return null.
    if (nx < 0 || ny < 0 || nx > 1 || ny > 1) return null
    // Rounded to four decimals: 0.123456 becomes 0.1235.
    return (nx * 10000).roundToInt() / 10000.0 to (ny * 10000).roundToInt() / 10000.0
}

/** Builds an input event object from key/value pairs. */
private fun ev(vararg pairs: Pair<String, Any>): JSONObject {
    val obj = JSONObject()
    // JSONObject.put replaces a repeated key, so the last pair wins.
    for ((k, v) in pairs) obj.put(k, v)
    return obj
}

/**
 * Key event: t "k", the code in vk and the down flag in d.
 */
private fun key(vk: Int, down: Boolean) { ViewerLink.sendInput(ev("t" to "k", "vk" to vk, "d" to down)) }

/**
 * A tap is key-down followed by key-up.
 */
private fun tapKey(vk: Int) { key(vk, true); key(vk, false) }

/**
 * Button event: index b, where 0 is used for drags, mouse and one-finger taps, and 1 for
 * two-finger taps.
 */
private fun button(b: Int, down: Boolean) { ViewerLink.sendInput(ev("t" to "mb", "b" to b, "d" to down)) }

/** Emits a move; returns whether the point landed on the frame. */
private fun move(session: Session, container: IntSize, x: Float, y: Float): Boolean {
    // Points off the frame send nothing and return false.
    val (nx, ny) = normalise(session, container, x, y) ?: return false
    ViewerLink.sendInput(ev("t" to "mm", "x" to nx, "y" to ny))
    return true
}

/** A square toolbar button showing an icon glyph. */
@Composable
private fun ToolBtn(icon: String, active: Boolean, tint: Color = Color.White, onClick: () -> Unit) {
    // active switches the background to the accent colour.
    Box(
        Modifier.padding(2.dp).size(30.dp).clip(RoundedCornerShape(6.dp)).background(if (active) WeeBe.accent else Color(0xCC333333)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { FaIcon(icon, fontSize = 13.sp, color = tint) }
}

/** A toolbar key chip; [selected] highlights a latched modifier. */
@Composable
private fun ModChip(label: String, selected: Boolean = false, onClick: () -> Unit) {
    // The height is fixed and the width follows the label.
    Box(
        Modifier.padding(2.dp).height(30.dp).clip(RoundedCornerShape(6.dp))
            .background(if (selected) WeeBe.accent else Color(0xCC333333))
            .clickable(onClick = onClick).padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = Color.White, fontSize = 12.sp) }
}
