// Stands in for the remote-help relay (RelayClient.url, Secrets `remote.relay`): a WebSocket server
// that introduces hosts (devices being helped, RemoteHost) and viewers (helpers, ViewerLink) and
// routes pairing, presence, connect and the sealed session frames between them. Written from the
// app's callers only. Standalone: `... -Dexec.mainClass=stubs.RelayServerKt -Dexec.args=PORT`.
package stubs

import java.net.InetAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject

class RelayServer {
    private val server = MockWebServer()
    private val lock = Any()
    private val hosts = HashMap<String, Peer>()      // device id → host socket
    private val tokens = HashMap<String, String>()   // device id → the token it first said hello with
    private val viewers = HashMap<String, Peer>()    // viewer id → viewer socket
    private val codes = HashMap<String, Peer>()      // pairing code → the host showing it
    private val links = ArrayList<Link>()            // connect requests and sessions

    private class Link(val viewer: Peer, val host: Peer) { var accepted = false }

    private class Bad(msg: String) : Exception(msg)

    /** Starts on 127.0.0.1 ([port] 0 picks a free one) and returns the URL for `remote.relay`. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Peer())
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "ws://127.0.0.1:${server.port}/relay"
    }

    fun close() = server.shutdown()

    /** One connected socket, a host or a viewer once it has said hello. */
    private inner class Peer : WebSocketListener() {
        lateinit var ws: WebSocket
        var role = ""
        var id = ""
        var name = ""

        fun send(o: JSONObject) { ws.send(o.toString()) }

        override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = try { JSONObject(text) } catch (e: Exception) { null }
            try {
                if (msg == null) throw Bad("not JSON")
                synchronized(lock) { handle(msg, msg.optString("op")) }
            } catch (e: Bad) {
                send(JSONObject().put("op", "error").put("reason", e.message).put("request", msg?.optString("op")))
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Sealed frames pass only within an accepted session; the relay cannot read them.
            val other = synchronized(lock) { links.firstOrNull { it.accepted && (it.host === this || it.viewer === this) } }
                ?.let { if (it.host === this) it.viewer else it.host }
            other?.let { it.ws.send(bytes) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone() }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun need(msg: JSONObject, key: String): String =
            msg.optString(key).ifEmpty { throw Bad("${msg.optString("op")} needs $key") }

        private fun handle(msg: JSONObject, op: String) {
            if (op != "hello" && role == "") throw Bad("say hello first")
            when (op) {
                "hello" -> hello(msg)
                "presence" -> {
                    val asked = msg.optJSONArray("devices") ?: throw Bad("presence needs devices")
                    val online = JSONObject()
                    for (i in 0 until asked.length()) online.put(asked.getString(i), hosts.containsKey(asked.getString(i)))
                    send(JSONObject().put("op", "presence").put("online", online))
                }
                // viewer → the host showing that code
                "pair" -> {
                    val host = codes[need(msg, "code")]
                    if (host == null) send(JSONObject().put("op", "pair-failed").put("reason", "no device is showing that code"))
                    else host.send(msg.put("viewer", id))
                }
                "pair-confirm" -> (hosts[need(msg, "device")] ?: throw Bad("device offline")).send(msg.put("viewer", id))
                // host ↔ its code
                "pair-open" -> {
                    val code = need(msg, "code")
                    if (codes[code].let { it != null && it !== this }) throw Bad("code in use")
                    codes.values.removeAll { it === this }
                    codes[code] = this
                    send(JSONObject().put("op", "pair-open").put("code", code))
                }
                "pair-cancel" -> codes.values.removeAll { it === this }
                // host → a viewer
                "paired", "pair-failed" -> toViewer(need(msg, "viewer"), msg)
                "connect" -> {
                    val device = need(msg, "device")
                    need(msg, "nonce")
                    val host = hosts[device]
                    if (host == null) {
                        send(JSONObject().put("op", "declined").put("device", device).put("reason", "the device is offline"))
                        return
                    }
                    links.removeAll { it.viewer === this && !it.accepted }
                    links.add(Link(this, host))
                    host.send(msg.put("viewer", id).put("name", name))
                }
                "accepted", "declined" -> {
                    val viewer = need(msg, "viewer")
                    val link = links.firstOrNull { it.host === this && it.viewer.id == viewer && !it.accepted }
                        ?: throw Bad("no request from $viewer")
                    if (op == "accepted") link.accepted = true else links.remove(link)
                    toViewer(viewer, msg)
                }
                "end" -> {
                    val v = msg.optString("viewer")
                    val link = links.firstOrNull { it.viewer === this || (it.host === this && (v == "" || it.viewer.id == v)) } ?: return
                    links.remove(link)
                    val other = if (link.host === this) link.viewer else link.host
                    other.send(JSONObject().put("op", "ended").put("viewer", link.viewer.id)
                        .put("reason", msg.optString("reason").ifEmpty { "the other side ended the session" }))
                }
                else -> throw Bad("unknown op '$op'")
            }
        }

        private fun hello(msg: JSONObject) {
            if (role != "") throw Bad("hello twice")
            when (msg.optString("role")) {
                "host" -> {
                    val device = need(msg, "device")
                    val token = need(msg, "token")
                    // A device id belongs to the token it first came with.
                    if (tokens.getOrPut(device) { token } != token) throw Bad("wrong token for $device")
                    id = device
                    hosts[device] = this
                }
                "viewer" -> {
                    id = need(msg, "viewer")
                    viewers[id] = this
                }
                else -> throw Bad("role must be host or viewer")
            }
            role = msg.optString("role")
            name = msg.optString("name")
            send(JSONObject().put("op", "welcome"))
        }

        private fun toViewer(viewer: String, msg: JSONObject) {
            viewers[viewer]?.send(msg.put("device", id))
        }

        /** The socket is gone: the other side of its requests and sessions is told. */
        fun gone() = synchronized(lock) {
            if (role == "host" && hosts[id] === this) hosts.remove(id)
            if (role == "viewer" && viewers[id] === this) viewers.remove(id)
            codes.values.removeAll { it === this }
            for (link in links.filter { it.host === this || it.viewer === this }) {
                links.remove(link)
                if (link.viewer === this) link.host.send(JSONObject().put("op", "ended").put("viewer", id).put("reason", "the helper disconnected"))
                else if (link.accepted) link.viewer.send(JSONObject().put("op", "ended").put("reason", "the device disconnected"))
                else link.viewer.send(JSONObject().put("op", "declined").put("device", id).put("reason", "the device went offline"))
            }
            role = "gone"
        }
    }
}

/** Runs the relay on 127.0.0.1 at the port given (default 8790) until killed. */
fun main(args: Array<String>) {
    val url = RelayServer().start(args.firstOrNull()?.toInt() ?: 8790)
    println("relay listening: $url  (set Secrets remote.relay to this)")
    Thread.currentThread().join()
}
