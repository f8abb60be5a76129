package co.welriro.browser.data

import androidx.room.Entity

/**
 * A host hidden from a profile's top sites; the pair is the key, so a host is hidden once.
 */
@Entity(tableName = "hidden_hosts", primaryKeys = ["profileId", "host"])
data class HiddenHostRow(
    val profileId: String,
    val host: String,
)
