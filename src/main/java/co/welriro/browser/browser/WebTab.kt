/*
 * Holds one tab's observable state as Compose state and lazily owns at most one WebView, which it
 * creates through the manager. Navigation calls act only while a view exists, but load and
 * setDesktop create a view when there is none. sleep and destroy both detach the view from its
 * parent and destroy it while keeping url, so the next webView(ctx) call builds a fresh view that
 * reloads that url.
 */
package co.welriro.browser.browser

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import co.welriro.browser.core.Log

/** A single tab bound to a profile and its own web view. */
class WebTab(
    val id: String,
    profileId: String,
    initialUrl: String,
    val manager: TabManager,
) {
    var profileId by mutableStateOf(profileId)
    var url by mutableStateOf(initialUrl)
    var title by mutableStateOf<String?>(null)
    var progress by mutableIntStateOf(100)
    var loading by mutableStateOf(false)
    var canGoBack by mutableStateOf(false)
    var canGoForward by mutableStateOf(false)
    var favicon by mutableStateOf<Bitmap?>(null)
    var desktopMode by mutableStateOf(false)
    /**
     * pinned and lastActive are plain fields, not Compose state, so changing them does not trigger
     * recomposition.
     */
    var pinned = false
    var lastActive = System.currentTimeMillis()

    private var webView: WebView? = null

    /**
     * An empty url and the NEW_TAB marker both count as a new tab, so a freshly created view loads
     * nothing.
     */
    val isNewTab: Boolean get() = url.isEmpty() || url == NEW_TAB

    /** True while a web view exists; false while sleeping. */
    fun hasView(): Boolean = webView != null

    fun peekView(): WebView? = webView

    /** Get or create the web view; a fresh view loads the url unless this is a new tab. */
    fun webView(ctx: Context): WebView {
        // The existing view is reused; a new one is built only on the first call or after sleep or
        // destroy.
        webView?.let { return it }
        val wv = manager.createWebView(ctx, this)
        webView = wv
        if (!isNewTab) wv.loadUrl(url)
        return wv
    }

    fun load(u: String, ctx: Context) {
        url = u
        // A new-tab url is stored and the title cleared, but no view is created and an open view
        // keeps its current page.
        if (u == NEW_TAB) {
            title = null
            return
        }
        webView(ctx).loadUrl(u)
    }

    fun goBack() {
        // Back, forward, reload and stop do nothing while no view exists.
        webView?.let { if (it.canGoBack()) it.goBack() }
    }

    fun goForward() {
        webView?.let { if (it.canGoForward()) it.goForward() }
    }

    fun reload() {
        webView?.reload()
    }

    fun stop() {
        webView?.stopLoading()
    }

    /** Detach and destroy the web view, keeping the url. */
    fun sleep() {
        val wv = webView ?: return
        (wv.parent as? ViewGroup)?.removeView(wv)
        wv.stopLoading()
        wv.destroy()
        webView = null
        Log.info("tabs", "slept ${id.take(8)} ${url.take(80)}")
    }

    fun destroy() {
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.stopLoading()
            it.destroy()
        }
        webView = null
    }

    fun setDesktop(on: Boolean, ctx: Context) {
        desktopMode = on
        // On a tab without a view this creates one, which starts loading url before the reload
        // below.
        val wv = webView(ctx)
        val ua = WebSettings.getDefaultUserAgent(ctx)
        wv.settings.userAgentString = if (on) {
            // For example, "(Linux; Android 14; Pixel) ... Mobile Safari" becomes "(Linux; X11;
            // Linux x86_64) ...  Safari".
            ua.replace("Mobile", "").replace(Regex("Android [^;]*;\\s*[^)]*\\)"), "X11; Linux x86_64)")
        } else ua
        wv.settings.useWideViewPort = true
        wv.settings.loadWithOverviewMode = true
        wv.reload()
        Log.info("tabs", "desktop mode=$on for ${id.take(8)}")
    }
}
