package co.welriro.browser.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Profile row. A profile is private when `guarded` is 1.
 */
@Entity(tableName = "profiles")
data class ProfileRow(
    @PrimaryKey val id: String,
    val name: String,
    val color: String,
    val sort: Int = 0,
    val guarded: Int = 0,
    val avatar: String? = null,
    val account: String? = null,
) {
    /**
     * Only exactly 1 counts; any other value is not private.
     */
    val isPrivate: Boolean get() = guarded == 1
}
