/*
 * Runs the app's Sync against a local SyncServer as one device of an account, while the inner Peer
 * class enrols a second device through plain OkHttp calls that carry a bearer token built from the
 * enrol reply. Each test first joins the app, either with the server's enrol secret or with a code
 * from another device. It then changes data on one side and reads the result on the other, through
 * the server's /v1 endpoints or the app's stores. Asynchronous effects are polled with await, and
 * settle forces one more cycle. setUp points the sync.url secret at this server and waits until
 * Sync reports "not joined" before any step runs; tearDown stops the server, sets Sync's state to
 * "ended" and drains the main looper.
 */
package co.welriro.browser.sync

import android.os.Looper
import co.welriro.browser.App
import co.welriro.browser.browser.TabManager
import co.welriro.browser.core.Secrets
import co.welriro.browser.profiles.StreamGuard
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SyncServer

/** This app is one device; the other device of the owner is driven straight over HTTP. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server, built
     * with the same enrol secret that joinWithToken and the token-enrolled peers present.
     */
    private val server = SyncServer("enrol-secret").start()
    private val client = OkHttpClient()
    /**
     * This is a getter, so each use reads App.stores at that moment rather than capturing it at
     * construction.
     */
    private val stores get() = App.stores

    @Before fun setUp() {
        Secrets.set("sync.url", "http://127.0.0.1:${server.port}")
        await("Sync.init") { Sync.state == "not joined" }    // this test's initJob has read its settings
    }

    /** Runs what the test left on the main looper: a dropped Compose dispatch would stall later Compose tests. */
    @After fun tearDown() { server.stop(); Sync.state = "ended"; shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Sends one request to the test server, with a JSON body only when b is not null. Callers pass
     * JSONObject() for a POST with nothing to say, since OkHttp's method() rejects a null body for
     * POST and PUT. Any reply that is not 2xx becomes an IOException carrying only the status
     * code, which is what the assertThrows checks rely on.
     */
    private fun http(m: String, p: String, b: JSONObject?, auth: String?): JSONObject {
        val req = Request.Builder().url("http://127.0.0.1:${server.port}$p")
            .method(m, b?.toString()?.toRequestBody("application/json".toMediaType()))
        auth?.let { req.header("Authorization", it) }
        client.newCall(req.build()).execute().use {
            if (!it.isSuccessful) throw IOException("${it.code}")
            // Every endpoint used here answers with a JSON object; a body that is not an object
            // makes the JSONObject constructor throw JSONException.
            return JSONObject(it.body!!.string())
        }
    }

    /**
     * Enrols at construction. enrol holds either a join code or the enrol token with an owner; put
     * adds the name and platform to that same object and returns it.
     */
    inner class Peer(enrol: JSONObject) {
        private val r = http("POST", "/v1/enroll", enrol.put("name", "pc").put("platform", "windows"), null)
        val id: String = r.getString("device")
        /**
         * The header is the device id and token joined by a dot. After the device is removed the
         * server refuses it, as the last step of devicesListedRenamedAndRemoved expects.
         */
        private val auth = "Bearer $id.${r.getString("token")}"
        fun call(m: String, p: String, b: JSONObject? = null) = http(m, p, b, auth)
        /** Every row the server hands this device, as "tbl/key" (deleted rows marked with a leading "-"). */
        fun pulled(): Set<String> = call("GET", "/v1/pull?since=0&limit=500").getJSONArray("rows").let { a ->
            List(a.length()) { a.getJSONObject(it) }.map { (if (it.getBoolean("deleted")) "-" else "") + it["tbl"] + "/" + it["key"] }.toSet() }
    }

    /**
     * Returns this app's device id, which the tests compare with the ids the server lists. The
     * owner is passed as "Boss", and the first test expects it back as "boss".
     */
    private fun joinApp(): String = runBlocking { Sync.joinWithToken("enrol-secret", "Boss", "phone") }
    /**
     * The code is requested by the app's Sync, and each test here calls this only after joinApp.
     */
    private fun peerByCode() = Peer(JSONObject().put("code", runBlocking { Sync.joinCode() }))
    /** Lets cycles already launched take the lock first, then runs one more. */
    private fun settle() { Thread.sleep(200); runBlocking { Sync.syncOnce("test") } }

    /**
     * Polls cond every 100 ms for up to 12 s, wrapping each suspend check in its own runBlocking.
     * The deadline is tested only after a failed check, so a condition that first holds on the
     * last poll still passes. On time-out, check throws IllegalStateException naming what.
     */
    private fun await(what: String, cond: suspend () -> Boolean) {
        val end = System.currentTimeMillis() + 12_000
        while (!runBlocking { cond() }) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(100)
        }
    }

    @Test fun joinWithTokenOrCodeAndLeave() {
        assertThrows(IOException::class.java) { runBlocking { Sync.joinWithToken("wrong", "boss", "phone") } }
        assertFalse(Sync.enrolled)
        val me = joinApp(); settle()
        assertEquals("boss", Sync.owner)
        val peer = peerByCode()                       // second device joins with this device's code
        // Both devices are in one account, so the peer's list holds exactly the app's id and its
        // own.
        assertEquals(setOf(me, peer.id), peer.devices().keys)
        runBlocking { Sync.leave() }
        assertFalse(Sync.enrolled); assertEquals("not joined", Sync.state)
        // After leave, the app's device is gone from the server's list, not only forgotten
        // locally.
        assertEquals(setOf(peer.id), peer.devices().keys)
        assertThrows(IOException::class.java) { runBlocking { Sync.join("ZZZZ9999", "phone") } }
        assertFalse(Sync.enrolled)
        val code = peer.call("POST", "/v1/join-codes", JSONObject()).getString("code")
        // The code arrives lower-cased and padded with spaces; the test expects join to accept it
        // anyway.
        val again = runBlocking { Sync.join(" ${code.lowercase()} ", "phone") }
        assertTrue(Sync.enrolled)
        assertEquals(false, peer.devices()[again]?.getBoolean("privateOk"))   // only the enrol token gives private access
    }

    /**
     * Keys the /v1/devices list by id; with associateBy a repeated id would keep its last entry.
     */
    private fun Peer.devices(): Map<String, JSONObject> = call("GET", "/v1/devices").getJSONArray("devices")
        .let { a -> List(a.length()) { a.getJSONObject(it) }.associateBy { it.getString("id") } }

    /**
     * Covers both directions: a local add reaches the peer, then the peer's rows are applied
     * locally and none of them is sent back.
     */
    @Test fun bookmarkTravelsBothWaysWithoutEcho() {
        joinApp(); val peer = peerByCode(); settle()
        runBlocking { stores.bookmarks.add("home", "https://a.example/", "A") }
        // No sync call here: the change itself schedules the push.
        await("bookmark on the peer") { "bookmarks/home|https://a.example/" in peer.pulled() }
        val later = System.currentTimeMillis()
        // One push carries three rows: a new bookmark b, a bookmark c whose title is a JSON null,
        // and a row for a whose data is null, which the await below expects to delete a locally.
        // Keys take the "profile|url" form that pulled shows for the app's own row. The returned
        // seq marks where the server stood after this push.
        val seq = peer.call("POST", "/v1/push", JSONObject().put("changes", JSONArray()
            .put(JSONObject().put("tbl", "bookmarks").put("key", "home|https://b.example/").put("ts", later)
                .put("data", JSONObject().put("title", "B").put("folder", "").put("sort", 0).put("created", 1)))
            .put(JSONObject().put("tbl", "bookmarks").put("key", "home|https://c.example/").put("ts", later)
                .put("data", JSONObject().put("title", JSONObject.NULL).put("folder", "").put("sort", 0).put("created", 1)))
            .put(JSONObject().put("tbl", "bookmarks").put("key", "home|https://a.example/").put("ts", later).put("data", JSONObject.NULL))))
            .getLong("seq")
        // syncNow does not wait for the cycle, so its effect is polled.
        Sync.syncNow("manual")
        await("remote changes applied") {
            stores.bookmarks.exists("home", "https://b.example/") && !stores.bookmarks.exists("home", "https://a.example/") }
        assertEquals(null, runBlocking { stores.bookmarks.list("home") }.single { it.url == "https://c.example/" }.title)   // a JSON null title
        settle()                                      // a wrongly queued echo would be pushed here
        // Nothing is left queued locally either.
        assertEquals(0, Sync.pending)
        // Pulling since seq gives only rows stored after the peer's push, so any row here would be
        // one of the peer's changes sent back.
        assertEquals(0, peer.call("GET", "/v1/pull?since=$seq&limit=500").getJSONArray("rows").length())
    }

    @Test fun privateProfileRowsReachOnlyPrivateOkDevices() {
        joinApp(); val peer = peerByCode(); settle()
        // The last argument makes the profile private, so its profile row and bookmarks must stay
        // off the peer until it is granted access.
        val secret = runBlocking { stores.profiles.add("secret", "Secret", "#000000", true).id }   // the app's db outlives a test
        runBlocking { stores.bookmarks.add(secret, "https://s.example/", "S"); stores.bookmarks.add("home", "https://h.example/", "H") }
        // The empty queue together with the public row on the peer shows the private rows had
        // their chance to be pushed as well, so their absence below means something.
        await("public rows on the peer") { Sync.pending == 0 && "bookmarks/home|https://h.example/" in peer.pulled() }
        assertTrue(peer.pulled().none { secret in it })
        runBlocking { Sync.setPrivateOk(peer.id, true) }
        assertTrue(runBlocking { Sync.devices() }.single { it.id == peer.id }.privateOk)
        // There is no sync call between the grant and this pull from 0, so the server already held
        // the private rows and only starts handing them over once the peer is privateOk.
        assertTrue(peer.pulled().containsAll(setOf("profiles/$secret", "bookmarks/$secret|https://s.example/")))
    }

    @Test fun devicesListedRenamedAndRemoved() {
        val me = joinApp(); val peer = peerByCode()
        val list = runBlocking { Sync.devices() }
        assertEquals(setOf(me), list.filter { it.self }.map { it.id }.toSet())
        // Sorting by !self puts this device first, so the expected list reads: self with private
        // access, the code-joined peer without.
        assertEquals(listOf(true, false), list.sortedBy { !it.self }.map { it.privateOk })
        runBlocking { Sync.rename("Kitchen phone") }
        assertEquals("Kitchen phone", peer.devices()[me]?.getString("name"))
        runBlocking { Sync.removeDevice(peer.id) }
        // The removed peer no longer appears in the list this app gets.
        assertEquals(listOf(me), runBlocking { Sync.devices() }.map { it.id })
        assertThrows(IOException::class.java) { peer.devices() }   // its token is void
    }

    @Test fun tabsOfOneDeviceListedOnTheOther() {
        joinApp(); val peer = peerByCode()
        // activate = false opens the tab without making it the active one; tabsChanged then hands
        // this device's tabs to Sync.
        val tab = TabManager.newTab("home", "https://news.example/", activate = false)
        Sync.tabsChanged()
        await("phone tabs on the peer") {
            peer.call("GET", "/v1/tabs").getJSONArray("devices").toString().contains("news.example") }   // org.json writes "/" as "\\/"
        peer.call("PUT", "/v1/tabs", JSONObject().put("tabs", JSONArray().put(JSONObject()
            .put("profile_id", "home").put("url", "https://pc.example/").put("title", "PC").put("active", true))))
        // single() also proves the app does not list its own tabs among the other devices.
        val other = runBlocking { Sync.otherDevicesTabs() }.single()
        assertEquals(peer.id, other.id)
        assertEquals(listOf(Sync.RemoteTab("home", "https://pc.example/", "PC", true)), other.tabs)
        // TabManager outlives the test, so the extra tab is closed.
        TabManager.close(tab.id)
    }

    /** Sync.pollState is what Sync.loop runs every 30 s; called here directly to skip the wait. */
    private fun pollState() = runBlocking {
        // On the JVM a suspend function takes a trailing Continuation, so the private pollState is
        // looked up with that parameter and invoked inside suspendCoroutineUninterceptedOrReturn.
        // If it suspends, it returns COROUTINE_SUSPENDED and later resumes c, and with it
        // runBlocking; otherwise its result is returned at once.
        suspendCoroutineUninterceptedOrReturn<Any?> { c -> Sync.javaClass.getDeclaredMethod("pollState", Continuation::class.java)
            .apply { isAccessible = true }.invoke(Sync, c) }
    }

    @Test fun streamChangeOnOneDeviceSwitchesTheOtherWhenFollowing() {
        // Starts with streaming off, whatever an earlier test left.
        StreamGuard.set(false, "test")
        // Enrolling with the enrol token and the same owner puts this peer in the app's account
        // without a join code.
        joinApp(); val peer = Peer(JSONObject().put("enrollToken", "enrol-secret").put("owner", "boss"))
        runBlocking { Sync.setFollowStream(false) }
        peer.call("PUT", "/v1/state", JSONObject().put("stream", true))
        // With following off, the account's stream = true is polled but the local guard stays off.
        pollState()
        assertFalse(StreamGuard.active)
        runBlocking { Sync.setFollowStream(true) }
        pollState()
        // Once following, the next poll switches the guard on and records the account's value.
        assertTrue(StreamGuard.active); assertTrue(Sync.remoteStream)
        runBlocking { Sync.pushState(false) }         // this device's manual switch goes to the account
        assertEquals(false, peer.call("GET", "/v1/state").getBoolean("stream"))
        StreamGuard.set(false, "test")
    }

    @Test fun failedCycleLeavesAnErrorState() {
        val me = joinApp(); settle()
        // A second device of the same account, used only to delete this one on the server.
        val admin = Peer(JSONObject().put("enrollToken", "enrol-secret").put("owner", "boss"))
        admin.call("DELETE", "/v1/devices/$me")       // this device is revoked elsewhere
        Sync.syncNow("manual")
        // The state text starts with the HTTP status, so a revoked token reads "error: 401"
        // followed by more text.
        await("revoked error") { Sync.state.startsWith("error: 401") }
        val revoked = Sync.state
        server.stop()                                 // server down
        Sync.syncNow("manual")
        // Requiring a state different from the revoked text shows this cycle rewrote it, rather
        // than the old error lingering.
        await("down error") { Sync.state.startsWith("error") && Sync.state != revoked }
        // Neither failure unenrols the app.
        assertTrue(Sync.enrolled)
    }
}
