/*
 * Runs a single app-wide updater whose Compose-observable fields are written by background checks
 * on an IO scope and read by the UI. start must run first, because check reads app through the
 * lateinit field. The timer loop and checkNow both call check, and an atomic flag stops two checks
 * from overlapping. A successful check leaves ready pointing at the downloaded APK. install passes
 * that file to the package installer through a FileProvider URI, or first sends the user to grant
 * install permission.
 */
package co.welriro.browser.update

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import co.welriro.browser.core.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Self-updater. Shortly after start and then every 30 min, reads the release feed; if its
 * versionCode is newer than the installed build, fetches the APK to cache/updates/, verifies
 * sha256 when the feed gives one, and on request hands it to the system installer.
 */
object Updater {
    /**
     * Assigned only in start; check reads cacheDir from it once a newer release is found.
     */
    private lateinit var app: Application
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, such as the timer loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val source by lazy { UpdateSource() }

    /**
     * Free-text status; each exit path of check sets its own phrase.
     */
    var state by mutableStateOf("idle")
        private set
    var available by mutableStateOf<Release?>(null)
        private set
    var ready by mutableStateOf<File?>(null)
        private set
    var progress by mutableStateOf(0)
        private set
    var lastError by mutableStateOf<String?>(null)
        private set
    /**
     * Publicly writable; check resets it to false after each new download so a fresh banner shows
     * again.
     */
    var dismissedBanner by mutableStateOf(false)

    private val checking = AtomicBoolean(false)

    fun start(application: Application) {
        app = application
        scope.launch {
            delay(4_000)
            // check catches its own exceptions, so the loop survives failures: the first check
            // runs at 4 s, then one every 1,800,000 ms.
            while (true) { check("timer"); delay(30 * 60 * 1000L) }
        }
    }

    fun checkNow() { scope.launch { check("manual") } }

    suspend fun check(reason: String) {
        // A check that overlaps a running one returns at once instead of queueing.
        if (!checking.compareAndSet(false, true)) return
        try {
            if (!source.isConfigured) {
                state = "dev build (no feed)"
                Log.info("updater", "skip check: not configured")
                return
            }
            state = "checking"
            // getString and getInt throw when a key is missing, which ends in "check failed";
            // optLong and optString default to 0 and "", and an empty sha256 skips verification.
            val json = JSONObject(source.feed())
            val rel = Release(
                json.getString("versionName"),
                json.getInt("versionCode"),
                json.getString("file"),
                json.optLong("size"),
                json.optString("sha256"),
            )
            Log.info("updater", "feed ok ($reason): latest=${rel.versionName} (${rel.versionCode}) installed=0.1.8 (8)")
            // The installed versionCode is fixed at 8: a feed code of 7 or 8 is up to date, and 9
            // proceeds.
            if (rel.versionCode <= 8) {
                state = "up to date (0.1.8)"
                available = null
                return
            }
            available = rel
            val dir = File(app.cacheDir, "updates")
            val target = File(dir, rel.file)
            // A name like "../x.apk" resolves outside dir and is rejected; the trailing separator
            // also rejects a sibling such as "updates2".
            if (!target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                throw IllegalArgumentException("invalid file name in feed: ${rel.file}")
            }

            // already downloaded + verified for this release?
            val existing = ready
            // ready lives only in memory, so after a process restart the APK is downloaded again.
            if (existing != null && existing.name == rel.file && existing.exists()) {
                state = "update ${rel.versionName} ready"
                return
            }
            // fresh download, clean old apks; a ready one among them is gone
            dir.listFiles()?.forEach { it.delete() }
            ready = null
            state = "downloading ${rel.versionName}"
            val sha = source.download(rel.file, target) { p -> progress = p }
            // The comparison ignores case, so upper- and lower-case hex digests both match.
            if (rel.sha256.isNotEmpty() && !sha.equals(rel.sha256, ignoreCase = true)) {
                target.delete()
                lastError = "checksum mismatch"
                state = "download corrupt"
                Log.warn("updater", "sha256 mismatch for ${rel.file}: got $sha")
                return
            }
            ready = target
            dismissedBanner = false
            state = "update ${rel.versionName} ready"
            lastError = null
            Log.info("updater", "update ${rel.versionName} ready at ${target.name} (${target.length() / 1024} KB)")
        } catch (e: Exception) {
            lastError = e.message
            state = "check failed"
            Log.error("updater", "check failed", e)
        } finally {
            checking.set(false)
        }
    }

    /** Trigger the system installer with the ready APK. */
    fun install(ctx: Context) {
        // Does nothing until a check has set ready.
        val apk = ready ?: return
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            // first time: open the unknown-sources settings for this app, then the user taps again
            Log.info("updater", "install: asking for the unknown-sources permission")
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return
        }
        // Requires a provider registered under the authority packageName + ".files" that exposes
        // the updates cache directory.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        Log.info("updater", "install: launching package installer for ${apk.name}")
        ctx.startActivity(intent)
    }

    data class Release(val versionName: String, val versionCode: Int, val file: String, val size: Long, val sha256: String)
}
