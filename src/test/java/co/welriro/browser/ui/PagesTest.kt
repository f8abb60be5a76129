/*
 * Walks the menu pages of the running app through the helpers ScreenTest provides. Each step
 * clicks through the UI and then checks the effect in the stores, TabManager or Updater. Each
 * effect is awaited with until rather than read right after the click. When the same icon repeats
 * down a list, the tests click it by index, where index 0 is the first profile made by start, or
 * they use clickIn to pick the icon in a named row.
 */
package co.welriro.browser.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import co.welriro.browser.App
import co.welriro.browser.browser.TabManager
import co.welriro.browser.core.Log
import co.welriro.browser.sso.DeviceSignIn
import co.welriro.browser.update.Updater
import org.junit.Assert.assertEquals
import org.junit.Test

class PagesTest : ScreenTest() {
    /**
     * Types the i-th text into the i-th text field on screen; fields left over stay empty.
     */
    private fun fill(vararg texts: String) =
        texts.forEachIndexed { i, t -> rule.onAllNodes(hasSetTextAction())[i].performTextInput(t) }

    @Test fun profilesAddEditMakeDefaultForgetSignInAndRemove() {
        val boss = start()
        // Stored under the key that DeviceSignIn.enrolledAccount reads for this profile, as the
        // check after "Forget sign-in" shows.
        db { App.stores.settings.set("sso.enrolled.$boss", "alice") }
        menu("Profiles")
        click(Fa.plus)
        fill("Kids")
        // The form's only toggle makes the new profile private.
        rule.onNode(isToggleable()).performClick()
        click("Create profile")
        // get gives null until the profile is stored, so the check stays false until then.
        until { db { App.stores.profiles.get("kids") }?.isPrivate == true }
        shown("Kids")
        until { rule.onAllNodesWithText(Fa.star).fetchSemanticsNodes().size == 2 }  // the new row is listed
        // Index 1 is the new row, as the default becoming "kids" confirms.
        rule.onAllNodesWithText(Fa.star)[1].performClick()
        until { TabManager.defaultProfile == "kids" && db { App.stores.settings.get("profile.default") } == "kids" }
        rule.onAllNodesWithText(Fa.pen)[1].performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Kiddo")
        click("Save")
        until { db { App.stores.profiles.get("kids") }?.name == "Kiddo" }
        click("Forget sign-in")
        until { db { DeviceSignIn.enrolledAccount(boss) } == null }
        rule.runOnUiThread {                            // the only open tab is in kids
            TabManager.newTab("kids"); TabManager.close(TabManager.tabs.first { it.profileId == boss }.id)
        }
        // Removes kids, the profile whose tab is the only one open.
        rule.onAllNodesWithText(Fa.trash)[1].performClick()
        until { db { App.stores.profiles.list() }.map { it.id } == listOf(boss) }
        until { TabManager.tabs.singleOrNull()?.profileId == boss }  // its tab goes to the default
        gone(Fa.trash)                                  // the last profile stays
    }

    @Test fun bookmarkStarOnAndOffListOpenRemove() {
        val pid = start()
        val url = "https://example.com"
        address("example.com")
        menu("Bookmark this page")
        until { db { App.stores.bookmarks.exists(pid, url) } }
        // With the page saved, the same menu entry reads "Remove bookmark".
        menu("Remove bookmark")
        until { !db { App.stores.bookmarks.exists(pid, url) } }
        menu("Bookmark this page")
        until { db { App.stores.bookmarks.exists(pid, url) } }
        // Moves to another page first, so opening the bookmark below really changes the tab's url.
        address("other.example")
        menu("Bookmarks")
        click(url)
        until { TabManager.active!!.url == url }
        menu("Bookmarks")
        clickIn(url, Fa.trash)
        until { !db { App.stores.bookmarks.exists(pid, url) } }
    }

    @Test fun historyListOpenDeleteOneClearAll() {
        val pid = start()
        db {
            App.stores.history.record(pid, "https://a.example/", "Alpha")
            App.stores.history.record(pid, "https://b.example/", "Beta")
        }
        menu("History")
        clickIn("Beta", Fa.xmark)
        until { db { App.stores.history.recent(pid) }.map { it.url } == listOf("https://a.example/") }
        click("Alpha")
        until { TabManager.active!!.url == "https://a.example/" }
        menu("History")
        // The History page's only trash icon clears the whole history of the profile.
        click(Fa.trash)
        until { db { App.stores.history.recent(pid) }.isEmpty() }
        shown("Nothing visited yet.")
    }

    @Test fun appsAddGroupedOpenDeleteAndNewTabPageHidesTopSites() {
        val pid = start()
        db { App.stores.history.record(pid, "https://news.example/", "News") }
        menu("Apps")
        // With the toggle left off, the app is stored with no profile and listed under "Everyone".
        click(Fa.plus); fill("Wiki", "wiki.example"); click("Add app")
        shown("Everyone")
        // The toggle ties Mail to the current profile, so it is listed under that profile's name.
        click(Fa.plus); fill("Mail", "mail.example"); rule.onNode(isToggleable()).performClick(); click("Add app")
        until { db { App.stores.db.apps().list() }.map { it.name to it.profileId } == listOf("Wiki" to null, "Mail" to pid) }
        shown("Boss")
        click("Wiki")
        until { TabManager.active!!.url == "https://wiki.example" && TabManager.active!!.profileId == pid }
        menu("Apps")
        clickIn("Wiki", Fa.trash)
        until { db { App.stores.db.apps().list() }.map { it.name } == listOf("Mail") }
        click(Fa.arrowLeft)
        menu("New tab")
        shown("Mail"); shown("News")
        // Hides the recorded news.example site from the new tab page; it is stored by host.
        click(Fa.eyeSlash)
        until { db { App.stores.db.hidden().everything() }.map { it.host } == listOf("news.example") }
        gone("News")
        menu("Settings")
        // Settings lists hidden hosts, each with a button that restores it.
        clickIn("news.example", Fa.eye)
        until { db { App.stores.db.hidden().everything() }.isEmpty() }
    }

    @Test fun settingsSearchEngineDefaultProfileUpdatesAndOtherScreens() {
        start()
        profile("Kids")
        until { TabManager.profiles.size == 2 }
        menu("Settings")
        click("Google")
        until { searchEngine == "https://www.google.com/search?q=" }
        assertEquals("https://www.google.com/search?q=", db { App.stores.settings.get("search.engine") })
        assertEquals("https://www.google.com/search?q=two+words", toUrl("two words"))
        click("Kids")
        until { TabManager.defaultProfile == "kids" }
        // No update is ready yet, so Install is disabled.
        rule.onNodeWithText("Install").assertIsNotEnabled()
        click("Check now")
        // ScreenTest sets no update URL, so a check reports a dev build.
        until { Updater.state == "dev build (no feed)" }
        shown("dev build (no feed)")
        click("Bookmarks")
        shown("No bookmarks yet. Star a page from the menu.")
    }

    @Test fun logsShowTodaysFile() {
        start()
        // currentFile() must give today's file, or !! throws; the marker is matched as a substring
        // of the shown text.
        Log.currentFile()!!.appendText("marker-j12\n")
        menu("Logs")
        until { rule.onAllNodes(hasText("marker-j12", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
