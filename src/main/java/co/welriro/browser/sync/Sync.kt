/*
 * Keeps this device's browser data in step with a sync backend once the device has enrolled. Local
 * edits go through enqueue into an outbox table. A sync cycle, run under a mutex, first pushes
 * outbox rows in batches and deletes them once the call succeeds, then pulls remote rows from a
 * stored cursor and applies them. While remote rows are applied the applying flag is set, so those
 * rows are not queued again. Enrolment stores the device id, token and owner in Secrets, and every
 * authenticated request sends them as one bearer credential. A 30-second loop polls the account's
 * stream state and runs a full sync on every tenth counted tick.
 */
package co.welriro.browser.sync

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import co.welriro.browser.browser.TabManager
import co.welriro.browser.core.Log
import co.welriro.browser.core.Secrets
import co.welriro.browser.data.AppRow
import co.welriro.browser.data.BookmarkRow
import co.welriro.browser.data.HiddenHostRow
import co.welriro.browser.data.HistoryRow
import co.welriro.browser.data.OutboxRow
import co.welriro.browser.data.ProfileRow
import co.welriro.browser.data.SettingRow
import co.welriro.browser.data.Stores
import co.welriro.browser.profiles.StreamGuard
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Two-way sync engine. A local outbox records every locally-originated change;
 * we push it and pull changes from other devices.
 */
object Sync {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every request made through call uses this one client, so a whole push batch or pull page
     * must arrive within the 60 s read timeout.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * Body type for every non-GET request built in call.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Held only by syncOnce, so two cycles never interleave their push and pull; other calls to
     * the backend are not covered by it.
     */
    private val lock = Mutex()

    /**
     * Assigned in init; anything that touches stores before init throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var stores: Stores

    /**
     * Compose state, so UI reading these properties recomposes when they change.
     */
    var enabled by mutableStateOf(false)
        internal set
    var deviceId by mutableStateOf<String?>(null)
        private set
    var owner by mutableStateOf<String?>(null)     // account this device belongs to
        private set
    /**
     * Values set in this object are "off", "idle", "paused", "syncing" and "not joined".
     */
    var state by mutableStateOf("off")
        internal set
    /**
     * Wall-clock milliseconds of the last cycle that finished both push and pull; 0 means none has
     * finished since the process started.
     */
    var lastSync by mutableStateOf(0L)
        private set
    /** When on, a remote stream signal also switches this device into stream mode. */
    var followStream by mutableStateOf(true)
        internal set
    /** What the backend says about stream mode on the account. */
    var remoteStream by mutableStateOf(false)
        private set
    /**
     * Refreshed from the outbox count after push and after enqueueEverything, and reset to 0 by
     * leave.
     */
    var pending by mutableStateOf(0)   // outbox depth
        internal set

    /**
     * The identity is read from Secrets and stores is assigned before initJob is launched, so code
     * running on the scope can read both.
     */
    fun init(app: Application, s: Stores) {
        stores = s
        deviceId  = Secrets.get("sync.device")
        owner = Secrets.get("sync.owner")
        scope.launch { initJob() }
    }

    /** Periodic state poll (stream broadcast) + occasional full sync. */
    internal suspend fun loop() {
        // Counts only ticks where sync is enabled and enrolled. For example, with 30 s per tick, a
        // full sync fires after 10 counted ticks, about every 5 minutes of active time.
        var tick = 0
        while (true) {
            delay(30_000)
            if (!enabled || !enrolled) continue
            tick++
            try { pollState() } catch (e: Exception) { Log.warn("sync", "state poll: ${e.message}") }
            // syncNow does not wait for the cycle, and a failed state poll has already been
            // logged, so the loop keeps ticking.
            if (tick % 10 == 0) syncNow("timer")
        }
    }

    /**
     * Needs both an in-memory device id and a stored token; owner is not checked.
     */
    val enrolled: Boolean get() = deviceId != null && Secrets.get("sync.token") != null

    /** Backend URL; a stored "sync.url" overrides the default. */
    internal val url: String get() = Secrets.get("sync.url")?.ifBlank { null } ?: "https://sync.browser-sync.example"

    /**
     * Read from Secrets on every access, so it reflects finishEnrol and leave at once.
     */
    private val token: String? get() = Secrets.get("sync.token")

    /** Settings that may sync. Other settings are device-local. */
    private val SYNC_SETTINGS = setOf("search.engine")

