package co.welriro.browser.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Stored tab row; booleans are kept as 0/1.
 */
@Entity(tableName = "tabs")
data class TabRow(
    @PrimaryKey val id: String,
    val profileId: String,
    val url: String,
    val title: String?,
    val position: Int,
    val pinned: Int = 0,
    val active: Int = 0,
    @ColumnInfo(name = "group_id") val groupId: String? = null,
    val favicon: String? = null,
    val zoom: Double? = null,
    @ColumnInfo(name = "is_private") val isPrivate: Int = 0,
    /** Window the tab belongs to; defaults to "main". */
    val window: String = "main",
)
