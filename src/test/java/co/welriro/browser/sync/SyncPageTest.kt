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
import co.welriro.browser.ui.Fa
import co.welriro.browser.ui.SyncPage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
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

    private fun http(m: String, path: String, body: JSONObject, auth: String? = null): JSONObject =
        OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${server.port}$path")
            .method(m, body.toString().toRequestBody("application/json".toMediaType()))
            .apply { auth?.let { header("Authorization", it) } }.build()).execute().use { JSONObject(it.body!!.string()) }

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
        val phone = http("POST", "/v1/enroll", JSONObject().put("enrollToken", "enrol-secret").put("owner", "boss").put("name", "Phone"))
        rule.onNodeWithText("Add a device").performScrollTo().performClick()
        shows("Type this on the other device (valid 10 min)")
        shows("Phone")
        // The phone signs itself out behind the page's back: removing it fails, and the failure stays shown.
        http("DELETE", "/v1/devices/${phone["device"]}", JSONObject(), "Bearer ${phone["device"]}.${phone["token"]}")
        rule.onNodeWithText(Fa.trash).performScrollTo().performClick()
        shows("404: no such device")
        Thread.sleep(1_000); rule.waitForIdle()
        rule.onNodeWithText("404: no such device").assertExists()
        rule.onNodeWithText("Leave sync").performScrollTo().performClick()
        shows("Not joined yet")
        activity.close(); rule.waitForIdle()
    }
}