    // ── Outbox ──────────────────────────────────────────────────────────────
    fun enqueue(tbl: String, key: String, data: Map<String, Any?>?) {
        // applying is true only while pull is applying remote rows.
        if (applying) return                       // suppress applied remote changes
        // Only keys in SYNC_SETTINGS pass; for example "search.engine" is queued and "sync.cursor"
        // is dropped.
        if (tbl == "settings" && key !in SYNC_SETTINGS) return
        scope.launch { enqueueJob(tbl, key, data) }
    }

    /** Push pending changes after a delay, unless a push is already scheduled. */
    internal fun schedulePush(delayMs: Long) {
        // If a push is already pending, this call's delayMs is ignored, so the first scheduled
        // push wins, unlike the restarting wait in tabsChanged.
        if (pushJob?.isActive == true) return                // one push already scheduled
        pushJob = scope.launch { schedulePushJob(delayMs) }
    }

    private var pushJob: Job? = null

    // ── Open tabs (synced) ──────────────────────────────────────────────────
    private var tabsJob: Job? = null

    /** Debounced push of the current tab list to the backend. */
    fun tabsChanged() {
        // While sync is off or unenrolled, tab changes are dropped, not queued.
        if (!enabled || !enrolled) return
        // This is a true debounce: each change restarts the 5 s wait, so tabs are sent 5 s
        // after the last change.
        tabsJob?.cancel()
        tabsJob = scope.launch { tabsChangedJob() }
    }

    // ── Enrolment ───────────────────────────────────────────────────────────
    /** Join via a short CODE. Returns the device id. */
    suspend fun join(code: String, name: String): String {
        // Normalises the code, so " ab12 " is sent as "AB12".
        val clean = code.trim().uppercase()
        // Sent with auth = false because the device has no token until this call succeeds.
        val r = call("POST", "/v1/enroll", JSONObject()
            .put("code", clean).put("name", name).put("platform", "android"), auth = false)
        // getString throws JSONException if the response lacks device, token or owner, and join
        // then fails with that exception.
        finishEnrol(r)
        return r.getString("device")
    }

    /** Join via an enrol token plus the owner's account name. Returns the device id. */
    suspend fun joinWithToken(enrollToken: String, ownerName: String, name: String): String {
        // Same enrol endpoint as join, but with the enrol token trimmed and the owner name trimmed
        // and lowercased.
        val r = call("POST", "/v1/enroll", JSONObject()
            .put("enrollToken", enrollToken.trim())
            .put("name", name).put("platform", "android")
            .put("owner", ownerName.trim().lowercase()), auth = false)
        finishEnrol(r)
        return r.getString("device")
    }

    /**
     * Secrets are written first so enrolled is true before setEnabled asks for a sync. The cursor
     * reset makes the first pull start from seq 0. The final syncNow is requested only after the
     * whole local dataset has been queued.
     */
    private suspend fun finishEnrol(r: JSONObject) {
        Secrets.set("sync.device", r.getString("device"))
        Secrets.set("sync.token", r.getString("token"))
        Secrets.set("sync.owner", r.getString("owner"))
        deviceId = r.getString("device"); owner = r.getString("owner")
        stores.settings.set("sync.cursor", "0")
        setEnabled(true)
        Log.info("sync", "joined as $deviceId owner=$owner privateOk=${r.optBoolean("privateOk")}")
        // Queue everything local for upload.
        enqueueEverything()
        syncNow("joined")
    }

    suspend fun leave() {
        Log.info("sync", "leaving (device $deviceId)")
        // Remote sign-out is attempted once; a failure is logged and the local teardown below runs
        // regardless.
        try { if (enrolled) call("DELETE", "/v1/devices/$deviceId") }
        catch (e: Exception) { Log.warn("sync", "leave: ${e.message}") }
        Secrets.set("sync.device", null); Secrets.set("sync.token", null); Secrets.set("sync.owner", null)
        deviceId = null; owner = null; enabled = false; state = "not joined"
        // Clearing the outbox means changes left unsent here are never pushed under a later
        // enrolment.
        stores.db.outbox().clear(); pending = 0
        stores.settings.set("sync.enabled", "0")
    }

