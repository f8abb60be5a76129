/*
 * Reads and writes the profiles table through Room; the Flow query and the one-shot query use the
 * same list order.
 */
package co.welriro.browser.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Profiles CRUD; all() is a reactive stream of every profile. */
@Dao
interface ProfileDao {
    /**
     * Re-emits on every profiles table change; equal sort values fall back to rowid order.
     */
    @Query("SELECT * FROM profiles ORDER BY sort, rowid")
    fun all(): Flow<List<ProfileRow>>

    @Query("SELECT * FROM profiles ORDER BY sort, rowid")
    suspend fun list(): List<ProfileRow>

    @Query("SELECT * FROM profiles WHERE id = :id")
    suspend fun get(id: String): ProfileRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(p: ProfileRow)

    /**
     * Deleting an unknown id is a no-op.
     */
    @Query("DELETE FROM profiles WHERE id = :id")
    suspend fun delete(id: String)

    @Query("SELECT COUNT(*) FROM profiles")
    suspend fun count(): Int
}
