/*
 * Key-value store over the settings table; set replaces any existing row with the same key.
 */
package co.welriro.browser.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Settings KV; watch() is a reactive stream of one setting's value. */
@Dao
interface SettingDao {
    /**
     * Null means either no row for the key or a stored null value.
     */
    @Query("SELECT value FROM settings WHERE `key` = :key")
    suspend fun get(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun set(row: SettingRow)

    @Query("DELETE FROM settings WHERE `key` = :key")
    suspend fun delete(key: String)

    @Query("SELECT * FROM settings")
    suspend fun all(): List<SettingRow>

    /**
     * Emits again whenever the settings table changes.
     */
    @Query("SELECT value FROM settings WHERE `key` = :key")
    fun watch(key: String): Flow<String?>
}