    /**
     * Persists "1" or "0" to the sync.enabled setting, and sets state to "idle" or "paused". Only
     * turning sync on starts a cycle.
     */
    suspend fun setEnabled(on: Boolean) {
        enabled = on
        stores.settings.set("sync.enabled", if (on) "1" else "0")
        state = if (on) "idle" else "paused"
        Log.info("sync", "enabled=$on")
        if (on) syncNow("enabled")
    }

    suspend fun setFollowStream(on: Boolean) {
        followStream = on
        stores.settings.set("sync.followStream", if (on) "1" else "0")
        Log.info("sync", "followStream=$on")
    }

    /**
     * Queues one outbox row per local profile, bookmark, history entry, app, hidden host and
     * synced setting, each stamped with the current time. Bookmark, history and hidden-host keys
     * are "profileId|part", the form split parses on pull. History is gathered only for profiles
     * that profiles().list() returns.
     */
    private suspend fun enqueueEverything() {
        val db = stores.db
        var n = 0
        db.profiles().list().forEach { db.outbox().insert(OutboxRow(tbl = "profiles", key = it.id, data = profileData(it), ts = now())); n++ }
        db.bookmarks().everything().forEach { db.outbox().insert(OutboxRow(tbl = "bookmarks", key = "${it.profileId}|${it.url}", data = bookmarkData(it), ts = now())); n++ }
        db.history().byProfiles(db.profiles().list().map { it.id }).forEach {
            db.outbox().insert(OutboxRow(tbl = "history", key = "${it.profileId}|${it.url}", data = historyData(it), ts = now())); n++
        }
        db.apps().list().forEach { db.outbox().insert(OutboxRow(tbl = "apps", key = it.id, data = appData(it), ts = now())); n++ }
        db.hidden().everything().forEach { db.outbox().insert(OutboxRow(tbl = "hidden_hosts", key = "${it.profileId}|${it.host}", data = "{}", ts = now())); n++ }
        // A setting is queued only if it has a stored value; its row data is {"value": ...}.
        for (k in SYNC_SETTINGS) db.settings().get(k)?.let {
            db.outbox().insert(OutboxRow(tbl = "settings", key = k, data = JSONObject().put("value", it).toString(), ts = now())); n++
        }
        // Taken from the table, so it also counts rows queued earlier and can exceed n.
        pending = db.outbox().count()
        Log.info("sync", "queued full upload: $n rows")
    }

    /**
     * A null account is sent as JSON null, which optText on the receiving side reads back as ""
     * and apply turns into null.
     */
    fun profileData(p: ProfileRow): String = JSONObject()
        .put("name", p.name).put("color", p.color).put("sort", p.sort)
        .put("guarded", p.guarded).put("account", p.account ?: JSONObject.NULL).toString()
    fun bookmarkData(b: BookmarkRow): String = JSONObject()
        .put("title", b.title ?: JSONObject.NULL).put("folder", b.folder)
        .put("sort", b.sort).put("created", b.created).toString()
    /**
     * visits and last_visit are the fields the history branch of apply merges with max().
     */
    fun historyData(h: HistoryRow): String = JSONObject()
        .put("title", h.title ?: JSONObject.NULL).put("visits", h.visits).put("last_visit", h.lastVisit).toString()
    fun appData(a: AppRow): String = JSONObject()
        .put("name", a.name).put("kind", a.kind).put("target", a.target)
        .put("profile_id", a.profileId ?: JSONObject.NULL).put("icon", a.icon ?: JSONObject.NULL)
        .put("sort", a.sort).put("category", a.category).toString()

    // ── Sync cycle ──────────────────────────────────────────────────────────
    /** Public kick: run a sync cycle off the caller's thread (fire-and-forget). */
    fun syncNow(reason: String) { scope.launch { syncNowJob(reason) } }

    /**
     * The enabled and enrolled check runs before the lock is taken. If push or pull throws,
     * withLock releases the mutex, the exception propagates, state stays "syncing" and lastSync is
     * not updated.
     */
    internal suspend fun syncOnce(reason: String) {
        if (!enrolled || !enabled) return
        lock.withLock {
            state = "syncing"
            push()
            pull()
            lastSync = System.currentTimeMillis()
            state = "idle"
            Log.info("sync", "done ($reason) pending=$pending")
        }
    }

