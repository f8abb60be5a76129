// Stands in for the sync backend that co.welriro.browser.sync.Sync talks to (Sync.url, Secrets key
// "sync.url"). Written from Sync's own calls: enrolment, the owner's change log (push/pull), open
// tabs, the stream state and the owner's devices. Everything is kept in memory.
// Standalone: SyncServerKt main, arguments [port (default 8780)] [enrol token (default: a random
// one, printed)].
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class SyncServer(private val enrolToken: String, port: Int = 0) {
    private class Device(val id: String, val owner: String, val token: String, var name: String,
        val platform: String, var privateOk: Boolean, var lastSeen: Long = now(),
        var tabs: JSONArray? = null, var tabsAt: Long = 0)
    private class Change(val seq: Long, val tbl: String, val key: String, val data: JSONObject?, val ts: Long, val by: String)
    private class Owner {
        var seq = 0L
        val log = LinkedHashMap<String, Change>()   // latest change per tbl/key, in seq order
        val guarded = HashSet<String>()             // private profiles (guarded = 1)
        var stream = false; var by = ""
    }
    private class Fail(val code: Int, msg: String) : Exception(msg)

    private val devices = HashMap<String, Device>()
    private val owners = HashMap<String, Owner>()
    private val codes = HashMap<String, Pair<String, Long>>()   // join code -> owner, expiry
    private val rnd = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = http.address.port

    init { http.createContext("/") { ex -> synchronized(this) { handle(ex) } } }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val (code, body) = try { 200 to route(ex) }
            catch (e: Fail) { e.code to JSONObject().put("error", e.message) }
            catch (e: Exception) { 400 to JSONObject().put("error", "bad request: ${e.message}") }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JSONObject {
        val m = ex.requestMethod; val path = ex.requestURI.path
        val text = ex.requestBody.readBytes().decodeToString()
        val b = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (m == "POST" && path == "/v1/enroll") return enroll(b)
        val me = auth(ex.requestHeaders.getFirst("Authorization"))
        val acct = owners.getOrPut(me.owner) { Owner() }
        val q = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        return when {
            m == "POST" && path == "/v1/push" -> push(me, acct, b.getJSONArray("changes"))
            m == "GET" && path == "/v1/pull" -> pull(me, acct, q["since"]?.toLongOrNull() ?: 0, q["limit"]?.toIntOrNull() ?: 500)
            m == "PUT" && path == "/v1/tabs" -> { me.tabs = b.getJSONArray("tabs"); me.tabsAt = now(); JSONObject() }
            m == "GET" && path == "/v1/tabs" -> JSONObject().put("devices", JSONArray(mine(me).filter { it !== me && it.tabs != null }.map {
                JSONObject().put("id", it.id).put("name", it.name).put("platform", it.platform).put("updated", it.tabsAt).put("tabs", it.tabs) }))
            m == "GET" && path == "/v1/state" -> JSONObject().put("stream", acct.stream).put("by", acct.by)
            m == "PUT" && path == "/v1/state" -> { acct.stream = b.getBoolean("stream"); acct.by = me.name
                JSONObject().put("stream", acct.stream).put("by", acct.by) }
            m == "GET" && path == "/v1/devices" -> JSONObject().put("devices", JSONArray(mine(me).map {
                JSONObject().put("id", it.id).put("name", it.name).put("platform", it.platform)
                    .put("privateOk", it.privateOk).put("lastSeen", it.lastSeen).put("self", it === me) }))
            m == "POST" && path == "/v1/join-codes" -> {
                val c = String(CharArray(8) { CODE_CHARS[rnd.nextInt(CODE_CHARS.length)] })
                codes[c] = me.owner to now() + 10 * 60_000; JSONObject().put("code", c) }
            path.startsWith("/v1/devices/") -> device(me, m, path.removePrefix("/v1/devices/"), b)
            else -> throw Fail(404, "no such call: $m $path")
        }
    }

    /** A join code (single use, 10 minutes) joins its owner; the enrol token makes an owner's first, private-capable device. */
    private fun enroll(b: JSONObject): JSONObject {
        val code = b.optString("code")
        val (owner, privateOk) = when {
            code.isNotEmpty() -> codes.remove(code)?.takeIf { it.second > now() }?.let { it.first to false }
                ?: throw Fail(403, "unknown or expired join code")
            b.optString("enrollToken") == enrolToken && b.optString("owner").isNotBlank() -> b.getString("owner") to true
            else -> throw Fail(403, "bad enrol token or owner")
        }
        val d = Device("d" + hex(6), owner, hex(24), b.optString("name", "device"), b.optString("platform"), privateOk)
        devices[d.id] = d
        return JSONObject().put("device", d.id).put("token", d.token).put("owner", owner).put("privateOk", privateOk)
    }

    /** `Authorization: Bearer <device>.<token>` of a device that is still signed in. */
    private fun auth(header: String?): Device {
        val cred = header?.removePrefix("Bearer ")?.split('.', limit = 2)
        val d = cred?.takeIf { it.size == 2 }?.let { devices[it[0]] }?.takeIf { it.token == cred[1] }
            ?: throw Fail(401, "not signed in")
        d.lastSeen = now(); return d
    }

    private fun mine(me: Device) = devices.values.filter { it.owner == me.owner }

    private fun push(me: Device, acct: Owner, changes: JSONArray): JSONObject {
        var applied = 0; var skipped = 0
        for (i in 0 until changes.length()) {
            val c = changes.getJSONObject(i)
            val tbl = c.getString("tbl"); val key = c.getString("key"); val ts = c.optLong("ts")
            val id = "$tbl\u0000$key"
            // A change older than the one stored for this tbl/key loses.
            if ((acct.log[id]?.ts ?: Long.MIN_VALUE) > ts) { skipped++; continue }
            val data = c.optJSONObject("data")
            if (tbl == "profiles" && data != null) { if (data.optInt("guarded") == 1) acct.guarded += key else acct.guarded -= key }
            acct.log.remove(id)
            acct.log[id] = Change(++acct.seq, tbl, key, data, ts, me.id)
            applied++
        }
        return JSONObject().put("applied", applied).put("skipped", skipped).put("seq", acct.seq)
    }

    /** Changes after [since] made by the owner's other devices; private profiles' rows only for privateOk devices. */
    private fun pull(me: Device, acct: Owner, since: Long, limit: Int): JSONObject {
        val rows = JSONArray(); var seq = since; var more = false
        for (c in acct.log.values) {
            if (c.seq <= since) continue
            if (rows.length() >= limit) { more = true; break }
            seq = c.seq
            if (c.by == me.id) continue
            if (!me.privateOk && (c.key.substringBefore('|') in acct.guarded || c.data?.optString("profile_id") in acct.guarded)) continue
            rows.put(JSONObject().put("tbl", c.tbl).put("key", c.key).put("data", c.data ?: JSONObject.NULL).put("deleted", c.data == null))
        }
        return JSONObject().put("rows", rows).put("seq", if (more) seq else acct.seq).put("more", more)
    }

    private fun device(me: Device, m: String, id: String, b: JSONObject): JSONObject {
        val d = devices[id]?.takeIf { it.owner == me.owner } ?: throw Fail(404, "no such device")
        when (m) {
            "PATCH" -> {
                if (b.has("privateOk")) {
                    if (!me.privateOk) throw Fail(403, "only a device with private access may grant it")
                    d.privateOk = b.getBoolean("privateOk")
                }
                if (b.has("name")) d.name = b.getString("name")
            }
            "DELETE" -> devices.remove(id)   // signed out: its token no longer authenticates
            else -> throw Fail(405, "$m not allowed")
        }
        return JSONObject()
    }

    private fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }

    companion object {
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private fun now() = System.currentTimeMillis()
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8780
    val token = args.getOrNull(1) ?: java.util.UUID.randomUUID().toString()
    SyncServer(token, port).start()
    println("sync server on http://127.0.0.1:$port, enrol token: $token")
    Thread.currentThread().join()
}
