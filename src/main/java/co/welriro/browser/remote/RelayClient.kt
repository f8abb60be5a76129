package co.welriro.browser.remote

import co.welriro.browser.core.Log
import co.welriro.browser.core.Secrets

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

import org.json.JSONObject

/**
 * Minimal WebSocket client for the remote relay (okhttp). Exposes a JSON
 * text-message listener, a binary-frame listener and [send].
 */
class RelayClient(private val tag: String) {

    @Volatile var isOpen: Boolean = false
        private set
    /** JSON control messages. */
    var onMessage: ((JSONObject) -> Unit)? = null
    /** Binary frames. */
    var onBinary: ((ByteArray) -> Unit)? = null
    /** Invoked on connection close/failure with a reason. */
    var onClosed: ((String) -> Unit)? = null
    private var ws: WebSocket? = null

    /** Connect to the relay; suspends until open (or throws/times out). */
    suspend fun connect() {
        close()
        val opened = CompletableDeferred<Unit>()
        val startedAt = System.currentTimeMillis()
        val socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isOpen = true
                Log.info("remote", "$tag: relay connected $url (${System.currentTimeMillis() - startedAt} ms)")
                opened.complete(Unit)
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                try { onMessage?.invoke(JSONObject(text)) }
                catch (e: Exception) { Log.warn("remote", "$tag: bad relay message: ${e.message}") }
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                onBinary?.invoke(bytes.toByteArray())
            }
            // Answers the peer's close with 1000 so the handshake finishes and onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                end(webSocket, "relay closed ($code)")
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Only a failure before open fails connect(). Later failures are reported through
                // end() alone.
                if (!opened.isCompleted) opened.completeExceptionally(t)
                end(webSocket, "${t.javaClass.simpleName}: ${t.message}")
            }
        })
        // Stored before waiting so that close() can cancel a pending connect, and so end() still
        // reports a failure that happens before open.
        ws = socket
        try {
            withTimeout(15000) { opened.await() }
        } catch (e: Exception) {
            socket.cancel()
            ws = null
            throw e
        }
    }

    private fun end(webSocket: WebSocket, reason: String) {
        // Runs once per connection, and only for the one stored. After close(), an earlier end()
        // or a newer connect(), the old socket's callbacks return here, so a local close never
        // fires [onClosed] and never ends the newer connection.
        if (webSocket !== ws) return
        isOpen = false
        ws = null
        Log.info("remote", "$tag: relay receive loop ended: $reason")
        onClosed?.invoke(reason)
    }

    fun send(obj: JSONObject) {
        val s = ws ?: error("relay not connected")
        s.send(obj.toString())
    }

    /**
     * Null values are stored as JSONObject.NULL so the key is kept. A plain put with null would
     * remove it.
     */
    fun send(vararg pairs: Pair<String, Any?>) = send(JSONObject().apply { pairs.forEach { put(it.first, it.second ?: JSONObject.NULL) } })

    /**
     * Unlike send(), this drops the frame without error when not connected.
     */
    fun sendBinary(frame: ByteArray) { ws?.send(frame.toByteString()) }

    fun close() {
        val s = ws ?: return
        ws = null
        isOpen = false
        try { s.close(1000, "bye") } catch (_: Exception) {}
    }

    companion object {
        val url: String
            get() = Secrets.get("remote.relay")?.takeIf { it.isNotBlank() } ?: "wss://relay.example/ws"
        /**
         * A read timeout of 0 disables it. The 20 s ping is what detects a dead connection.
         */
        private val http = OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }
}
