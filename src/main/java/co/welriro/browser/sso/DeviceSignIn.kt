package co.welriro.browser.sso

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.webkit.WebView
import co.welriro.browser.App
import co.welriro.browser.core.Log
import co.welriro.browser.data.ProfileRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.math.BigInteger
import java.net.URI
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

/**
 * Device-based sign-in.
 *
 * Each profile gets its own EC key in the AndroidKeyStore. The public half is enrolled with
 * Control through the page's own session; afterwards a login page on one of our hosts is
 * answered by signing a request for a login link with that key.
 *
 * - Any failure degrades to a normal page load.
 * - One attempt per (tab, host) per 90 seconds.
 * - The private key never leaves the AndroidKeyStore; only the public key is sent.
 */
object DeviceSignIn {
    const val IDP = "https://control.idp.example"

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Hosts whose login pages we may answer: settings key `sso.hosts` (comma separated), or
     * these defaults when it is unset.
     */
    private val defaultHosts = listOf(
        "control.idp.example",
        "mail.vendor.example", "cloud.vendor.example", "me.partner.example", "app.partner.example",
    )

    /**
     * A stored setting replaces the defaults entirely. Blank entries are dropped, so a blank
     * setting leaves no hosts.
     */
    suspend fun ownHosts(): List<String> =
        (App.stores.settings.get("sso.hosts") ?: defaultHosts.joinToString(","))
            .split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }

    /**
     * The leading dot means only subdomains match: a.control.idp.example does,
     * xcontrol.idp.example does not.
     */
    suspend fun isOwnHost(host: String): Boolean =
        ownHosts().any { host.equals(it, true) || host.endsWith(".$it", true) }

    /** The account this profile's device is enrolled as, or null when not enrolled. */
    suspend fun enrolledAccount(profileId: String): String? =
        App.stores.settings.get("sso.enrolled.$profileId")

    /**
     * An empty stored value counts as not enrolled.
     */
    suspend fun isEnrolled(profileId: String): Boolean = !enrolledAccount(profileId).isNullOrEmpty()

    // ── The device key (AndroidKeyStore, one per profile) ────────────────

    private fun alias(profileId: String) = "sso.$profileId"

    private fun keyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /** Create the profile's key if absent and return its public half. */
    private fun publicKey(profileId: String): PublicKey {
        val ks = keyStore()
        // An existing certificate means the key already exists. Returning its public half keeps
        // deviceId stable and avoids replacing the enrolled key.
        ks.getCertificate(alias(profileId))?.let { return it.publicKey }
        val kg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        kg.initialize(
            KeyGenParameterSpec.Builder(alias(profileId), KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build(),
        )
        return kg.generateKeyPair().public.also {
            Log.info("sso", "device key generated for profile $profileId")
        }
    }

    /**
     * A missing key makes the cast throw. In loginUrl that is caught, and the result is null.
     */
    private fun privateKey(profileId: String): PrivateKey =
        keyStore().getKey(alias(profileId), null) as PrivateKey

    /** Identifier Control files this device under: the first 16 hex digits of the public key's SHA-256. */
    fun deviceId(profileId: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(publicKey(profileId).encoded)
        // The 32-byte digest gives 64 hex characters; taking 16 keeps the first 8 bytes. The key
        // is reused once it exists, so the id stays the same.
        return digest.joinToString("") { "%02x".format(it) }.take(16)
    }

    /** Forget this device: delete the key and the recorded account. */
    suspend fun forget(profileId: String) {
        // Deletion errors are ignored so the enrolment record below is still cleared.
        try {
            keyStore().deleteEntry(alias(profileId))
        } catch (e: Exception) {
        }
        App.stores.settings.set("sso.enrolled.$profileId", null)
        Log.info("sso", "device forgotten for profile $profileId")
    }

    // ── Page-side helpers ───────────────────────────────────────────────

    suspend fun eval(wv: WebView, js: String): String = withContext(Dispatchers.Main) {
        // evaluateJavascript must be called on the main thread. A null result becomes "null".
        suspendCancellableCoroutine { cont ->
            wv.evaluateJavascript(js) { cont.resume(it ?: "null") }
        }
    }

    /** Unwraps a JSON string literal returned by evaluateJavascript; anything else is returned as is. */
    private fun unquote(v: String): String {
        try {
            // evaluateJavascript returns JSON-encoded values. Wrapping the value in an object lets
            // JSONObject decode a bare string literal, e.g. "\"login\"" becomes login.
            if (v.startsWith("\"")) return JSONObject("{\"v\":$v}").getString("v")
        } catch (e: Exception) {
        }
        return v
    }

    /**
     * Classifies the loaded page: 'login' when the path mentions /login or /sso or the page
     * has a password field, 'app' otherwise.
     */
    const val LOGIN_PROBE =
        "(()=>{const p=location.pathname.toLowerCase();" +
            "return (p.includes('/login')||p.includes('/sso')||!!document.querySelector('input[type=password]'))?'login':'app';})()"

    /** Set once Control answers 404; device sign-in is then skipped for the rest of this run. */
    @Volatile private var serverMissing = false

    /** Enrol this device's public key with Control, using the page's own session. */
    suspend fun enrol(wv: WebView, profile: ProfileRow): Boolean {
        if (serverMissing || isEnrolled(profile.id)) return false
        return try {
            val body = JSONObject()
                .put("device_id", deviceId(profile.id))
                .put("public_key", Base64.encodeToString(publicKey(profile.id).encoded, Base64.NO_WRAP))
                .put("name", "${Build.MODEL} · ${profile.name}")
                .put("profile", profile.id)
                .toString()
            // The fetch runs in the page, so it uses the page's own session cookie.
            val js = "(async()=>{try{const r=await fetch('/api/sso/devices',{method:'POST'," +
                "credentials:'same-origin',headers:{'content-type':'application/json','x-requested-with':'fetch'}," +
                "body:${JSONObject.quote(body)}});const t=await r.text();" +
                "return JSON.stringify({status:r.status,body:t});}" +
                "catch(e){return JSON.stringify({status:0,body:String(e)});}})()"
            // The script returns JSON.stringify output, which arrives quoted once more. Unquoting
            // yields the {status, body} object text.
            val raw = unquote(eval(wv, js))
            val obj = JSONObject(raw)
            val status = obj.optInt("status")
            val text = obj.optString("body")
            when (status) {
                200 -> {
                    // A missing or empty username is stored as "?", so the profile still counts as
                    // enrolled.
                    val account = JSONObject(text).optJSONObject("account")?.optString("username")
                        ?.ifEmpty { null } ?: "?"
                    App.stores.settings.set("sso.enrolled.${profile.id}", account)
                    Log.info("sso", "enrolled profile ${profile.id} as $account")
                    true
                }
                404 -> {
                    // No device sign-in endpoint: stop trying for the rest of this run.
                    serverMissing = true
                    Log.info("sso", "enrol: Control has no device sign-in yet (404); not retrying this run")
                    false
                }
                else -> {
                    Log.info("sso", "enrol: $status ${text.take(120)}")
                    false
                }
            }
        } catch (e: Exception) {
            Log.warn("sso", "enrol failed: ${e.message}")
            false
        }
    }

    // ── Sign-in ─────────────────────────────────────────────────────────

    /** Converts a DER ECDSA signature to raw r||s, 32 bytes each. */
    private fun rawSignature(der: ByteArray): ByteArray {
        // DER layout is 0x30, length, then INTEGER r and INTEGER s. A long-form length (high bit
        // set) is followed by that many length bytes, so they are skipped too.
        var i = 2  // 0x30 <len>
        if (der[1].toInt() and 0x80 != 0) i += der[1].toInt() and 0x7f
        fun integer(start: Int): Pair<BigInteger, Int> {
            require(der[start].toInt() == 0x02)
            val len = der[start + 1].toInt() and 0xff
            // The sign argument 1 reads the bytes as unsigned, so the 0x00 pad DER adds before a
            // high-bit value does not change r or s.
            return BigInteger(1, der.copyOfRange(start + 2, start + 2 + len)) to (start + 2 + len)
        }
        val (r, afterR) = integer(i)
        val (s, _) = integer(afterR)
        fun fixed(v: BigInteger): ByteArray {
            // toByteArray can return 33 bytes (a leading 0x00 sign byte) or fewer than 32. The
            // last 32 bytes are kept and shorter values are left-padded with zeros, so each half
            // is always exactly 32 bytes.
            val bytes = v.toByteArray()
            val out = ByteArray(32)
            val trimmed = if (bytes.size > 32) bytes.copyOfRange(bytes.size - 32, bytes.size) else bytes
            System.arraycopy(trimmed, 0, out, 32 - trimmed.size, trimmed.size)
            return out
        }
        return fixed(r) + fixed(s)
    }

    /** Ask Control for this device's login link for [host]. Null on any failure. */
    suspend fun loginUrl(profileId: String, host: String, returnUrl: String): String? {
        // serverMissing is checked before anything touches the keystore.
        if (serverMissing) return null   // Control has no device sign-in yet; do not retry per tab
        if (!isEnrolled(profileId)) return null
        return try {
            val deviceId = deviceId(profileId)
            // Unix time in seconds, not milliseconds.
            val ts = System.currentTimeMillis() / 1000
            val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
            val sig = Signature.getInstance("SHA256withECDSA").run {
                initSign(privateKey(profileId))
                // The signed text is device id, host, ts and nonce joined by newlines. The body
                // sends the same values as device_id, aud, ts and nonce, so any change here must
                // match both.
                update("$deviceId\n$host\n$ts\n$nonce".toByteArray())
                sign()
            }
            val body = JSONObject()
                .put("device_id", deviceId)
                .put("aud", host)
                .put("ts", ts)
                .put("nonce", nonce)
                .put("sig", Base64.encodeToString(rawSignature(sig), Base64.NO_WRAP))
                .put("return", returnUrl)
                .toString()
            // execute() blocks, so it runs on the IO dispatcher.
            val resp = withContext(Dispatchers.IO) {
                http.newCall(
                    Request.Builder().url("$IDP/api/sso/devices/assert")
                        .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .build(),
                ).execute()
            }
            // use closes the response on every path, including exceptions.
            resp.use {
                val text = it.body?.string().orEmpty()
                when {
                    it.code == 404 -> {
                        serverMissing = true
                        Log.info("sso", "assert: Control has no device sign-in yet (404); not retrying this run")
                        null
                    }
                    !it.isSuccessful -> {
                        Log.info("sso", "assert for $host: ${it.code} ${text.take(120)}")
                        // 401: the enrolment is no longer valid; clear the local record so the
                        // profile can enrol again.
                        if (it.code == 401) App.stores.settings.set("sso.enrolled.$profileId", null)
                        null
                    }
                    else -> JSONObject(text).optString("login_url").ifEmpty { null }
                        .also { url ->
                            Log.info("sso", "assert for $host: login link ${if (url == null) "missing" else "received"}")
                        }
                }
            }
        } catch (e: Exception) {
            Log.warn("sso", "assert failed: ${e.message}")
            null
        }
    }

    // ── Which (tab, host) pairs we have already tried ───────────────────

    private val attempts = HashMap<String, Long>()
    fun mayTry(tabId: String, host: String): Boolean = synchronized(attempts) {
        val key = "$tabId|$host"
        val now = System.currentTimeMillis()
        // A missing key counts as 0, so the first try is allowed. The time is recorded only when a
        // try is allowed. Tried at t=0: refused at 60 s, allowed at 91 s.
        if ((attempts[key] ?: 0L) > now - 90_000) false
        else { attempts[key] = now; true }
    }

    // ── The glue ────────────────────────────────────────────────────────

    /**
     * A page finished loading in [tabId]: if it is a login page on one of our hosts and this
     * profile is enrolled, replace the login page with a signed link. On the Control host a
     * non-login page may enrol the device instead.
     */
    suspend fun onPageLoaded(tabId: String, profile: ProfileRow?, wv: WebView, url: String) {
        if (profile == null || profile.account.isNullOrBlank()) return
        // URI.host is null for URLs without a host, e.g. about:blank, so such pages are skipped.
        val host = try { URI(url).host } catch (e: Exception) { return } ?: return
        if (!isOwnHost(host)) return
        val action = unquote(eval(wv, LOGIN_PROBE))
        if (action != "login") {
            // Not the login page — this may be the enrolment moment instead.
            if (host == "control.idp.example" && !isEnrolled(profile.id) && mayTry(tabId, "enrol")) {
                enrol(wv, profile)
            }
            return
        }
        // isEnrolled is checked first, so an unenrolled profile never uses up the 90-second slot.
        if (!isEnrolled(profile.id) || !mayTry(tabId, host)) return

        Log.info("sso", "login page on $host in ${profile.id}: asking Control for a link")
        // Return to the page that was asked for.
        val link = loginUrl(profile.id, host, url) ?: return
        // WebView methods must be called on the main thread.
        withContext(Dispatchers.Main) { wv.loadUrl(link) }
    }
}
