package co.welriro.browser.sync

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import co.welriro.browser.core.Secrets
import co.welriro.browser.ui.SyncPage
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.SyncServer

/** The Sync page on its own (Root's way in is the UI's): its buttons reach Sync through the page's actions. */
@RunWith(RobolectricTestRunner::class)
class SyncPageTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = SyncServer("enrol-secret").start()

    @After fun tearDown() { server.stop() }

    private fun shows(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun enrolFromThePageMakeACodeAndLeave() {
        Secrets.set("sync.url", "http://127.0.0.1:${server.port}")
        Secrets.set("remote.name", "Tablet")          // where RemoteStore.deviceName keeps it
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.get().setContent { SyncPage(emptyList(), {}, { _, _ -> }) }
        rule.onNodeWithText("First device? (needs the enrol token)").performClick()
        rule.onNodeWithText("Enrol token").performTextInput("enrol-secret")
        rule.onNodeWithText("Enrol").performScrollTo().performClick()
        shows("Tablet (this device)")                 // joined under the saved name; the device list loaded
        rule.onNodeWithText("Add a device").performScrollTo().performClick()
        shows("Type this on the other device (valid 10 min)")
        rule.onNodeWithText("Leave sync").performScrollTo().performClick()
        shows("Not joined yet")
        activity.close(); rule.waitForIdle()
    }
}
