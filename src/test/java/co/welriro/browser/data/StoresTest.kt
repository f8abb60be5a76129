package co.welriro.browser.data

import co.welriro.browser.App
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val s get() = App.stores

    @Test
    fun profileIdsAreUniqueSlugsAndTheLastProfileStays() = runBlocking<Unit> {
        s.profiles.list().forEach { s.db.profiles().delete(it.id) }
        val a = s.profiles.add("Work Stuff!", "Work", "#111111", false)
        val b = s.profiles.add("work  stuff", "Work 2", "#222222", true)
        val c = s.profiles.add("???", "Odd", "#333333", false)
        assertEquals(listOf("work-stuff", "work-stuff2", "profile"), listOf(a.id, b.id, c.id))
        assertEquals(listOf(1, 2, 3), listOf(a.sort, b.sort, c.sort))
        assertTrue(s.profiles.get(b.id)!!.isPrivate)
        s.profiles.remove(b.id); s.profiles.remove(c.id); s.profiles.remove(a.id)
        assertEquals(listOf("work-stuff"), s.profiles.list().map { it.id })
    }

    @Test
    fun historyCountsVisitsAndKeepsTheTitle() = runBlocking<Unit> {
        val h = s.history
        val url = "https://example.org/page"
        h.clearAll("hist")
        h.record("hist", url, "First")
        h.record("hist", url, null)
        h.record("hist", "JavaScript:void(0)", "never recorded")
        h.updateTitle("hist", url, " ")
        val row = h.recent("hist").single()
        assertEquals(2, row.visits); assertEquals("First", row.title)
        h.record("hist", url, "Second")
        assertEquals(3 to "Second", h.recent("hist").single().let { it.visits to it.title })
        assertEquals(url, h.suggest("hist", " PAGE ").single().url)
    }

    @Test
    fun aUrlIsBookmarkedOncePerProfile() = runBlocking<Unit> {
        val b = s.bookmarks
        val url = "https://example.org/"
        b.remove("bm", url); b.remove("bm2", url)
        b.add("bm", url, "Example"); b.add("bm", url, "Again"); b.add("bm2", url, "")
        assertEquals(listOf("Example"), b.list("bm").map { it.title })
        assertEquals(1, b.list("bm2").size)
        b.remove("bm", url)
        assertFalse(b.exists("bm", url)); assertTrue(b.exists("bm2", url))
    }
}
