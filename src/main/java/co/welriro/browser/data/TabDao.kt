/*
 * Loads, clears and bulk-inserts saved tabs one window at a time; insertAll replaces rows with
 * matching ids.
 */
package co.welriro.browser.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Tab queries, per window. */
@Dao
interface TabDao {
    /**
     * Returns tabs in stored position order; empty list when the window has none.
     */
    @Query("SELECT * FROM tabs WHERE `window` = :window ORDER BY position")
    suspend fun load(window: String): List<TabRow>

    @Query("DELETE FROM tabs WHERE `window` = :window")
    suspend fun clear(window: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<TabRow>)
}
