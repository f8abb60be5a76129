package co.welriro.browser.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/** Sync outbox: changes wait here, oldest first, until a push deletes them. */
@Dao
interface OutboxDao {
    @Insert
    suspend fun insert(row: OutboxRow)

    @Query("SELECT COUNT(*) FROM sync_outbox")
    suspend fun count(): Int

    @Query("SELECT * FROM sync_outbox ORDER BY id LIMIT :limit")
    suspend fun take(limit: Int): List<OutboxRow>

    @Query("DELETE FROM sync_outbox WHERE id IN (:ids)")
    suspend fun deleteIds(ids: List<Long>)

    @Query("DELETE FROM sync_outbox")
    suspend fun clear()
}
