package co.welriro.browser.remote

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class RemoteCryptoTest {
    @Test fun channelOpensTheOtherSidesFramesAndRejectsTampering() {
        val key = ByteArray(32) { it.toByte() }
        val host = RemoteCrypto.Channel(key)
        val viewer = RemoteCrypto.Channel(key)
        val wire = host.seal(RemoteCrypto.FRAME_INPUT, "tap".toByteArray())
        val (type, plain) = viewer.open(wire)!!
        assertEquals(RemoteCrypto.FRAME_INPUT, type)
        assertArrayEquals("tap".toByteArray(), plain)
        // The counter moves the IV on, so the same plaintext never seals the same way twice.
        assertFalse(wire.contentEquals(host.seal(RemoteCrypto.FRAME_INPUT, "tap".toByteArray())))

        assertNull(viewer.open(wire.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }))
        assertNull(viewer.open(wire.copyOf().also { it[0] = RemoteCrypto.FRAME_VIDEO }))
        assertNull(RemoteCrypto.Channel(ByteArray(32)).open(wire))
        assertNull(viewer.open(wire.copyOf(28)))
    }
}
