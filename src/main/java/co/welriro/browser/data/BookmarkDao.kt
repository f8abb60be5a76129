package co.welriro.browser.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Bookmarks per profile, keyed for sync by (profileId, url); all() is a reactive stream. */
@Dao
interface BookmarkDao {
    @Query("SELECT * FROM bookmarks WHERE profileId = :profileId ORDER BY sort, id")
    fun all(profileId: String): Flow<List<BookmarkRow>>

    /**
     * Same ordering as all(), read once.
     */
    @Query("SELECT * FROM bookmarks WHERE profileId = :profileId ORDER BY sort, id")
    suspend fun list(profileId: String): List<BookmarkRow>

    @Query("SELECT COUNT(*) FROM bookmarks WHERE profileId = :profileId AND url = :url")
    suspend fun countUrl(profileId: String, url: String): Int

    @Insert
    suspend fun insert(row: BookmarkRow)

    @Query("DELETE FROM bookmarks WHERE profileId = :profileId AND url = :url")
    suspend fun remove(profileId: String, url: String)

    @Query("UPDATE bookmarks SET title = :title WHERE id = :id")
    suspend fun rename(id: Long, title: String)

    @Query("SELECT * FROM bookmarks WHERE profileId = :profileId AND url = :url LIMIT 1")
    suspend fun find(profileId: String, url: String): BookmarkRow?

    /** Every profile's bookmarks, for a full sync upload. */
    @Query("SELECT * FROM bookmarks")
    suspend fun everything(): List<BookmarkRow>
}
