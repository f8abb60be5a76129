package co.welriro.browser.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Hidden hosts per profile; all() streams the hosts of one profile. */
@Dao
interface HiddenHostDao {
    @Query("SELECT host FROM hidden_hosts WHERE profileId = :profileId ORDER BY host")
    fun all(profileId: String): Flow<List<String>>

    /**
     * Adding a host that is already hidden changes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun add(row: HiddenHostRow)

    @Delete
    suspend fun remove(row: HiddenHostRow)

    @Query("SELECT * FROM hidden_hosts")
    suspend fun everything(): List<HiddenHostRow>
}
