/*
 * Room entity for one settings row; key is the primary key.
 */
package co.welriro.browser.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "settings")
data class SettingRow(
    @PrimaryKey val `key`: String,
    val value: String?,
)
