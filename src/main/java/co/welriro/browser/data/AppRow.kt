package co.welriro.browser.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Pinned app (a site opened in a profile). A null profileId means the app is for everyone.
 */
@Entity(tableName = "apps")
data class AppRow(
    @PrimaryKey val id: String,
    val name: String,
    val kind: String = "url",
    val target: String,
    val profileId: String? = null,
    val icon: String? = null,
    val sort: Int = 0,
    val category: String = "Pinned",
)
