package co.welriro.browser.remote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import co.welriro.browser.core.Log

import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import org.json.JSONArray
import org.json.JSONObject

/**
 * The viewer-mode connection holder. One outbound relay connection,
 * driven from a small set of suspend functions: [pair] (first use — needs
 * the code shown by the host), [connect] (paired PC), the live frame stream
 * lands in [current] for the viewer UI to draw, and [sendInput] writes
 * input events back over the encrypted channel.
 */
object ViewerLink {

    /** A live session with the paired PC whose screen the UI is showing. */
    class Session(val pc: PairedPc, val channel: RemoteCrypto.Channel) {
        var frame by mutableStateOf<Bitmap?>(null)
        var frameW by mutableStateOf(0)
        var frameH by mutableStateOf(0)
        var frames by mutableStateOf(0L)
        var ended by mutableStateOf<String?>(null)
        /**
         * This is read on the relay callback and cleared on an IO worker, so it must be volatile
         * to be seen across threads.
         */
        @Volatile var decoding = false
    }

    var current by mutableStateOf<Session?>(null)
        private set

    private var relay: RelayClient? = null
    /** op → the one pending request waiting for that reply. */
    private val waiters = HashMap<String, CompletableDeferred<JSONObject>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal var welcome: CompletableDeferred<Unit>? = null

    // ---- connection ----

    /** Connects (and hellos) if not already connected; idempotent. */
    suspend fun ensureConnected() {
        val r = relay
        // An open relay is reused, so repeated calls only hello once per connection.
        if (r != null && r.isOpen) return
        val fresh = RelayClient("viewer")
        // This is set before connect() so that a welcome arriving early has something to complete.
        welcome = CompletableDeferred()
        fresh.onMessage = ::onMessage
        fresh.onBinary = ::onBinary
        fresh.onClosed = { reason ->
            // Drops every waiter so pending requests fail fast instead of
            // hanging until their timeouts.
            current?.ended = "relay connection lost: $reason"
            current = null
            synchronized(waiters) {
                waiters.values.forEach { it.completeExceptionally(Exception("relay connection lost")) }
                waiters.clear()
            }
        }
        relay = fresh
        fresh.connect()
        fresh.send("op" to "hello", "role" to "viewer",
            "viewer" to RemoteStore.viewerId, "name" to RemoteStore.deviceName)
        try {
            withTimeout(8_000) { welcome!!.await() }
        } catch (e: Exception) {
            // Closed, so the next call connects and says hello again.
            fresh.close()
            throw Exception("relay did not answer")
        }
    }

    private fun waitFor(op: String): CompletableDeferred<JSONObject> {
        val d = CompletableDeferred<JSONObject>()
        // There is one waiter per op. A second request for the same op replaces the first, and the
        // replaced waiter then only fails at its timeout.
        synchronized(waiters) { waiters[op] = d }
        return d
    }

    private fun onMessage(msg: JSONObject) {
        val op = msg.optString("op")
        when (op) {
            "welcome" -> welcome?.complete(Unit)
            "ended" -> {
                // The relay ended the session: clear it so the UI does not
                // keep showing the last frame while input goes nowhere.
                val c = current
                current = null
                c?.ended = msg.optString("reason", "ended")
                Log.info("remote", "viewer: session ended by relay: ${msg.optString("reason")}")
            }
            else -> {
                // pair-failed answers a waiter keyed "paired" (pair() waits
                // on "paired"), declined answers one keyed "accepted"
                // (connect() likewise); a PC saying no must fail its waiter
                // now, not at the timeout.
                val key = when (op) { "pair-failed" -> "paired"; "declined" -> "accepted"; else -> op }
                // Removing the waiter means each reply completes at most one request. Later
                // replies with the same op find nothing.
                val d = synchronized(waiters) { waiters.remove(key) }
                if (d != null) d.complete(msg)
                else if (op == "error") Log.warn("remote", "viewer: relay error $msg")
            }
        }
    }

    private fun onBinary(frame: ByteArray) {
        val s = current ?: return
        val opened = s.channel.open(frame)
        if (opened == null) {
            Log.warn("remote", "viewer: undecryptable frame dropped")
            return
        }
        val (type, payload) = opened
        // A type-1 payload is an 8-byte header followed by the image bytes. Width is an unsigned
        // little-endian 16-bit value at offset 0 and height is at offset 2, so bytes 80 07 38 04
        // give 1920x1080. A payload of 8 bytes or fewer has no image and is ignored.
        if (type != RemoteCrypto.FRAME_VIDEO || payload.size <= 8) return
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        val w = buf.getShort(0).toInt() and 0xffff
        val h = buf.getShort(2).toInt() and 0xffff
        // This counts every decrypted frame, including those dropped below because a decode is
        // still running.
        s.frames += 1
        if (s.frames == 1L) Log.info("remote", "viewer: first frame ${w}x$h ${payload.size / 1024} KB")
        // Decode on a worker; if one is already decoding, this frame is
        // stale the moment it lands — drop it so latency stays bounded by
        // the slowest single decode instead of a queue that grows.
        if (s.decoding) return
        s.decoding = true
        scope.launch {
            try {
                val bmp = BitmapFactory.decodeByteArray(payload, 8, payload.size - 8)
                if (bmp != null) {
                    s.frame = bmp
                    s.frameW = w
                    s.frameH = h
                }
            } catch (e: Exception) {
                Log.warn("remote", "viewer: decode failed: ${e.message}")
            } finally {
                s.decoding = false
            }
        }
    }

