/*
 * Room entity for table sync_outbox; each row records a table name, key, nullable data and
 * timestamp.
 */
package co.welriro.browser.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_outbox")
data class OutboxRow(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "tbl") val tbl: String,
    val key: String,
    val data: String?,
    val ts: Long,
)
