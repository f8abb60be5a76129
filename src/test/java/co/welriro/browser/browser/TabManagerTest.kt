package co.welriro.browser.browser

import android.os.Handler
import android.os.Looper
import android.os.Message
import co.welriro.browser.App
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper until [done] holds; Room answers from its own threads. */
internal fun idleUntil(done: () -> Boolean) {
    repeat(250) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) }
    fail("main looper never reached the expected state")
}

@RunWith(RobolectricTestRunner::class)
class TabManagerTest {
    /** Two profiles, home (the default) and work, no saved tabs; then the session starts. */
    @Before
    fun twoProfiles() = runBlocking {
        val s = App.stores
        s.db.tabs().clear("main")
        s.profiles.list().forEach { s.db.profiles().delete(it.id) }
        s.profiles.add("home", "Home", "#4A6FA5", false)
        s.profiles.add("work", "Work", "#A54A4A", false)
        s.settings.set("profile.default", "home")
        restart()
    }

    /** Drops the live session and loads it again from Room, as App.onCreate does in a new process. */
    private fun restart() {
        TabManager.scope.coroutineContext.job.cancelChildren()
        TabManager.tabs.clear(); TabManager.activeId = null
        TabManager.init(App.instance, App.stores)
        idleUntil { TabManager.tabs.isNotEmpty() }
    }

    @Test
    fun tabsPerProfileSwitchCloseAndRestore() {
        val first = TabManager.active!!
        assertEquals("home", first.profileId); assertTrue(first.isNewTab)
        val work = TabManager.newTab("work", "https://example.org/")
        assertEquals(listOf(first.id, work.id), TabManager.tabs.map { it.id })
        assertSame(work, TabManager.active)
        TabManager.activate(first.id)
        assertSame(first, TabManager.active)
        TabManager.close(first.id)
        assertSame(work, TabManager.active)
        // Closing the last tab leaves a new tab in the same profile.
        TabManager.close(work.id)
        val fresh = TabManager.tabs.single()
        assertEquals("work", fresh.profileId); assertTrue(fresh.isNewTab); assertSame(fresh, TabManager.active)
        val bg = TabManager.newTab("home", "https://example.com/a", activate = false)
        runBlocking { TabManager.saveSession() }
        restart()
        assertEquals(listOf(fresh.id to "work", bg.id to "home"), TabManager.tabs.map { it.id to it.profileId })
        assertEquals("https://example.com/a", TabManager.tabs[1].url)
        assertEquals(fresh.id, TabManager.activeId)
    }

    @Test
    fun idleBackgroundTabsSleepAndPopupsBecomeTabs() {
        val ctx = App.instance
        val opener = TabManager.active!!
        val wv = opener.webView(ctx)
        val idle = TabManager.newTab("work", "https://example.org/", ctx = ctx)
        assertTrue(idle.hasView())
        TabManager.activate(opener.id)
        // Both idle for 16 minutes; only the background one sleeps at the next sweep.
        idle.lastActive -= 16 * 60_000; opener.lastActive -= 16 * 60_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertFalse(idle.hasView()); assertEquals("https://example.org/", idle.url)
        assertTrue(opener.hasView())

        val transport = wv.WebViewTransport()
        val msg = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(shadowOf(wv).webChromeClient.onCreateWindow(wv, false, true, msg))
        val popup = TabManager.active!!
        assertNotEquals(opener.id, popup.id); assertEquals(opener.profileId, popup.profileId)
        assertSame(popup.peekView(), transport.webView)
    }
}
