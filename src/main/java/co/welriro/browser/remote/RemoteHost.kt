package co.welriro.browser.remote

import android.content.Context
import android.content.Intent
import android.util.Base64

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import co.welriro.browser.core.Log

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPair

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * The host half of remote help (this device is helped): keeps one relay connection while hosting
 * is enabled, answers pairing requests for the code it shows, asks before a paired helper connects,
 * and once Android's screen-share consent is given, seals captured frames for the helper and hands
 * the helper's input to [RemoteInputService]. The counterpart of [ViewerLink].
 */
object RemoteHost {

    /** A paired helper asking to connect; [name] is shown in the prompt. */
    class Pending(val viewerId: String, val name: String, internal val nonce: String, internal val key: String)

    /** A running session with a helper. */
    class Session(val viewerId: String, val name: String, val channel: RemoteCrypto.Channel) {
        /** Set once `accepted` has gone out; only then do frames pass. */
        @Volatile var accepted = false
    }

    /** A viewer that sent the right code and waits to confirm. */
    private class Unconfirmed(val name: String, val viewerPub: String, val hostPub: String, val key: ByteArray)

    var status by mutableStateOf("off")
        private set
    var pairingCode by mutableStateOf<String?>(null)
        private set
    var pairingExpires by mutableStateOf(0L)
        private set
    var helpersVersion by mutableStateOf(0)
        private set
    /** A request waiting for the user's answer (RemotePage's ConnectPrompt). */
    var pending by mutableStateOf<Pending?>(null)
        private set
    /** An allowed request waiting for Android's screen-share consent (run by MainActivity). */
    var projectionRequest by mutableStateOf<Pending?>(null)
        private set
    var session by mutableStateOf<Session?>(null)
        private set
    var framesSent by mutableStateOf(0L)
        private set

    private const val PAIRING_MS = 5 * 60_000L
    private var app: Context? = null
    private var relay: RelayClient? = null
    @Volatile private var ready = false
    private var welcome: CompletableDeferred<Unit>? = null
    private var job: Job? = null
    private var pairKeys: KeyPair? = null
    /** The code offered to the relay, until it answers. */
    @Volatile private var offered: String? = null
    private val unconfirmed = HashMap<String, Unconfirmed>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ---- relay connection ----

