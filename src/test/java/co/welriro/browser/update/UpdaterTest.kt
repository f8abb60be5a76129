/*
 * Serves the files in stubs/feed from a JDK HttpServer on a free local port and runs Updater.check
 * against them. Requests for feed.json are answered from the mutable feed string rather than the
 * file, so each check can patch the release JSON first; any other path is read from the folder, or
 * answered with 404 if no such file exists. check sets the update.url secret, patches a fresh copy
 * of the release, runs one check to its end and returns Updater.state. The tests compare that
 * state along with ready, progress, lastError and the intents that install starts.
 */
package co.welriro.browser.update

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import co.welriro.browser.core.Secrets
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The self-updater against the release feed in stubs/feed, served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = File("stubs/feed")
    private val release = JSONObject(File(dir, "feed.json").readText())
    private var feed = release.toString()
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val name = ex.requestURI.path.removePrefix("/")
            val body = if (name == "feed.json") feed.toByteArray() else File(dir, name).takeIf { it.isFile }?.readBytes()
            // A length of -1 tells HttpServer that no body follows, as with the 404.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After fun stop() = server.stop(0)

    private fun check(url: String?, change: JSONObject.() -> Unit = {}): String {
        Secrets.set("update.url", url)
        // A copy of release is patched each time, so one check's changes never carry over to the
        // next.
        feed = JSONObject(release.toString()).apply(change).toString()
        runBlocking { Updater.check("test") }
        return Updater.state
    }

    @Test fun newerBuildIsVerifiedThenInstalled_corruptOneRemoved() {
        val apk = File(app.cacheDir, "updates/" + release.getString("file"))
        assertEquals("download corrupt", check("$base/feed.json") { put("sha256", "0".repeat(64)) })
        // A download that fails verification is not left in the updates folder.
        assertFalse(apk.exists())

        assertEquals("update 0.1.9 ready", check("$base/feed.json"))
        assertEquals(apk, Updater.ready)
        assertArrayEquals(File(dir, apk.name).readBytes(), apk.readBytes())
        assertEquals(100, Updater.progress)

        val shadow = shadowOf(app)
        // Without permission to request package installs, install first sends the user to the
        // unknown-sources setting.
        Updater.install(app)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadow.nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Updater.install(app)
        val intent = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK is offered through the app's own files provider, with read permission granted by
        // flag.
        assertEquals(Uri.parse("content://${app.packageName}.files/updates/${apk.name}"), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A newer release that fails to download leaves nothing to install: the older file is gone.
        assertEquals("check failed", check("$base/feed.json") { put("versionCode", 10).put("file", "welriro-0.1.10.apk") })
        assertNull(Updater.ready)
    }

    @Test fun noFeedOlderBuildAndHttpError() {
        // With no update URL, nothing is fetched.
        assertEquals("dev build (no feed)", check(null))
        assertEquals("up to date (0.1.8)", check("$base/feed.json") { put("versionCode", 8) })
        assertEquals("check failed", check("$base/missing.json"))
        // lastError keeps the status and the URL of the failed request.
        assertEquals("HTTP 404 for $base/missing.json", Updater.lastError)
    }
}
