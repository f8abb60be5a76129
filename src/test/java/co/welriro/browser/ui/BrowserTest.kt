/*
 * Runs the real MainActivity under Robolectric on a tall phone-sized screen and drives it through
 * Compose test nodes found by their text. ScreenTest puts a reset rule outside the activity rule.
 * Before each activity starts, that rule clears the database and TabManager's session, turns
 * streaming off, forgets the chosen search engine and runs one update check to its end. The
 * helpers wait up to 5 s for a text or a condition before acting or asserting, and db blocks on
 * suspend store calls. BrowserTest's cases then check effects on TabManager, the tab's WebView
 * shadow and toUrl/hostOf.
 */
package co.welriro.browser.ui

import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import co.welriro.browser.App
import co.welriro.browser.MainActivity
import co.welriro.browser.browser.TabManager
import co.welriro.browser.profiles.StreamGuard
import co.welriro.browser.update.Updater
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

/** Runs the real MainActivity/Root on an empty database and session (Db and TabManager outlive a test). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
abstract class ScreenTest {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Run on another thread and joined, because clearAllTables refuses the main thread,
            // and the Robolectric test thread is the main thread.
            thread { App.stores.db.clearAllTables() }.join()
            TabManager.tabs.clear(); TabManager.activeId = null
            // Streaming is set off, and with no engine chosen toUrl falls back to DEFAULT_SEARCH,
            // as toUrlTellsAddressesFromSearchWords expects.
            StreamGuard.set(false, "test"); searchEngine = null
            // The updater's first check, which would otherwise change its state from a background
            // thread 4 s after start, maybe as the test ends: Robolectric then drops the recompose
            // that Compose's global dispatcher posted, and the next test never gets idle.
            runBlocking { Updater.check("test") }
        }
    }).around(rule)

    fun <T> db(block: suspend () -> T): T = runBlocking { block() }
    /**
     * Throws ComposeTimeoutException if what is still false after 5 s.
     */
    fun until(what: () -> Boolean) = rule.waitUntil(5_000) { what() }
    fun shown(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    fun gone(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * Waits for the text, then clicks the single node that has it. onNodeWithText fails when
     * several nodes match, so repeated icons are clicked by index instead.
     */
    fun click(text: String) { shown(text); rule.onNodeWithText(text).performClick() }
    /** Clicks the icon button [icon] in the row that shows [row]. */
    fun clickIn(row: String, icon: String) {
        // hasParent matches only the direct parent, so the icon must sit inside the node that
        // shows row.
        shown(row); rule.onNode(hasText(icon) and hasParent(hasText(row))).performClick()
    }
    fun menu(item: String) { click(Fa.bars); click(item) }
    /**
     * Returns the id that add gives back. Tests expect it lower-cased: "Kids" gives "kids".
     */
    fun profile(name: String, private: Boolean = false) = db { App.stores.profiles.add(name, name, "#4A6FA5", private).id }
    /** A first profile exists and its first tab is open. */
    fun start(): String = profile("Boss").also { id -> until { TabManager.active?.profileId == id } }
    /**
     * Replaces the whole field, then submits it with the keyboard action, which loads the text as
     * an address or a search.
     */
    fun address(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNode(hasSetTextAction()).performImeAction()
    }
}

class BrowserTest : ScreenTest() {
    @Test fun firstRunCreatesAProfileAndOpensItsFirstTab() {
        shown("Create a profile to start browsing.")
        // On the empty first-run screen this field is the only text field, so onNode finds exactly
        // one.
        rule.onNode(hasSetTextAction()).performTextInput("Work")
        click("Create profile")
        until { TabManager.active != null }
        // The id comes from the typed name in lower case.
        assertEquals("work", TabManager.active!!.profileId)
        shown("Search or type an address")
    }

    @Test fun addressBarLoadsAddressesSearchesAndSuggestsFromHistory() {
        val pid = start()
        db { App.stores.history.record(pid, "https://kotlinlang.org/docs", "Kotlin docs") }
        rule.onNode(hasSetTextAction()).performTextInput("kotl")
        click("https://kotlinlang.org/docs")             // the suggestion row
        val tab = TabManager.active!!
        assertEquals("https://kotlinlang.org/docs", tab.url)
        address("example.com")
        assertEquals("https://example.com", tab.url)
        address("two words")
        // Text with a space is a search, with the space encoded as +.
        assertEquals(DEFAULT_SEARCH + "two+words", tab.url)
        val wv = shadowOf(tab.peekView())
        assertEquals(tab.url, wv.lastLoadedUrl)
        wv.pushEntryToHistory("https://a.example/"); wv.pushEntryToHistory("https://b.example/")
        click(Fa.arrowLeft); click(Fa.arrowRight); click(Fa.rotateRight)
        // The shadow counts each call, so one click per button gives one back, one forward and one
        // reload.
        assertEquals(listOf(1, 1, 1), listOf(wv.goBackInvocations, wv.goForwardInvocations, wv.reloadInvocations))
    }

    @Test fun tabSwitcherCardsSwitchAndCloseTabsOnAPhone() {
        val pid = start()
        val first = TabManager.active!!
        // runOnUiThread returns the new tab, which is kept to check later that it was closed.
        val second = rule.runOnUiThread { TabManager.newTab(pid, "https://example.org/") }
        click("2")                                  // the tab counter opens the switcher
        click("New tab")                            // the first tab's card
        until { TabManager.active == first }
        // Choosing a card closes the switcher, so its "Tabs" title disappears.
        gone("Tabs")
        click("2")
        until { rule.onAllNodesWithText(Fa.xmark).fetchSemanticsNodes().size == 3 }  // the switcher's and one a card
        // Index 2 is the second tab's card; the wait below shows that closing it leaves only the
        // first tab.
        rule.onAllNodesWithText(Fa.xmark)[2].performClick()
        until { TabManager.tabs.toList() == listOf(first) }
        // Closing the last tab opens a fresh one in the same profile, as the next checks show, and
        // the switcher stays on screen.
        rule.onAllNodesWithText(Fa.xmark)[1].performClick()
        until { TabManager.tabs.singleOrNull()?.id.let { it != null && it != first.id } }
        assertEquals(pid, TabManager.active!!.profileId)
        shown("Tabs")                               // the switcher stays open
        assertTrue(second !in TabManager.tabs)
    }

    @Test fun streamSwitchHidesPrivateProfilesAndMovesOffTheirTabs() {
        start()
        val secret = profile("Secret", private = true)
        until { TabManager.profiles.size == 2 }
        // Opening a tab in the private profile makes it active, so the profile dot reads "S".
        rule.runOnUiThread { TabManager.newTab(secret) }
        click("S")                                  // the active tab's profile dot opens the sheet
        shown("private profile")
        // The sheet's only toggle is the stream switch; flipping it by hand records "manual" as
        // the source.
        rule.onNode(isToggleable()).performClick()
        until { StreamGuard.active }
        assertEquals("manual", StreamGuard.source)
        assertTrue(TabManager.active!!.profileId != secret)
        assertTrue(TabManager.visibleTabs().none { it.profileId == secret })
        gone("private profile")
    }

    @Test fun toUrlTellsAddressesFromSearchWords() {
        assertEquals("https://example.com", toUrl(" example.com "))
        assertEquals("https://localhost:3000", toUrl("localhost:3000"))
        // An explicit scheme and a port are kept as given.
        assertEquals("http://127.0.0.1:8080/x", toUrl("http://127.0.0.1:8080/x"))
        assertEquals(DEFAULT_SEARCH + "kotlin", toUrl("kotlin"))
        // Written to settings only; toUrl sees it once Root copies the setting into searchEngine.
        db { App.stores.settings.set("search.engine", "https://s.example/?q=") }   // as Settings does; Root follows it
        until { searchEngine == "https://s.example/?q=" }
        // The words are URL-encoded: "&" becomes %26 and the space becomes +, while the dot stays.
        assertEquals("https://s.example/?q=a+%26+b.c", toUrl("a & b.c"))
        assertEquals("example.com", hostOf("https://example.com/path?q=1"))
        // Input without a host comes back unchanged.
        assertEquals("not an address", hostOf("not an address"))
    }
}
