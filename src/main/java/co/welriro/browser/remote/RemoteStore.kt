/*
 * Keeps remote-access state in Secrets under fixed keys. Identities and the host token come from
 * Secrets.ensure with random-hex generators; the name and host flag are read and written directly.
 * Helpers and paired PCs are each stored as one JSON array string. Every change parses the whole
 * list, edits it in memory and writes the whole list back. Lookups by id parse the list again on
 * each call.
 */
package co.welriro.browser.remote

import android.os.Build

import co.welriro.browser.core.Log
import co.welriro.browser.core.Secrets

import org.json.JSONArray
import org.json.JSONObject

/**
 * Remote state kept in Secrets: this device's identity, the host token, the saved helpers,
 * and the PCs this device has paired to.
 */
object RemoteStore {

    val deviceId get() = Secrets.ensure("remote.device") { "android-" + RemoteCrypto.randomHex(8) }
    val hostToken get() = Secrets.ensure("remote.host.token") { RemoteCrypto.randomHex(32) }
    val viewerId get() = Secrets.ensure("remote.viewer") { "helper-" + RemoteCrypto.randomHex(8) }

    /**
     * A stored name that is missing or blank falls back to Build.MODEL, and then to "Android" if
     * that is null.
     */
    var deviceName: String
        get() = Secrets.get("remote.name")?.takeIf { it.isNotBlank() } ?: Build.MODEL ?: "Android"
        set(v) = Secrets.set("remote.name", v)

    /**
     * Only the exact string "1" reads as true, so a missing key or any other value means disabled.
     */
    var hostEnabled: Boolean
        get() = Secrets.get("remote.host.enabled") == "1"
        set(v) = Secrets.set("remote.host.enabled", if (v) "1" else "0")

    // --- helpers ---

    fun helpers(): MutableList<Helper> {
        // Any parse failure, such as malformed JSON or one entry lacking ViewerId or Key, returns
        // an empty list and drops every entry, not just the bad one.
        return try {
            val arr = JSONArray(Secrets.get("remote.helpers") ?: "[]")
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // Missing optional fields default to an empty name, attended (false) and a Paired
                // time of 0.
                Helper(o.getString("ViewerId"), o.optString("Name"), o.getString("Key"),
                       o.optBoolean("Unattended"), o.optLong("Paired"))
            }.toMutableList()
        } catch (_: Exception) { mutableListOf() }
    }

    /**
     * Overwrites the whole stored array, and the field names must match the ones helpers() reads.
     */
    fun saveHelpers(list: List<Helper>) {
        val arr = JSONArray(list.map {
            JSONObject().put("ViewerId", it.viewerId).put("Name", it.name).put("Key", it.key)
                .put("Unattended", it.unattended).put("Paired", it.paired)
        })
        Secrets.set("remote.helpers", arr.toString())
    }

    fun helper(viewerId: String) = helpers().firstOrNull { it.viewerId == viewerId }

    fun upsertHelper(h: Helper) {
        val list = helpers()
        // Removing by viewerId before adding keeps ids unique, and the updated helper moves to the
        // end of the list.
        list.removeAll { it.viewerId == h.viewerId }
        list.add(h)
        saveHelpers(list)
        Log.info("remote", "helper saved ${h.viewerId} '${h.name}' unattended=${h.unattended}")
    }

    fun removeHelper(viewerId: String) {
        val list = helpers()
        list.removeAll { it.viewerId == viewerId }
        // The list is saved even when no entry matched.
        saveHelpers(list)
        Log.info("remote", "helper removed $viewerId")
    }

    // --- paired PCs ---

    fun pcs(): MutableList<PairedPc> {
        // As with helpers(), one bad entry makes the whole list read as empty.
        return try {
            val arr = JSONArray(Secrets.get("remote.pcs") ?: "[]")
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                PairedPc(o.getString("DeviceId"), o.optString("Name"), o.getString("Key"), o.optLong("Paired"))
            }.toMutableList()
        } catch (_: Exception) { mutableListOf() }
    }

    fun savePcs(list: List<PairedPc>) {
        val arr = JSONArray(list.map {
            JSONObject().put("DeviceId", it.deviceId).put("Name", it.name).put("Key", it.key).put("Paired", it.paired)
        })
        Secrets.set("remote.pcs", arr.toString())
    }

    fun pc(deviceId: String) = pcs().firstOrNull { it.deviceId == deviceId }

    fun upsertPc(p: PairedPc) {
        val list = pcs()
        // A re-paired PC replaces its old entry and moves to the end of the list.
        list.removeAll { it.deviceId == p.deviceId }
        list.add(p)
        savePcs(list)
        Log.info("remote", "paired PC saved ${p.deviceId} '${p.name}'")
    }

    fun removePc(deviceId: String) {
        val list = pcs()
        list.removeAll { it.deviceId == deviceId }
        savePcs(list)
        Log.info("remote", "paired PC removed $deviceId")
    }
}
