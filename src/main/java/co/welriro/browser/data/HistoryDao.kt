package co.welriro.browser.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/** History per profile; newest visits first unless a query says otherwise. */
@Dao
interface HistoryDao {
    @Query("SELECT * FROM history WHERE profileId = :profileId AND url = :url LIMIT 1")
    suspend fun find(profileId: String, url: String): HistoryRow?

    @Insert
    suspend fun insert(row: HistoryRow)

    @Update
    suspend fun update(row: HistoryRow)

    @Query("UPDATE history SET title = :title WHERE profileId = :profileId AND url = :url")
    suspend fun updateTitle(profileId: String, url: String, title: String)

    @Query("SELECT * FROM history WHERE profileId = :profileId ORDER BY lastVisit DESC, id DESC LIMIT :limit OFFSET :offset")
    suspend fun recent(profileId: String, limit: Int, offset: Int = 0): List<HistoryRow>

    /**
     * [pattern] is a LIKE pattern matched against url and title.
     */
    @Query("SELECT * FROM history WHERE profileId = :profileId AND (url LIKE :pattern OR title LIKE :pattern) ORDER BY visits DESC, lastVisit DESC LIMIT :limit")
    suspend fun search(profileId: String, pattern: String, limit: Int): List<HistoryRow>

    /** Most visited first. */
    @Query("SELECT * FROM history WHERE profileId = :profileId ORDER BY visits DESC, lastVisit DESC LIMIT :limit")
    suspend fun top(profileId: String, limit: Int): List<HistoryRow>

    @Query("SELECT * FROM history WHERE id = :id")
    suspend fun get(id: Long): HistoryRow?

    @Query("DELETE FROM history WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM history WHERE profileId IN (:profileIds)")
    suspend fun byProfiles(profileIds: List<String>): List<HistoryRow>

    @Query("DELETE FROM history WHERE profileId = :profileId")
    suspend fun clearAll(profileId: String)
}
