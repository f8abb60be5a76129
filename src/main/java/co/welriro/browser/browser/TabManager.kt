package co.welriro.browser.browser

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import co.welriro.browser.core.Log
import co.welriro.browser.data.ProfileRow
import co.welriro.browser.data.Stores
import co.welriro.browser.data.TabRow
import co.welriro.browser.profiles.StreamGuard
import co.welriro.browser.sso.DeviceSignIn
import co.welriro.browser.sync.Sync

import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val NEW_TAB = "welriro://newtab"

/**
 * The live tab session. Owns every [WebTab], persists them to the `tabs`
 * table so they survive process death, and creates [WebView]s on demand.
 *
 * When the WebView supports multiple profiles, each tab's WebView is bound
 * to its profile via ProfileStore right after creation, before anything
 * loads, so cookies and storage are kept apart per profile.
 */
object TabManager {

    private lateinit var app: Application
    lateinit var stores: Stores

    val tabs = mutableStateListOf<WebTab>()
    var activeId: String? by mutableStateOf(null)
    /**
     * This is null whenever activeId names no tab in the list.
     */
    val active: WebTab? get() = tabs.firstOrNull { it.id == activeId }

    /** Fullscreen <video> (and similar) custom view currently requested by the page. */
    var customView: View? by mutableStateOf(null)
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /** File picker installed by the UI; null means page file choosers are declined. */
    var fileChooser: ((ValueCallback<Array<Uri>?>, WebChromeClient.FileChooserParams) -> Boolean)? = null

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var profiles: List<ProfileRow> = emptyList()
    var defaultProfile: String = "boss"

    /** The start-up load of the profiles and the saved session; a link's tab waits for it. */
    var loaded = CompletableDeferred<Unit>()
        private set

    /** Whether this WebView honors setProfile at all — feature-gated. */
    var multiProfile: Boolean = false
        private set

    fun init(application: Application, s: Stores) {
        app = application
        stores = s
        // Any exception from the feature check counts as unsupported.
        multiProfile = runCatching { WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE) }.getOrDefault(false)
        val wv = runCatching { WebViewCompat.getCurrentWebViewPackage(app)?.let { "${it.packageName} ${it.versionName}" } }.getOrDefault("?")
        Log.info("tabs", "webview multi-profile supported=$multiProfile package=$wv")
        if (!multiProfile) Log.warn("tabs", "this WebView cannot isolate profiles; all profiles share one cookie jar until the system WebView is updated")

