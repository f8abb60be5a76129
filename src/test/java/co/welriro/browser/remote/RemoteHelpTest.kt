package co.welriro.browser.remote

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import co.welriro.browser.core.Secrets
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.RelayServer

/** Remote help end to end: this app as helper (ViewerLink) and as helped device (RemoteHost) over the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class RemoteHelpTest {
    private lateinit var ctx: Application

    companion object {
        private val relay = RelayServer()
        private val url by lazy { relay.start() }

        @AfterClass @JvmStatic fun closeRelay() = relay.close()
    }

    @Before fun setUp() {
        ctx = ApplicationProvider.getApplicationContext()
        Secrets.set("remote.relay", url)
        RemoteStore.hostEnabled = true
        RemoteHost.start(ctx)
        await("host on the relay") { RemoteHost.status == "ready for a paired helper" }
    }

    @After fun tearDown() {
        ViewerLink.disconnect("test over")
        RemoteHost.stop()
    }

    private fun await(what: String, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > until) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun openPairing(): String {
        RemoteHost.openPairing()
        await("relay takes the code") { RemoteHost.pairingCode != null }
        return RemoteHost.pairingCode!!
    }

    private fun pair(): PairedPc {
        val code = openPairing()
        return runBlocking { ViewerLink.pair(code) }
    }

    private fun connect(pc: PairedPc): Deferred<ViewerLink.Session> =
        CoroutineScope(Dispatchers.IO).async { ViewerLink.connect(pc) }

    private fun failure(d: Deferred<*>): String? = runBlocking {
        try { d.await(); null } catch (e: Exception) { e.message }
    }

    private fun grant(p: RemoteHost.Pending) {
        RemoteHost.onProjectionResult(p, Activity.RESULT_OK, Intent())
        assertEquals("capture", shadowOf(ctx).nextStartedService.action)
        RemoteHost.onCaptureSize(1080, 2400)
    }

    @Test fun pairsConnectsStreamsTakesInputAndEnds() {
        // The helper pairs with the code the helped device shows; both sides hold the same key, the code is used up.
        val pc = pair()
        assertEquals(RemoteStore.deviceId, pc.deviceId)
        await("host stores the helper") { RemoteStore.helpers().isNotEmpty() && RemoteHost.pairingCode == null }
        val helper = RemoteStore.helpers().single()
        assertEquals(pc.key, helper.key)
        assertEquals(listOf(pc), RemoteStore.pcs())
        assertEquals(mapOf(pc.deviceId to true, "android-none" to false),
            runBlocking { ViewerLink.presence(listOf(pc.deviceId, "android-none")) })

        // Connect → prompt + notification → allow → consent → capture → accepted.
        val connecting = connect(pc)
        val notes = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        await("connect prompt and notification") { RemoteHost.pending != null && notes.allNotifications.size == 1 }
        val p = RemoteHost.pending!!
        assertEquals(helper.name, p.name)
        RemoteHost.allow(p)
        assertEquals(p, RemoteHost.projectionRequest)
        grant(p)
        val session = runBlocking { connecting.await() }
        assertEquals(helper.name, RemoteHost.session!!.name)

        // A captured JPEG arrives decoded on the viewer.
        val img = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        RemoteHost.sendFrame(jpeg, 64, 48)
        await("frame decoded") { session.frame != null }
        assertEquals(64 to 48, session.frameW to session.frameH)
        assertEquals(64, session.frame!!.width)
        assertEquals(1L, RemoteHost.framesSent)

        // The helper's tap and Back reach the input service.
        val input = Robolectric.buildService(RemoteInputService::class.java).create()
        ReflectionHelpers.callInstanceMethod<Any>(input.get(), "onServiceConnected")
        assertTrue(RemoteInputService.enabled)
        listOf("""{"t":"mm","x":0.5,"y":0.25}""", """{"t":"mb","b":0,"d":true}""",
            """{"t":"mb","b":0,"d":false}""", """{"t":"k","vk":27,"d":true}""")
            .forEach { ViewerLink.sendInput(JSONObject(it)) }
        val shadow = shadowOf(input.get())
        await("input performed") { shadow.globalActionsPerformed.contains(AccessibilityService.GLOBAL_ACTION_BACK) }
        assertEquals(1, shadow.gesturesDispatched.size)
        input.destroy()

        // The helper ends: the host's session and capture end.
        ViewerLink.disconnect("helper done")
        await("host session and capture over") {
            RemoteHost.session == null && shadowOf(ctx).nextStartedService?.action == "stop-capture"
        }

        // An unattended helper skips the prompt; the host ending ends the viewer's session.
        RemoteHost.setUnattended(helper.viewerId, true)
        val again = connect(pc)
        await("unattended request") { RemoteHost.projectionRequest != null }
        assertNull(RemoteHost.pending)
        grant(RemoteHost.projectionRequest!!)
        val second = runBlocking { again.await() }
        RemoteHost.endSession("disconnected here")
        await("viewer session over") { second.ended != null }
        assertEquals("disconnected here", second.ended)
        assertNull(ViewerLink.current)
    }

    @Test fun wrongCodeDeclineRefusalAndUnknownHelperFail() {
        // Connecting again: the replaced socket's late close does not end the new connection.
        val client = RelayClient("test"); var closed: String? = null
        client.onClosed = { closed = it }
        runBlocking { client.connect(); client.connect() }
        Thread.sleep(500)
        assertNull(closed); assertTrue(client.isOpen)
        client.send("op" to "ping"); client.close()

        // The relay is not reached when hosting is off.
        RemoteHost.stop()
        assertTrue(runCatching { RemoteHost.openPairing() }.isFailure)
        RemoteHost.start(ctx)
        await("host back") { RemoteHost.status == "ready for a paired helper" }

        // A device that never paired this helper declines it.
        val stranger = PairedPc(RemoteStore.deviceId, "PC", Base64.encodeToString(ByteArray(32), Base64.NO_WRAP), 0)
        assertEquals("not paired with this device", failure(connect(stranger)))

        // A wrong code fails and stores nothing.
        val wrong = ((openPairing().toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        assertTrue(runCatching { runBlocking { ViewerLink.pair(wrong) } }.isFailure)
        assertTrue(RemoteStore.pcs().isEmpty())
        assertTrue(RemoteStore.helpers().isEmpty())
        RemoteHost.cancelPairing()

        // The device owner says no, or refuses Android's screen-share consent.
        val pc = pair()
        await("host stores the helper") { RemoteStore.helpers().isNotEmpty() }
        val first = connect(pc)
        await("connect prompt") { RemoteHost.pending != null }
        RemoteHost.decline(RemoteHost.pending!!)
        assertEquals("declined on the device", failure(first))

        val second = connect(pc)
        await("connect prompt") { RemoteHost.pending != null }
        val p = RemoteHost.pending!!
        RemoteHost.allow(p)
        RemoteHost.onProjectionResult(p, Activity.RESULT_CANCELED, null)
        assertEquals("screen share refused", failure(second))
        assertNull(RemoteHost.session)
    }
}
