package co.welriro.browser.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Pinned apps; forProfile() also holds the apps for everyone (null profileId). */
@Dao
interface AppDao {
    @Query("SELECT * FROM apps WHERE profileId = :profileId OR profileId IS NULL ORDER BY sort, rowid")
    fun forProfile(profileId: String): Flow<List<AppRow>>

    @Query("SELECT * FROM apps ORDER BY sort, rowid")
    fun all(): Flow<List<AppRow>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: AppRow)

    @Query("DELETE FROM apps WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Same ordering as all(), read once.
     */
    @Query("SELECT * FROM apps ORDER BY sort, rowid")
    suspend fun list(): List<AppRow>
}