    /**
     * Rows are deleted only after their POST returns success, so if call throws, the batch stays
     * queued for the next cycle. A batch shorter than 2000 ends the loop. For example, 4500 rows
     * go out as 2000, 2000 and 500; exactly 4000 go out as 2000 and 2000, and the next take comes
     * back empty.
     */
    private suspend fun push() {
        val db = stores.db
        var batch = db.outbox().take(2000)
        while (batch.isNotEmpty()) {
            val changes = JSONArray()
            // The stored data string is re-parsed so it travels as a nested object, not as an
            // escaped string; a null data field is sent as JSON null.
            for (row in batch) changes.put(JSONObject().put("tbl", row.tbl).put("key", row.key)
                .put("data", row.data?.let { JSONObject(it) } ?: JSONObject.NULL).put("ts", row.ts))
            val res = call("POST", "/v1/push", JSONObject().put("changes", changes))
            db.outbox().deleteIds(batch.map { it.id })
            Log.info("sync", "pushed ${batch.size} applied=${res.optInt("applied")} skipped=${res.optInt("skipped")} seq=${res.optLong("seq")}")
            if (batch.size < 2000) break
            batch = db.outbox().take(2000)
        }
        historyDirty = false
        pending = db.outbox().count()
    }

    /**
     * The cursor is saved after every page, so a failure partway resumes from the last finished
     * page. If a response has no seq, since keeps its value. The loop stops when "more" is false
     * or absent.
     */
    private suspend fun pull() {
        var since = stores.settings.get("sync.cursor")?.toLongOrNull() ?: 0L
        var applied = 0
        while (true) {
            val res = call("GET", "/v1/pull?since=$since&limit=500")
            val rows = res.getJSONArray("rows")
            // The finally block resets the flag even when reading a row throws, so later local
            // edits are queued again.
            applying = true
            try { for (i in 0 until rows.length()) { apply(rows.getJSONObject(i)); applied++ } }
            finally { applying = false }
            since = res.optLong("seq", since)
            stores.settings.set("sync.cursor", since.toString())
            if (!res.optBoolean("more")) break
        }
        // applied also counts rows whose apply failed, because apply logs and swallows its own
        // errors, so the profile refresh can run after only failed rows.
        if (applied > 0) {
            Log.info("sync", "pulled $applied rows, cursor=$since")
            TabManager.onProfilesChanged(stores.profiles.list())   // chips reflect profile changes
        }
    }

    /**
     * A key without a usable '|' makes split return null, and return then skips the row. Unknown
     * tbl values are ignored, and any exception is logged so the rest of the page still applies.
     */
    private suspend fun apply(r: JSONObject) {
        val db = stores.db
        val tbl = r.getString("tbl"); val key = r.getString("key")
        val deleted = r.optBoolean("deleted"); val d = r.optJSONObject("data")
        try { when (tbl) {
            "profiles" -> if (deleted) { if (db.profiles().count() > 1) db.profiles().delete(key) }
                else d?.let { x ->
                    val c = db.profiles().get(key)
                    // Absent fields fall back to the local row, then to defaults. The avatar is
                    // always kept from the local row, and an empty account becomes null. A remote
                    // profile delete is ignored while only one profile exists.
                    db.profiles().upsert(ProfileRow(key, x.optString("name", c?.name ?: key),
                        x.optString("color", c?.color ?: "#4A6FA5"), x.optInt("sort", c?.sort ?: 0),
                        x.optInt("guarded", c?.guarded ?: 0), c?.avatar, x.optText("account", c?.account ?: "").ifEmpty { null }))
                }
            "bookmarks" -> { val pk = split(key) ?: return
                // An existing bookmark only has its title replaced, keeping folder and sort; a
                // missing title keeps the local title, and a JSON null title becomes "".
                if (deleted) db.bookmarks().remove(pk.first, pk.second)
                else d?.let { x -> val c = db.bookmarks().find(pk.first, pk.second)
                    if (c == null) db.bookmarks().insert(BookmarkRow(profileId = pk.first, url = pk.second, title = x.optText("title").ifEmpty { null },
                        folder = x.optString("folder"), sort = x.optInt("sort"), created = x.optLong("created", now()/1000)))
                    else db.bookmarks().rename(c.id, x.optText("title", c.title ?: "")) } }
            "history" -> { val pk = split(key) ?: return; val h = db.history()
                val local = h.find(pk.first, pk.second)
                if (deleted) local?.let { h.delete(it.id) }
                else d?.let { x -> val visits = x.optInt("visits", 1); val lastVisit = x.optLong("last_visit", 0)
                    // Visits and lastVisit take the larger value; the title is taken from the
                    // remote row only if its lastVisit is at least the local one and it is
                    // non-empty. For example, local (3 visits, lastVisit 100) merged with remote
                    // (2 visits, lastVisit 150) gives 3 visits, lastVisit 150 and the remote
                    // title.
                    if (local != null) h.update(local.copy(visits = maxOf(local.visits, visits), lastVisit = maxOf(local.lastVisit, lastVisit),
                        title = if (lastVisit >= local.lastVisit) x.optText("title").ifEmpty { local.title } else local.title))
                    else h.insert(HistoryRow(profileId = pk.first, url = pk.second, title = x.optText("title").ifEmpty { null }, visits = visits, lastVisit = lastVisit)) } }
            "apps" -> if (deleted) db.apps().delete(key)
                else d?.let { x -> db.apps().upsert(AppRow(key, x.optString("name", key), x.optString("kind", "url"),
                    x.optString("target"), x.optText("profile_id").ifEmpty { null }, x.optText("icon").ifEmpty { null },
                    x.optInt("sort"), x.optString("category", "Pinned"))) }
            "settings" -> { if (key in SYNC_SETTINGS) { if (deleted) db.settings().delete(key)
                else db.settings().set(SettingRow(key, d?.optString("value"))) } }
            "hidden_hosts" -> { val pk = split(key) ?: return
                // Only the key matters here; row data is ignored.
                if (deleted) db.hidden().remove(HiddenHostRow(pk.first, pk.second)) else db.hidden().add(HiddenHostRow(pk.first, pk.second)) }
        } } catch (e: Exception) { Log.warn("sync", "apply $tbl/$key failed: ${e.message}") }
    }

