package co.welriro.browser.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One visited URL per profile; id 0 lets Room assign the key on insert. lastVisit is in epoch seconds.
 */
@Entity(tableName = "history")
data class HistoryRow(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val profileId: String,
    val url: String,
    val title: String?,
    val visits: Int,
    val lastVisit: Long,
)