    /** Connects to the relay and stays connected (reconnecting after a drop) while hosting is enabled. */
    fun start(ctx: Context) {
        app = ctx.applicationContext
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                val closed = CompletableDeferred<String>()
                try {
                    status = "connecting to the relay…"
                    val r = RelayClient("host")
                    r.onMessage = ::onMessage
                    r.onBinary = ::onBinary
                    r.onClosed = { closed.complete(it) }
                    welcome = CompletableDeferred()
                    relay = r
                    r.connect()
                    r.send("op" to "hello", "role" to "host", "device" to RemoteStore.deviceId,
                        "token" to RemoteStore.hostToken, "name" to RemoteStore.deviceName)
                    withTimeoutOrNull(8_000) { welcome!!.await() } ?: throw Exception("relay did not answer")
                    ready = true
                    status = "ready for a paired helper"
                    val reason = closed.await()
                    status = "relay connection lost, reconnecting…"
                    Log.info("remote", "host: relay lost: $reason")
                } catch (e: Exception) {
                    if (!isActive) throw e
                    status = "can't reach the relay: ${e.message}"
                    Log.warn("remote", "host: relay: ${e.message}")
                }
                dropConnection("relay connection lost")
                if (!RemoteStore.hostEnabled) break
                delay(5_000)
            }
        }
    }

    /** Closes the relay connection and ends any session. */
    fun stop() {
        job?.cancel()
        job = null
        endSession("remote help turned off")
        dropConnection("remote help turned off")
        status = "off"
    }

    private fun dropConnection(reason: String) {
        ready = false
        relay?.close()
        relay = null
        finish(reason, tell = false)
        pending = null
        projectionRequest = null
        clearPairing()
    }

    private fun send(vararg pairs: Pair<String, Any?>) {
        // A reply for a relay that is gone has nobody to reach; it is logged and dropped.
        try { (relay ?: error("relay not connected")).send(*pairs) }
        catch (e: Exception) { Log.warn("remote", "host: ${pairs[0].second} not sent: ${e.message}") }
    }

    private fun onMessage(msg: JSONObject) {
        val viewer = msg.optString("viewer")
        when (msg.optString("op")) {
            "welcome" -> welcome?.complete(Unit)
            "pair-open" -> onPairOpen(msg.optString("code"))
            "pair" -> onPair(viewer, msg)
            "pair-confirm" -> onPairConfirm(viewer, msg.optString("confirm"))
            "connect" -> onConnect(viewer, msg.optString("nonce"))
            "ended" -> {
                if (pending?.viewerId == viewer) pending = null
                if (projectionRequest?.viewerId == viewer) projectionRequest = null
                finish(msg.optString("reason", "ended"), tell = false)
            }
            "error" -> Log.warn("remote", "host: relay error $msg")
        }
    }

    // ---- pairing ----

    /**
     * Offers a new pairing code to the relay; it is shown (for a few minutes) once the relay has
     * taken it, so a helper never gets a code the relay can't route. Throws when the relay is not
     * connected.
     */
    fun openPairing() {
        val r = relay
        if (!ready || r == null || !r.isOpen) throw Exception("Not connected to the relay yet — try again in a moment")
        val code = RemoteCrypto.pairingCode()
        clearPairing()
        pairKeys = RemoteCrypto.newKeyPair()
        offered = code
        r.send("op" to "pair-open", "code" to code)
    }

    private fun onPairOpen(code: String) {
        if (code != offered) return
        pairingExpires = System.currentTimeMillis() + PAIRING_MS
        pairingCode = code
        Log.info("remote", "host: pairing code shown")
    }

    /** Withdraws the pairing code. */
    fun cancelPairing() {
        if (offered != null && relay?.isOpen == true) send("op" to "pair-cancel")
        clearPairing()
    }

    private fun clearPairing() {
        offered = null
        pairingCode = null
        pairingExpires = 0
        pairKeys = null
        synchronized(unconfirmed) { unconfirmed.clear() }
    }

    private fun onPair(viewer: String, msg: JSONObject) {
        val code = pairingCode
        val kp = pairKeys
        val reason = when {
            code == null || kp == null || msg.optString("code") != code -> "wrong code"
            System.currentTimeMillis() > pairingExpires -> "the code has expired"
            else -> null
        }
        if (reason != null) {
            send("op" to "pair-failed", "viewer" to viewer, "reason" to reason)
            return
        }
        val viewerPub = msg.optString("pub")
        val hostPub = RemoteCrypto.publicKey(kp!!)
        val key = try { RemoteCrypto.pairKey(kp, viewerPub, code!!) } catch (e: Exception) {
            send("op" to "pair-failed", "viewer" to viewer, "reason" to "bad key")
            return
        }
        synchronized(unconfirmed) { unconfirmed[viewer] = Unconfirmed(msg.optString("name"), viewerPub, hostPub, key) }
        send("op" to "paired", "viewer" to viewer, "pub" to hostPub, "name" to RemoteStore.deviceName,
            "confirm" to RemoteCrypto.confirm(key, "host", hostPub, viewerPub))
    }

    private fun onPairConfirm(viewer: String, tag: String) {
        val u = synchronized(unconfirmed) { unconfirmed.remove(viewer) } ?: return
        // The viewer proves it derived the same key from the code; only then is it trusted.
        if (tag != RemoteCrypto.confirm(u.key, "viewer", u.hostPub, u.viewerPub)) {
            Log.warn("remote", "host: pairing with $viewer not confirmed")
            return
        }
        RemoteStore.upsertHelper(Helper(viewer, u.name.ifBlank { "Helper" },
            Base64.encodeToString(u.key, Base64.NO_WRAP), false, System.currentTimeMillis() / 1000))
        helpersVersion++
        // A code pairs one helper.
        cancelPairing()
    }

    fun setUnattended(viewerId: String, on: Boolean) {
        val h = RemoteStore.helper(viewerId) ?: return
        h.unattended = on
        RemoteStore.upsertHelper(h)
        helpersVersion++
    }

    fun removeHelper(viewerId: String) {
        RemoteStore.removeHelper(viewerId)
        helpersVersion++
    }

    // ---- connect ----

    private fun onConnect(viewer: String, nonce: String) {
        val h = RemoteStore.helper(viewer)
        if (h == null) {
            send("op" to "declined", "viewer" to viewer, "reason" to "not paired with this device")
            return
        }
        if (session != null || pending != null || projectionRequest != null) {
            send("op" to "declined", "viewer" to viewer, "reason" to "busy with another helper")
            return
        }
        val p = Pending(viewer, h.name, nonce, h.key)
        Log.info("remote", "host: ${h.name} wants to connect (unattended=${h.unattended})")
        if (h.unattended) projectionRequest = p
        else {
            pending = p
            app?.let { RemoteService.notifyConnect(it, h.name) }
        }
    }

    fun allow(p: Pending) {
        if (pending === p) pending = null
        projectionRequest = p
    }

    fun decline(p: Pending, reason: String = "declined on the device") {
        if (pending === p) pending = null
        if (projectionRequest === p) projectionRequest = null
        send("op" to "declined", "viewer" to p.viewerId, "reason" to reason)
        Log.info("remote", "host: declined ${p.name}: $reason")
    }

    /** Android's screen-share consent answered: a grant starts capture, a refusal declines. */
    fun onProjectionResult(p: Pending, code: Int, data: Intent?) {
        if (projectionRequest === p) projectionRequest = null
        val ctx = app
        if (data == null || ctx == null) {
            decline(p, "screen share refused")
            return
        }
        val key = Base64.decode(p.key, Base64.NO_WRAP)
        session = Session(p.viewerId, p.name, RemoteCrypto.Channel(RemoteCrypto.sessionKey(key, p.nonce)))
        framesSent = 0
        RemoteService.startCapture(ctx, code, data)
    }

    // ---- session ----

    /** Capture is running: the helper may start watching. */
    fun onCaptureSize(w: Int, h: Int) {
        val s = session ?: return
        if (s.accepted) return
        s.accepted = true
        send("op" to "accepted", "viewer" to s.viewerId)
        Log.info("remote", "host: session with ${s.name} accepted, screen ${w}x$h")
    }

    /** Seals one JPEG frame: an 8-byte header (width, height as little-endian u16, 4 zero bytes), then the JPEG. */
    fun sendFrame(jpeg: ByteArray, w: Int, h: Int) {
        val s = session ?: return
        if (!s.accepted) return
        val payload = ByteArray(8 + jpeg.size)
        ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).putShort(0, w.toShort()).putShort(2, h.toShort())
        System.arraycopy(jpeg, 0, payload, 8, jpeg.size)
        relay?.sendBinary(s.channel.seal(RemoteCrypto.FRAME_VIDEO, payload))
        framesSent++
    }

    private fun onBinary(frame: ByteArray) {
        val s = session ?: return
        val (type, payload) = s.channel.open(frame) ?: run {
            Log.warn("remote", "host: undecryptable frame dropped")
            return
        }
        when (type) {
            RemoteCrypto.FRAME_INPUT -> try { RemoteInputService.perform(JSONObject(String(payload))) }
                catch (e: Exception) { Log.warn("remote", "host: bad input: ${e.message}") }
            RemoteCrypto.FRAME_CONTROL -> finish("the helper disconnected", tell = false)
        }
    }

    /** Ends the session: tells the helper, stops capture. */
    fun endSession(reason: String) = finish(reason, tell = true)

    private fun finish(reason: String, tell: Boolean) {
        val s = session ?: return
        session = null
        if (tell) {
            if (s.accepted) {
                relay?.sendBinary(s.channel.seal(RemoteCrypto.FRAME_CONTROL, "{\"t\":\"bye\"}".toByteArray()))
                send("op" to "end", "viewer" to s.viewerId, "reason" to reason)
            } else send("op" to "declined", "viewer" to s.viewerId, "reason" to reason)
        }
        app?.let { RemoteService.stopCapture(it) }
        Log.info("remote", "host: session with ${s.name} ended: $reason ($framesSent frames)")
    }
}
