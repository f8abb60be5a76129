/*
 * Stores string secrets in encrypted preferences under an AES-256-GCM master key, or in private
 * preferences if building those throws. init must run before get, set or ensure, since prefs is
 * lateinit and throws when unset. The fallback uses a different file name, so values saved in one
 * store are not visible from the other.
 */
package co.welriro.browser.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Device-bound secret storage: Android Keystore-backed encrypted preferences,
 * falling back to private preferences when encryption is unavailable.
 */
object Secrets {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = try {
            val key = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context, "secrets", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            Log.error("secrets", "encrypted prefs unavailable, falling back to private prefs", e)
            context.getSharedPreferences("secrets-plain", Context.MODE_PRIVATE)
        }
    }

    fun get(key: String): String? = prefs.getString(key, null)

    fun set(key: String, value: String?) {
        val editor = prefs.edit()
        // A null value removes the key rather than storing null.
        if (value == null) editor.remove(key) else editor.putString(key, value)
        // apply writes to disk in the background, but get sees the new value immediately.
        editor.apply()
    }

    /** Read, or create-and-store if absent or empty. */
    fun ensure(key: String, make: () -> String): String {
        get(key)?.let { if (it.isNotEmpty()) return it }
        // An empty stored value counts as absent and is replaced; only the key name is logged,
        // never the value.
        val v = make()
        set(key, v)
        Log.info("secrets", "generated $key")
        return v
    }
}