    // ---- pairing ----

    /**
     * First-time pairing with the code the PC's remote-control screen is
     * showing. Returns the stored entry.
     */
    suspend fun pair(code: String): PairedPc {
        ensureConnected()
        val kp = RemoteCrypto.newKeyPair()
        val myPub = RemoteCrypto.publicKey(kp)
        // The waiter is registered before the request goes out. A reply that arrives while no
        // waiter is keyed to it is dropped by onMessage.
        val reply = waitFor("paired")
        relay!!.send("op" to "pair", "code" to code, "pub" to myPub, "name" to RemoteStore.deviceName)
        val msg = withTimeout(30_000) { reply.await() }
        if (msg.optString("op") == "pair-failed") {
            throw Exception(msg.optString("reason", "pairing failed"))
        }
        val deviceId = msg.optString("device")
        val pcPub = msg.optString("pub")
        val key = RemoteCrypto.pairKey(kp, pcPub, code)
        // The host must prove it derived the same key from the code before
        // it is trusted; the viewer then sends its own proof back.
        if (msg.optString("confirm") != RemoteCrypto.confirm(key, "host", pcPub, myPub)) {
            throw Exception("the other PC did not prove it knows the code (wrong code, or someone in between)")
        }
        relay!!.send("op" to "pair-confirm", "device" to deviceId,
            "confirm" to RemoteCrypto.confirm(key, "viewer", pcPub, myPub))
        val pc = PairedPc(
            deviceId,
            msg.optString("name").ifBlank { "PC" },
            Base64.encodeToString(key, Base64.NO_WRAP),
            System.currentTimeMillis() / 1000
        )
        // Pairing again with the same device goes through upsertPc, keyed by its deviceId.
        RemoteStore.upsertPc(pc)
        Log.info("remote", "viewer: paired with ${pc.deviceId} '${pc.name}'")
        return pc
    }

    // ---- presence ----

    /**
     * Asks the relay which of [devices] have a live agent connection and
     * returns the relay's answer per device.
     */
    suspend fun presence(devices: List<String>): Map<String, Boolean> {
        ensureConnected()
        val reply = waitFor("presence")
        relay!!.send(JSONObject().put("op", "presence").put("devices", JSONArray(devices)))
        val msg = withTimeout(8_000) { reply.await() }
        val online = msg.getJSONObject("online")
        // Only devices the relay lists come back. A requested device missing from the reply is
        // absent from the map rather than false.
        return online.keys().asSequence().associateWith { online.getBoolean(it) }
    }

    // ---- session ----

    /**
     * Opens a viewing session with a paired PC. Completes when the host
     * accepts; throws if declined or the wait times out.
     */
    suspend fun connect(pc: PairedPc): Session {
        ensureConnected()
        // Any previous session is ended before the new request, so old frames never land in the
        // new session.
        disconnect("new session")
        val nonce = RemoteCrypto.randomHex(8)
        val reply = waitFor("accepted")
        relay!!.send("op" to "connect", "device" to pc.deviceId, "nonce" to nonce)
        Log.info("remote", "viewer: connecting to ${pc.deviceId} '${pc.name}'")
        // The wait is long because the host must answer; a decline arrives as a reply, not a
        // timeout.
        val msg = withTimeout(75_000) { reply.await() }
        if (msg.optString("op") == "declined") {
            throw Exception(msg.optString("reason", "declined"))
        }
        val base = Base64.decode(pc.key, Base64.NO_WRAP)
        // The channel key is derived from the stored pairing key and this connect's nonce, so it
        // changes with every connect.
        val session = Session(pc, RemoteCrypto.Channel(RemoteCrypto.sessionKey(base, nonce)))
        current = session
        Log.info("remote", "viewer: session with ${pc.name} accepted")
        return session
    }

    fun sendInput(ev: JSONObject) {
        val s = current ?: return
        val r = relay ?: return
        if (!r.isOpen) return
        // Channel type bytes used here: 1 is a frame from the host, 2 is input, and 3 is the bye.
        r.sendBinary(s.channel.seal(RemoteCrypto.FRAME_INPUT, ev.toString().toByteArray()))
    }

    fun disconnect(reason: String) {
        val s = current ?: return
        // Clearing this first makes onBinary and sendInput stop using the session before the bye
        // goes out.
        current = null
        val r = relay
        if (r != null && r.isOpen) {
            r.sendBinary(s.channel.seal(RemoteCrypto.FRAME_CONTROL, "{\"t\":\"bye\"}".toByteArray()))
            r.send("op" to "end")
        }
        Log.info("remote", "viewer: session with ${s.pc.name} ended: $reason (${s.frames} frames)")
        s.ended = reason
    }
}
