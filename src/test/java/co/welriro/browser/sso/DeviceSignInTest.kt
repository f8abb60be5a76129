package co.welriro.browser.sso

import co.welriro.browser.App
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DeviceSignInTest {
    @Test
    fun ownHostsAreTheListedHostsAndTheirSubdomains() = runBlocking<Unit> {
        val settings = App.stores.settings
        settings.set("sso.hosts", null)
        assertTrue(DeviceSignIn.isOwnHost("control.idp.example"))
        assertTrue(DeviceSignIn.isOwnHost("eu.Mail.Vendor.example"))
        assertFalse(DeviceSignIn.isOwnHost("xcontrol.idp.example"))
        assertFalse(DeviceSignIn.isOwnHost("vendor.example"))
        // A stored list replaces the defaults.
        settings.set("sso.hosts", " Intra.example, ,")
        try {
            assertTrue(DeviceSignIn.isOwnHost("wiki.intra.example"))
            assertFalse(DeviceSignIn.isOwnHost("control.idp.example"))
        } finally {
            settings.set("sso.hosts", null)
        }
    }

    @Test
    fun oneAttemptPerTabAndHostEvery90Seconds() {
        val tab = UUID.randomUUID().toString()
        assertTrue(DeviceSignIn.mayTry(tab, "a.example"))
        assertFalse(DeviceSignIn.mayTry(tab, "a.example"))
        assertTrue(DeviceSignIn.mayTry(tab, "b.example"))
        assertTrue(DeviceSignIn.mayTry("other-$tab", "a.example"))
        // Age the recorded attempt instead of waiting.
        @Suppress("UNCHECKED_CAST")
        val tried = DeviceSignIn::class.java.getDeclaredField("attempts")
            .apply { isAccessible = true }.get(DeviceSignIn) as HashMap<String, Long>
        tried["$tab|a.example"] = System.currentTimeMillis() - 80_000
        assertFalse(DeviceSignIn.mayTry(tab, "a.example"))
        tried["$tab|a.example"] = System.currentTimeMillis() - 91_000
        assertTrue(DeviceSignIn.mayTry(tab, "a.example"))
    }
}
