package co.welriro.browser

import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import co.welriro.browser.browser.TabManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun aWebLinkFromAnotherAppOpensATab() {
        val url = "https://example.org/shared?from=mail"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(App.instance, MainActivity::class.java)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use {
            val tab = TabManager.active!!
            assertEquals(url, tab.url)
            assertEquals(url, shadowOf(tab.peekView()).lastLoadedUrl)
        }
    }

    @Test
    fun aPageFileChooserGoesThroughTheActivity() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val wv = TabManager.newTab(TabManager.defaultProfile).webView(c.get())
            var got: Array<Uri>? = arrayOf()
            val params = object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf("image/*")
                override fun isCaptureEnabled() = false
                override fun getTitle(): CharSequence? = null
                override fun getFilenameHint(): String? = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            }
            val chrome = shadowOf(wv).webChromeClient
            assertTrue(chrome.onShowFileChooser(wv, { got = it }, params))
            val asked = shadowOf(c.get()).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
            // A second chooser answers the first one's page with null (nothing picked).
            assertTrue(chrome.onShowFileChooser(wv, { }, params))
            assertNull(got)
        }
    }
}
