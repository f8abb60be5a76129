package co.welriro.browser.remote

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Pairing crypto: ECDH P-256 with X.509-encoded public keys,
 * a pairing key = HMAC(SHA256(ecdh), "welriro-remote|" + code), params bound by an
 * HMAC confirm tag, and per-run session keys = HMAC(pairingKey, "session|" + nonce).
 * Frames are AES-GCM with a fixed 4-byte random prefix + monotonic counter as the
 * 12-byte IV, type byte in the AAD.
 * The wire frame is `[type][iv(12)][ciphertext || 16-byte tag]`.
 */
object RemoteCrypto {

    const val FRAME_VIDEO: Byte = 1
    const val FRAME_INPUT: Byte = 2
    const val FRAME_CONTROL: Byte = 3

    private val rng = SecureRandom()

    // ── pairing ─────────────────────────────────────────────────────────────

    fun newKeyPair(): KeyPair {
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"))
        return kpg.generateKeyPair()
    }

    /** The X.509-encoded public key, base64 without line wraps. */
    fun publicKey(kp: KeyPair): String =
        Base64.encodeToString(kp.public.encoded, Base64.NO_WRAP)

    fun pairKey(mine: KeyPair, theirPubB64: String, code: String): ByteArray {
        val theirs = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(theirPubB64, Base64.NO_WRAP)))
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(mine.private)
        ka.doPhase(theirs, true)
        val shared = MessageDigest.getInstance("SHA-256").digest(ka.generateSecret())
        // Both sides derive the same key only if they hash the same ECDH secret with the same
        // code.
        return hmac(shared, "welriro-remote|" + code)
    }

    /** Confirm tag over "role|hostPubB64|viewerPubB64". */
    fun confirm(pairKey: ByteArray, role: String, hostPub: String, viewerPub: String): String =
        Base64.encodeToString(hmac(pairKey, "$role|$hostPub|$viewerPub"), Base64.NO_WRAP)

    fun sessionKey(pairKey: ByteArray, nonce: String): ByteArray =
        hmac(pairKey, "session|$nonce")

    fun randomHex(bytes: Int): String {
        val b = ByteArray(bytes)
        rng.nextBytes(b)
        // Two lowercase hex chars per byte, so randomHex(8) gives 16 characters.
        return b.joinToString("") { "%02x".format(it) }
    }

    /**
     * Zero-padded to six digits, e.g. 42 becomes "000042".
     */
    fun pairingCode(): String = "%06d".format(rng.nextInt(1_000_000))

    private fun hmac(key: ByteArray, msg: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(msg.toByteArray(Charsets.UTF_8))
    }

    // ── framed AES-GCM channel ──────────────────────────────────────────────

    class Channel(key: ByteArray) {
        private val spec = SecretKeySpec(key, "AES")
        /**
         * A new Channel on the same key draws a fresh prefix, so its counter restarting at 1 gives
         * different IVs unless the 4 random bytes collide.
         */
        private val prefix = ByteArray(4).also { rng.nextBytes(it) }
        private val counter = AtomicLong(0)

        /** Encrypt one frame's plaintext into a wire message. */
        fun seal(type: Byte, plain: ByteArray): ByteArray {
            val iv = ByteArray(12)
            System.arraycopy(prefix, 0, iv, 0, 4)
            // The IV is the 4 random prefix bytes followed by the counter as 8 little-endian
            // bytes. incrementAndGet makes the first frame use 1, and no IV repeats within one
            // Channel.
            ByteBuffer.wrap(iv, 4, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(counter.incrementAndGet())
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, spec, GCMParameterSpec(128, iv))
            // The type byte is authenticated, so a frame whose type byte is changed on the wire
            // fails the tag check in open.
            c.updateAAD(byteArrayOf(type))
            val ct = c.doFinal(plain) // ciphertext || tag
            val out = ByteArray(13 + ct.size)
            out[0] = type
            System.arraycopy(iv, 0, out, 1, 12)
            System.arraycopy(ct, 0, out, 13, ct.size)
            return out
        }

        /** Decrypt a wire message ([type][iv][ciphertext||tag]); null if too short or tampered. */
        fun open(frame: ByteArray): Pair<Byte, ByteArray>? {
            // 29 is the 1-byte type, the 12-byte IV and the 16-byte GCM tag, so a frame with an
            // empty plaintext is exactly 29 bytes.
            if (frame.size < 29) return null
            val type = frame[0]
            return try {
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, spec, GCMParameterSpec(128, frame, 1, 12))
                c.updateAAD(byteArrayOf(type))
                type to c.doFinal(frame, 13, frame.size - 13)
            } catch (e: Exception) {
                null
            }
        }
    }
}