    /** optString, except that a field sent as JSON null reads as "" instead of the text "null". */
    private fun JSONObject.optText(name: String, fallback: String = ""): String =
        if (opt(name) === JSONObject.NULL) "" else optString(name, fallback)

    private fun split(key: String): Pair<String, String>? {
        val i = key.indexOf('|'); if (i <= 0) return null
        return key.substring(0, i) to key.substring(i + 1)
    }

    // ── Open tabs ───────────────────────────────────────────────────────────
    /** Upload this device's open tabs, skipping new-tab pages. */
    internal suspend fun putTabs() {
        // One PUT carries the full list of non-new-tab tabs, with active marking
        // TabManager.activeId.
        val arr = JSONArray()
        for (t in TabManager.tabs) {
            if (t.isNewTab) continue
            arr.put(JSONObject().put("profile_id", t.profileId).put("url", t.url)
                .put("title", t.title ?: "").put("active", t.id == TabManager.activeId))
        }
        call("PUT", "/v1/tabs", JSONObject().put("tabs", arr))
        Log.info("sync", "tab list sent (${arr.length()})")
    }

    /** Open tabs on the account's other devices. */
    suspend fun otherDevicesTabs(): List<DeviceTabs> {
        // Missing optional fields become "", false or 0, but a response without "devices", a
        // device's "tabs" or its "id" throws JSONException.
        val res = call("GET", "/v1/tabs")
        val out = mutableListOf<DeviceTabs>()
        val devices = res.getJSONArray("devices")
        for (i in 0 until devices.length()) {
            val d = devices.getJSONObject(i); val tabs = d.getJSONArray("tabs")
            val list = mutableListOf<RemoteTab>()
            for (j in 0 until tabs.length()) { val t = tabs.getJSONObject(j)
                list += RemoteTab(t.optString("profile_id"), t.optString("url"), t.optString("title"), t.optBoolean("active")) }
            out += DeviceTabs(d.getString("id"), d.optString("name"), d.optString("platform"), d.optLong("updated"), list)
        }
        return out
    }

    /**
     * Built only from the GET /v1/tabs response parsed in otherDevicesTabs.
     */
    data class DeviceTabs(val id: String, val name: String, val platform: String, val updated: Long, val tabs: List<RemoteTab>)
    data class RemoteTab(val profileId: String, val url: String, val title: String, val active: Boolean)

    // ── Stream mode ─────────────────────────────────────────────────────────
    @Volatile var applying = false   // applying a remote change — don't re-enqueue it
        private set
    /**
     * Cleared at the end of every push that completes.
     */
    @JvmField internal var historyDirty = false

