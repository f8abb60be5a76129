package co.welriro.browser

import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import co.welriro.browser.browser.TabManager
import co.welriro.browser.browser.idleUntil
import co.welriro.browser.data.TabRow
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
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
        // A cold start: profile mia (the default) has a saved tab, and the link's activity comes
        // up right after App.onCreate has started loading them.
        val saved = "https://saved.example/read"
        runBlocking {
            App.stores.profiles.add("mia", "Mia", "#4A6FA5", false)
            App.stores.settings.set("profile.default", "mia")
            App.stores.db.tabs().clear("main")
            App.stores.db.tabs().insertAll(listOf(TabRow("saved", "mia", saved, null, 0, active = 1)))
        }
        TabManager.scope.coroutineContext.job.cancelChildren()
        TabManager.tabs.clear(); TabManager.activeId = null; TabManager.defaultProfile = "boss"
        TabManager.init(App.instance, App.stores)
        val url = "https://example.org/shared?from=mail"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(App.instance, MainActivity::class.java)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use { c ->
            idleUntil { TabManager.tabs.size == 2 }
            assertEquals(listOf("mia" to saved, "mia" to url), TabManager.tabs.map { it.profileId to it.url })
            val tab = TabManager.active!!
            assertEquals(url, tab.url)
            assertEquals(url, shadowOf(tab.peekView()).lastLoadedUrl)
            // With the app running, a link opens in the default profile too.
            val warm = "https://example.com/next"
            c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(warm)))
            idleUntil { TabManager.active?.url == warm }
            assertEquals("mia", TabManager.active!!.profileId)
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
