package co.welriro.browser.browser

import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import co.welriro.browser.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings

@RunWith(RobolectricTestRunner::class)
class PageServicesTest {
    private val tab = WebTab("page", "home", NEW_TAB, TabManager)
    private val wv by lazy { tab.webView(App.instance) }

    /** The page navigates to [url]; true when the tab does not load it itself. */
    private fun open(url: String) = shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun desktopModeSwapsTheUserAgentAndBack() {
        val mobile = "Mozilla/5.0 (Linux; Android 15; Pixel 9 Build/AP4A; wv) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Mobile Safari/537.36"
        ShadowWebSettings.setDefaultUserAgent(mobile)
        tab.setDesktop(true, App.instance)
        val ua = wv.settings.userAgentString
        assertTrue(ua, "X11; Linux x86_64)" in ua && "Android" !in ua && "Mobile" !in ua)
        tab.setDesktop(false, App.instance)
        assertEquals(mobile, wv.settings.userAgentString)
        assertFalse(tab.desktopMode)
    }

    @Test
    fun appLinksGoToTheSystemAndWebLinksStay() {
        assertFalse(open("https://example.org/a"))
        assertTrue(open("mailto:someone@example.org"))
        val sent = shadowOf(App.instance).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action); assertEquals("mailto:someone@example.org", sent.dataString)
        // No app takes this intent, so its web fallback loads in the tab.
        assertTrue(open("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fget;end"))
        assertEquals("https://example.org/get", shadowOf(wv).lastLoadedUrl)
    }

    @Test
    fun pagePermissionsOnlyForTrustedHostsAndTheirSubdomains() {
        fun ask(host: String): Boolean? {
            var answer: Boolean? = null
            shadowOf(wv).webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse("https://$host/")
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { answer = true }
                override fun deny() { answer = false }
            })
            return answer
        }
        assertEquals(true, ask("site-a.example")); assertEquals(true, ask("meet.site-d.example"))
        assertEquals(false, ask("evilsite-a.example")); assertEquals(false, ask("site-a.example.evil.test"))
    }
}
