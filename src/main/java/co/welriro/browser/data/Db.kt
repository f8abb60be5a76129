package co.welriro.browser.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The app's Room database; one instance per process, from [get]. */
@Database(
    entities = [ProfileRow::class, SettingRow::class, TabRow::class, HistoryRow::class, BookmarkRow::class,
        AppRow::class, HiddenHostRow::class, OutboxRow::class],
    version = 1,
    exportSchema = false,
)
abstract class Db : RoomDatabase() {
    abstract fun profiles(): ProfileDao
    abstract fun settings(): SettingDao
    abstract fun tabs(): TabDao
    abstract fun history(): HistoryDao
    abstract fun bookmarks(): BookmarkDao
    abstract fun apps(): AppDao
    abstract fun hidden(): HiddenHostDao
    abstract fun outbox(): OutboxDao

    companion object {
        @Volatile private var instance: Db? = null

        fun get(context: Context): Db = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, Db::class.java, "welriro.db")
                .build().also { instance = it }
        }
    }
}
