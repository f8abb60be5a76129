package co.welriro.browser

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.core.content.ContextCompat
import co.welriro.browser.browser.TabManager
import co.welriro.browser.core.Log
import co.welriro.browser.remote.RemoteHost
import co.welriro.browser.remote.RemoteService
import co.welriro.browser.remote.RemoteStore
import co.welriro.browser.ui.Root
import co.welriro.browser.ui.WelriroTheme
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Single-activity app with a Compose surface.
 */
class MainActivity : ComponentActivity() {
    /** WebView file-upload (<input type=file>) round trip */
    private var pendingFiles: ValueCallback<Array<Uri>?>? = null
    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val pickFiles = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val cb = pendingFiles
        // Cleared before delivering so each WebView callback receives exactly one value.
        pendingFiles = null
        // Null on cancel, which the callback receives as a cancelled upload.
        val uris = WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data)
        cb?.onReceiveValue(uris)
        Log.info("tabs", "file chooser returned ${uris?.size ?: 0} file(s)")
    }

    /** consent dialog for screen share */
    internal var projectionFor: RemoteHost.Pending? = null
    private val projection = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val p = projectionFor ?: return@registerForActivityResult
        projectionFor = null
        Log.info("remote", "screen-share consent: " +
            (if (r.resultCode == Activity.RESULT_OK) "granted" else "refused"))
        // Intent data is only forwarded on consent; a refusal passes null.
        RemoteHost.onProjectionResult(
            p, r.resultCode,
            if (r.resultCode == Activity.RESULT_OK) r.data else null
        )
    }

    /** POST_NOTIFICATIONS — needed on 33+ */
    private val notifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> Log.info("remote", "notification permission ${if (granted) "granted" else "denied"}") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TabManager.fileChooser = { cb, params ->
            pendingFiles?.onReceiveValue(null)
            pendingFiles = cb
            try {
                pickFiles.launch(params.createIntent())
                true
            } catch (e: Exception) {
                Log.warn("tabs", "file chooser: ${e.message}")
                // The launch failed, so no result will arrive; false reports the chooser as not
                // shown.
                pendingFiles = null
                false
            }
        }
        setContent {
            WelriroTheme { Root(this, ::askNotifications) }
            // host asked for a session → run Android's consent dialog
            val req = RemoteHost.projectionRequest
            // Re-runs only when the request changes, and the projectionFor check stops a second
            // dialog while one is open.
            LaunchedEffect(req) {
                if (req != null && projectionFor == null) launchProjection(req)
            }
        }
        // a web link opened the app → open a tab on it
        handleIntent(intent)
        // restart the remote host service if hosting is enabled
        if (RemoteStore.hostEnabled) RemoteService.start(this)
        Log.info("app", "activity created")
    }

    /** runs the consent dialog for a host session */
    internal fun launchProjection(p: RemoteHost.Pending) {
        // Set before launching so the result callback can find it.
        projectionFor = p
        try {
            val mgr = getSystemService(MediaProjectionManager::class.java)
            projection.launch(mgr.createScreenCaptureIntent())
            Log.info("remote", "asking Android for screen-share consent for ${p.name}")
        } catch (e: Exception) {
            projectionFor = null
            Log.error("remote", "screen capture intent", e)
            // Failure still answers the request.
            RemoteHost.decline(p, "screen share unavailable")
        }
    }

    internal fun askNotifications() {
        // Below API 33 notifications need no runtime permission, so nothing is asked.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(i: Intent?) {
        // The connect notification only brings the app forward; no tab is opened.
        if (i?.getStringExtra("remote") == "connect") {
            Log.info("remote", "opened from the connect notification")
            return
        }
        val data = i?.dataString ?: return
        if (i.action != Intent.ACTION_VIEW) return
        // Only ACTION_VIEW with http or https data opens a tab; other schemes are ignored.
        if (!data.startsWith("http://") && !data.startsWith("https://")) return
        Log.info("app", "open link from another app: ${data.take(100)}")
        // On a cold start the tab waits until the profiles are loaded and the session restored.
        TabManager.scope.launch {
            TabManager.loaded.await()
            TabManager.newTab(TabManager.defaultProfile, data, activate = true, ctx = this@MainActivity)
        }
    }

    override fun onStop() {
        super.onStop()
        // save synchronously so the session persists even if the process dies afterwards
        runBlocking {
            try {
                TabManager.saveSession()
                Log.info("app", "activity stopped, session saved (${TabManager.tabs.size} tabs)")
            } catch (e: Exception) { Log.error("app", "activity stopped, session not saved", e) }
        }
    }
}