        loaded = CompletableDeferred()
        scope.launch {
            profiles = stores.profiles.list()
            defaultProfile = stores.settings.get("profile.default")
                ?: profiles.firstOrNull()?.id ?: "boss"
            restore()
            loaded.complete(Unit)
            sleepLoop()
        }
    }

    /** Rebuild the tab session from Room. */
    private suspend fun restore() {
        // If any tab already exists, for example one opened by onProfilesChanged, saved rows are
        // skipped so no tab is loaded twice.
        if (tabs.isNotEmpty()) return
        val saved = stores.db.tabs().load("main")
        for (row in saved) {
            val t = WebTab(row.id, row.profileId, row.url, this)
            t.title = row.title
            t.pinned = (row.pinned == 1)
            tabs.add(t)
            if (row.active == 1) activeId = t.id
        }
        // With no profiles, no tab is opened here. onProfilesChanged opens the first one once
        // setup supplies a profile.
        if (profiles.isEmpty()) { Log.info("tabs", "no profiles yet (first run); waiting for setup"); return }
        // The stored default may name a profile that no longer exists.
        if (defaultProfile !in profiles.map { it.id }) defaultProfile = profiles.first().id
        if (tabs.isEmpty()) newTab(defaultProfile)
        if (activeId == null) activeId = tabs.first().id
        // A restored private tab must be hidden before the first frame.
        applyGuard()
        Log.info("tabs", "restored ${saved.size} tabs, active=${activeId?.take(8)}")
    }

    /** Every five minutes, put to sleep the background tabs that have been
     *  idle for fifteen minutes. */
    private suspend fun sleepLoop() {
        // The first sweep happens five minutes after startup, not right away.
        delay(5 * 60_000)
        while (true) {
            val cutoff = System.currentTimeMillis() - 15 * 60_000
            // The active tab is never put to sleep, and only tabs that still hold a WebView are
            // candidates.
            tabs.filter { it.id != activeId && it.hasView() && it.lastActive < cutoff }
                .forEach { it.sleep() }
            delay(5 * 60_000)
        }
    }

    fun newTab(profileId: String, url: String = NEW_TAB, activate: Boolean = true, ctx: Context? = null): WebTab {
        val t = WebTab(UUID.randomUUID().toString(), profileId, url, this)
        val idx = tabs.indexOfFirst { it.id == activeId }
        // The new tab goes right after the active one, or at the end when nothing is active.
        if (idx >= 0) tabs.add(idx + 1, t) else tabs.add(t)
        if (activate) activate(t.id)
        // Load eagerly only with a Context, and never for the new-tab page.
        if (ctx != null && url != NEW_TAB) t.webView(ctx)
        Log.info("tabs", "new ${t.id.take(8)} profile=$profileId url=${url.take(80)}")
        scheduleSave(); return t
    }

    fun activate(id: String) {
        // An unknown id is ignored and leaves the active tab as it was.
        val t = tabs.firstOrNull { it.id == id } ?: return
        activeId = id
        // A fresh bring-to-front makes this tab just now used.
        t.lastActive = System.currentTimeMillis()
        scheduleSave()
    }

    fun close(id: String) {
        val i = tabs.indexOfFirst { it.id == id }
        if (i < 0) return
        val t = tabs.removeAt(i)
        t.destroy()
        if (activeId == id) {
            // After removeAt, the tab that slid into slot i becomes active, or the new last tab if
            // the closed one was last. With three tabs, closing index 2 leaves size 2, so
            // coerceAtMost(1) picks index 1. With none left, getOrNull(-1) gives null.
            activeId = tabs.getOrNull(i.coerceAtMost(tabs.size - 1))?.id
            // never zero tabs; a removed profile's tab is replaced in the default profile
            if (activeId == null) newTab(if (profiles.any { it.id == t.profileId }) t.profileId else defaultProfile)
        }
        Log.info("tabs", "closed ${id.take(8)} (${tabs.size} left)")
        scheduleSave()
    }

    fun closeAll(profileId: String? = null) {
        tabs.filter { profileId == null || it.profileId == profileId }
            .forEach { tabs.remove(it); it.destroy() }
        // If the active tab was among those closed, the first remaining tab takes over.
        if (tabs.isEmpty()) newTab(defaultProfile) else if (active == null) activeId = tabs.first().id
        scheduleSave()
    }

    /** Tabs the UI is allowed to show. The guard hides private tabs rather
     *  than destroying them: they come back when the stream ends. */
    fun visibleTabs(): List<WebTab> =
        if (StreamGuard.active) tabs.filter { !isGuarded(it.profileId) } else tabs.toList()

    fun isGuarded(profileId: String): Boolean =
        profiles.firstOrNull { it.id == profileId }?.isPrivate == true

    /** While the stream guard is on, moves away from a private active tab. */
    fun applyGuard() {
        if (!StreamGuard.active) return
        val a = active ?: return
        if (isGuarded(a.profileId)) {
            val safe = tabs.firstOrNull { !isGuarded(it.profileId) }
            if (safe == null) {
                // Every open tab is private. Open a calm one and look at it.
                val calm = profiles.firstOrNull { !it.isPrivate }?.id ?: defaultProfile
                newTab(calm)
            } else {
                activate(safe.id)
            }
            Log.info("guard", "active tab was private; switched away while streaming")
        }
    }

    // --- Session persistence — a snapshot, not a mirror. One debounced save.

    private var saveJob: Job? = null

    fun scheduleSave() {
        // Each call cancels the pending save, so a burst of changes writes once, 800 ms after the
        // last one.
        saveJob?.cancel()
        saveJob = scope.launch { delay(800); saveSession() }
    }

    suspend fun saveSession() {
        // The list index is stored as the tab's order, and at most one row carries active = 1.
        val rows = tabs.mapIndexed { i, t ->
            TabRow(t.id, t.profileId, t.url, t.title, i, if (t.pinned) 1 else 0,
                if (t.id == activeId) 1 else 0)
        }
        try {
            // The table is wiped and rewritten, so rows of closed tabs disappear with no per-row
            // delete.
            stores.db.tabs().clear("main")
            stores.db.tabs().insertAll(rows)
            // Announce the change only after the write has landed.
            Sync.tabsChanged()
        } catch (e: Exception) {
            Log.error("tabs", "save session", e)
        }
    }

    /** First-run / setup path: profiles can be empty until onboarding. */
    fun onProfilesChanged(list: List<ProfileRow>) {
        profiles = list
        if (list.isEmpty()) return
        if (defaultProfile !in list.map { it.id }) {
            defaultProfile = list.first().id
            // The replacement default is persisted so the next start reads the same profile.
            scope.launch { stores.settings.set("profile.default", defaultProfile) }
        }
        // A profile that vanished kills every tab that belonged to it.
        val orphaned = tabs.filter { t -> list.none { it.id == t.profileId } }
        // Each close schedules its own save, and the debounce folds them into one write.
        orphaned.forEach { close(it.id) }
        if (tabs.isEmpty()) { newTab(defaultProfile); Log.info("tabs", "first tab opened in $defaultProfile") }
    }

    // --- WebView construction ---------------------------------------------

    /** Build and configure the WebView for [tab]. Called once per tab. */
    fun createWebView(ctx: Context, tab: WebTab): WebView {
        val wv = WebView(ctx)
        // Bind the profile before anything loads.
        if (multiProfile) {
            runCatching {
                // The profile is created first so that setProfile can name it. A failure is only
                // logged, and the WebView is still built.
                ProfileStore.getInstance().getOrCreateProfile(tab.profileId)
                WebViewCompat.setProfile(wv, tab.profileId)
            }.onFailure { Log.error("tabs", "setProfile ${tab.profileId} failed", it) }
        }
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            // onCreateWindow is called only when multiple windows are supported.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            // An https page may not load http subresources.
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = true
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        }
        wv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        wv.webViewClient = Client(tab)
        wv.webChromeClient = Chrome(tab)
        wv.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            download(ctx, tab, url, userAgent, contentDisposition, mimeType)
        }
        Log.info("tabs", "webview created for ${tab.id.take(8)} profile=${tab.profileId}")
        return wv
    }

    /** Hand a download to Android's download manager, carrying the session
     *  cookie for THIS profile. blob:/data: downloads are not handled —
     *  logged so it is a known gap. */
    private fun download(ctx: Context, tab: WebTab, url: String, ua: String, cd: String?, mime: String?) {
        // These schemes have no address DownloadManager can fetch, so they are dropped before a
        // request is built.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            Log.warn("downloads", "unsupported ${url.take(30)}")
            return
        }
        try {
            val fileName = URLUtil.guessFileName(url, cd, mime)
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mime)
                addRequestHeader("User-Agent", ua)
                // Use the tab profile's cookie jar when profiles are isolated,
                // the shared one otherwise or if the profile lookup fails.
                val cookie = try {
                    // With profiles isolated, an unknown profile yields no Cookie header rather
                    // than the shared jar's cookies.
                    if (multiProfile) ProfileStore.getInstance().getProfile(tab.profileId)
                        ?.cookieManager?.getCookie(url)
                    else CookieManager.getInstance().getCookie(url)
                } catch (_: Throwable) { CookieManager.getInstance().getCookie(url) }
                if (!cookie.isNullOrEmpty()) addRequestHeader("Cookie", cookie)
                setTitle(fileName)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The guessed file name serves both as the notification title and as the file name
                // in the public Downloads folder.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(req)
            Log.info("downloads", "started $fileName from ${url.take(100)} profile=${tab.profileId}")
        } catch (e: Exception) {
            Log.error("downloads", "enqueue failed", e)
        }
    }

    // --- Clients ------------------------------------------------------------

    private class Chrome(val tab: WebTab) : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // The tab counts as loading until progress reaches exactly 100.
            tab.progress = newProgress; tab.loading = newProgress < 100
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            tab.title = title
            // Store the page title on this profile's history entry.
            if (!title.isNullOrBlank()) scope.launch {
                stores.history.updateTitle(tab.profileId, tab.url, title)
            }
        }

        override fun onReceivedIcon(view: WebView, icon: Bitmap?) { tab.favicon = icon }

        // window.open / target=_blank become a new tab, never a dead tap.
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // The popup opens in the opener's profile, so it shares the same cookies. No Context
            // is passed, so the WebView is built on the next line.
            val child = newTab(tab.profileId, "about:blank", activate = true)
            val wv = child.webView(view.context)
            (resultMsg.obj as WebView.WebViewTransport).webView = wv
            resultMsg.sendToTarget()
            Log.info("tabs", "popup opened as tab ${child.id.take(8)}")
            return true
        }

        override fun onCloseWindow(window: WebView) {
            TabManager.close(tab.id)
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            customView = view; customViewCallback = callback
            Log.info("tabs", "fullscreen on")
        }

        override fun onHideCustomView() {
            customView = null
            // The callback is cleared after use so that a second hide does not invoke it again.
            customViewCallback?.onCustomViewHidden(); customViewCallback = null
            Log.info("tabs", "fullscreen off")
        }

        override fun onShowFileChooser(
            webView: WebView, filePathCallback: ValueCallback<Array<Uri>?>,
            fileChooserParams: FileChooserParams
        ): Boolean = fileChooser?.invoke(filePathCallback, fileChooserParams) ?: false

        /** Page permissions (camera, microphone, ...) are granted in full to
         *  the trusted hosts and their subdomains, and denied to all others. */
        override fun onPermissionRequest(request: PermissionRequest) {
            // An origin without a host becomes an empty string, which matches none of the listed
            // hosts.
            val host = request.origin.host.orEmpty()
            val ok = listOf("site-a.example", "site-b.example", "site-c.example", "site-d.example")
                .any { host == it || host.endsWith(".$it") }
            Log.info("tabs", "page permission ${request.resources.joinToString()} from $host -> " +
                if (ok) "granted" else "denied")
            if (ok) request.grant(request.resources) else request.deny()
        }
    }

    private class Client(val tab: WebTab) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            // A URL without a scheme is left to the WebView.
            val scheme = url.scheme ?: return false
            // Returning false lets the WebView load http and https itself.
            if (scheme == "http" || scheme == "https") return false
            // Non-http scheme = an app's own protocol. Hand it to the system.
            //  - intent: links carry their own fallback in
            //    S.browser_fallback_url; load it in-page when no app can
            //    take the intent and it is an http(s) address.
            //  - Anything else goes to whatever app claims the scheme.
            return try {
                val intent = if (scheme == "intent") Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME).apply {
                    // A page may not target a specific component, this app's own included.
                    addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null
                }
                else Intent(Intent.ACTION_VIEW, url)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (scheme == "intent") {
                    val fallback = intent.getStringExtra("browser_fallback_url")
                        ?.takeIf { URLUtil.isNetworkUrl(it) }
                    // The fallback is used only when no activity can take the intent. Otherwise
                    // the app is launched even if a fallback exists.
                    if (intent.resolveActivity(view.context.packageManager) == null && fallback != null) {
                        view.loadUrl(fallback); return true
                    }
                }
                view.context.startActivity(intent)
                Log.info("tabs", "handed $scheme: link to the system")
                true
            } catch (e: Exception) {
                // This returns true even on failure so the WebView does not try to load the
                // unknown scheme as a page.
                Log.warn("tabs", "no app for $scheme: ${e.message}"); true
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            tab.url = url; tab.loading = true; tab.progress = 0; tab.favicon = favicon
        }

        override fun onPageFinished(view: WebView, url: String) {
            tab.loading = false; tab.progress = 100
            tab.canGoBack = view.canGoBack(); tab.canGoForward = view.canGoForward()
            // A title already set by onReceivedTitle is kept, and view.title is only used when
            // none arrived.
            if (tab.title == null) tab.title = view.title
            scheduleSave()
            // Let device sign-in look at the loaded page for this tab's profile.
            scope.launch {
                try {
                    val prof = profiles.firstOrNull { it.id == tab.profileId }
                    DeviceSignIn.onPageLoaded(tab.id, prof, view, url)
                } catch (e: Exception) {
                    Log.warn("sso", "page hook: ${e.message}")
                }
            }
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            tab.url = url; tab.canGoBack = view.canGoBack(); tab.canGoForward = view.canGoForward()
            // Reloads do not add history entries.
            if (!isReload) scope.launch {
                stores.history.record(tab.profileId, url, view.title)
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Errors on subresources are not logged, only those on the main document.
            if (request.isForMainFrame)
                Log.warn("tabs", "load error ${error.errorCode} ${error.description} ${request.url}")
        }
    }
}
