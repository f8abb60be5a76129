package co.welriro.browser.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Bookmark of a profile; id 0 lets Room assign the key on insert. created is in epoch seconds.
 */
@Entity(tableName = "bookmarks")
data class BookmarkRow(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val profileId: String,
    val url: String,
    val title: String?,
    val folder: String = "",
    val sort: Int = 0,
    val created: Long,
)