    /**
     * remoteStream is set and logged only when the value changes. With followStream on and a guard
     * source other than "manual", the guard mirrors the remote value both on and off. Under
     * "manual" it can only be switched on, when the remote is on and the guard is inactive. With
     * followStream off, the guard is never touched.
     */
    private suspend fun pollState() {
        val res = call("GET", "/v1/state")
        val stream = res.optBoolean("stream")
        if (stream != remoteStream) { remoteStream = stream; Log.info("sync", "remote stream=$stream by=${res.optString("by")}") }
        // Auto-follow the remote stream only when not being manually held (the
        // guard's "manual" source takes precedence).
        if (followStream && StreamGuard.source != "manual") StreamGuard.set(stream, "sync")
        else if (followStream && stream && !StreamGuard.active) StreamGuard.set(true, "sync")
    }

    /** Push a local stream-mode change to the backend so other devices follow it. */
    suspend fun pushState(stream: Boolean) { if (enrolled) call("PUT", "/v1/state", JSONObject().put("stream", stream)) }

    // ── Account devices ─────────────────────────────────────────────────────
    /** A device on the account. */
    data class Device(
        val id: String, val name: String, val platform: String,
        val privateOk: Boolean, val lastSeen: Long, val self: Boolean,
    )

    /**
     * List(n) keeps the server's device order; a device without an "id" throws JSONException.
     */
    suspend fun devices(): List<Device> {
        val arr = call("GET", "/v1/devices").getJSONArray("devices")
        return List(arr.length()) { i -> arr.getJSONObject(i).let {
            Device(it.getString("id"), it.optString("name"), it.optString("platform"),
                it.optBoolean("privateOk"), it.optLong("lastSeen"), it.optBoolean("self")) } }
    }
    /**
     * Posts an empty object; the response must contain "code", otherwise getString throws.
     */
    suspend fun joinCode(): String = call("POST", "/v1/join-codes", JSONObject()).getString("code")

    /** Sign a device out (`DELETE /v1/devices/<id>`). */
    suspend fun removeDevice(id: String) {
        // call throws IOException on a non-2xx reply, so the log line runs only after the server
        // accepts the removal.
        call("DELETE", "/v1/devices/$id")
        Log.info("sync", "removed device $id")
    }

    /** Approve (or revoke) private mode on a device (`PATCH /v1/devices/<id>`). */
    suspend fun setPrivateOk(id: String, ok: Boolean) {
        // Logged only once the server accepts the change, since call throws IOException on a
        // non-2xx reply.
        call("PATCH", "/v1/devices/$id", JSONObject().put("privateOk", ok))
        Log.info("sync", "device $id privateOk=$ok")
    }

    /**
     * Does nothing when the device is not enrolled, without reporting it.
     */
    suspend fun rename(name: String) { if (enrolled) call("PATCH", "/v1/devices/$deviceId", JSONObject().put("name", name)) }

    // ── HTTP ────────────────────────────────────────────────────────────────
    // Runs on the IO dispatcher: SyncPage calls in from the main thread, where Android refuses network.
    private suspend fun call(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject = withContext(Dispatchers.IO) {
        // The credential joins device id and token with a dot; for example, device "d1" and token
        // "t9" send "Bearer d1.t9". GET carries no body; DELETE and other methods send the given
        // body, or "{}" if none.
        val req = Request.Builder().url(url + path).apply {
            if (auth) header("Authorization", "Bearer $deviceId.$token")
            when (method) {
                "GET" -> get()
                "DELETE" -> delete((body ?: JSONObject()).toString().toRequestBody(jsonType))
                else -> method(method, (body ?: JSONObject()).toString().toRequestBody(jsonType))
            }
        }.build()
        // execute blocks the thread, hence withContext(Dispatchers.IO). On a non-2xx reply, the
        // JSON "error" field is preferred over the raw text, and the thrown message is cut to 120
        // characters. A blank success body becomes an empty JSONObject.
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = try { JSONObject(text).optString("error", text) } catch (e: Exception) { text }
                Log.warn("sync", "$method $path -> ${resp.code} $msg")
                throw IOException("${resp.code}: ${msg.take(120)}")
            }
            if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /**
     * Milliseconds; the bookmark branch of apply divides it by 1000 for a seconds-based created
     * fallback.
     */
    private fun now() = System.currentTimeMillis()

    /**
     * Falls back to "Android" when Build.MODEL is null.
     */
    fun defaultDeviceName(): String = Build.MODEL ?: "Android"
}
