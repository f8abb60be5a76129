/*
 * Wraps the Room database in one helper object per table (profiles, settings, history, bookmarks,
 * apps, hidden hosts), and most of their write methods change the table through its DAO and then
 * queue the same change with Sync.enqueue. Each sync entry is a table name, a key (often
 * "profileId|value"), and either a field map for an upsert or null for a removal. Read methods
 * return Flows or suspend lists straight from the DAOs and never touch sync. History recording and
 * profile removal run their DB steps in a Room transaction, and the enqueue happens only after
 * that transaction returns.
 */
package co.welriro.browser.data

import androidx.room.withTransaction
import co.welriro.browser.core.Log
import co.welriro.browser.sync.Sync
import kotlinx.coroutines.flow.Flow

/**
 * Repository over the Room DB. Mutations are also queued for sync via [Sync.enqueue].
 */
class Stores(val db: Db) {
    /**
     * Unix time in whole seconds, e.g. 1_700_000_000_123 ms becomes 1_700_000_000; used for
     * bookmark creation and history lastVisit timestamps.
     */
    fun now() = System.currentTimeMillis() / 1000

    val profiles = Profiles()
    val settings = Settings()
    val history = History()
    val bookmarks = Bookmarks()
    val apps = Apps()
    val hidden = Hidden()

    // --- hidden_hosts: profile-scoped set of hidden hosts ---
    inner class Hidden {
        fun all(profileId: String): Flow<List<String>> = db.hidden().all(profileId)
        suspend fun add(profileId: String, host: String) {
            // Lowercasing makes "Example.COM" and "example.com" share one row and one sync key;
            // the log line still prints the caller's spelling.
            val h = host.lowercase()
            db.hidden().add(HiddenHostRow(profileId, h))
            // The key alone carries the data, so an empty map marks the host as present, while
            // remove sends null to mark it deleted.
            Sync.enqueue("hidden_hosts", "$profileId|$h", emptyMap())
            Log.info("history", "hidden $host for $profileId")
        }
        suspend fun remove(profileId: String, host: String) {
            val h = host.lowercase()
            db.hidden().remove(HiddenHostRow(profileId, h))
            Sync.enqueue("hidden_hosts", "$profileId|$h", null)
        }
    }

    inner class Apps {
        fun forProfile(profileId: String): Flow<List<AppRow>> = db.apps().forProfile(profileId)
        fun all(): Flow<List<AppRow>> = db.apps().all()
        suspend fun upsert(row: AppRow) {
            db.apps().upsert(row)
            // Every stored column except the id goes into the payload, so the sync side gets the
            // whole row.
            Sync.enqueue("apps", row.id, mapOf("name" to row.name, "kind" to row.kind, "target" to row.target, "profile_id" to row.profileId, "icon" to row.icon, "sort" to row.sort, "category" to row.category))
            Log.info("apps", "saved ${row.id} ${row.name} -> ${row.target} profile=${row.profileId}")
        }
        suspend fun delete(id: String) {
            db.apps().delete(id)
            Sync.enqueue("apps", id, null)
            Log.info("apps", "deleted $id")
        }
    }

    inner class Bookmarks {
        fun all(profileId: String): Flow<List<BookmarkRow>> = db.bookmarks().all(profileId)
        suspend fun list(profileId: String): List<BookmarkRow> = db.bookmarks().list(profileId)
        suspend fun exists(profileId: String, url: String): Boolean = db.bookmarks().countUrl(profileId, url) > 0
        /** Adds a bookmark unless the URL is already bookmarked for the profile. */
        suspend fun add(profileId: String, url: String, title: String, folder: String = "") {
            // A URL that is already bookmarked returns here, so neither a row nor a sync entry is
            // added.
            if (exists(profileId, url)) return
            val row = BookmarkRow(profileId = profileId, url = url, title = title, folder = folder, created = now())
            db.bookmarks().insert(row)
            // The key "profileId|url" matches the one remove builds, so a later removal targets
            // this entry; sort is whatever BookmarkRow defaults it to.
            Sync.enqueue("bookmarks", "$profileId|$url", mapOf("title" to row.title, "folder" to row.folder, "sort" to row.sort, "created" to row.created))
            Log.info("bookmarks", "added $url for $profileId")
        }
        suspend fun remove(profileId: String, url: String) {
            db.bookmarks().remove(profileId, url)
            Sync.enqueue("bookmarks", "$profileId|$url", null)
            Log.info("bookmarks", "removed $url for $profileId")
        }
        /**
         * Renames by row id in the DB only; no sync entry is queued.
         */
        suspend fun rename(id: Long, title: String) { db.bookmarks().rename(id, title) }
    }

    inner class History {
        // URL prefixes that are never recorded.
        private val skip = listOf("about:", "data:", "javascript:", "file://", "welriro://", "chrome://", "intent://")

        suspend fun record(profileId: String, url: String, title: String?) {
            if (url.isBlank()) return
            // The match ignores case, so "JavaScript:void(0)" and "ABOUT:blank" are skipped too.
            if (skip.any { url.startsWith(it, ignoreCase = true) }) return
            // The lookup and the insert or update share one transaction, so the visit count is
            // read and written against the same row; the block's last expression is the row that
            // gets synced.
            val row = db.withTransaction {
                val existing = db.history().find(profileId, url)
                if (existing == null) {
                    val fresh = HistoryRow(profileId = profileId, url = url, title = title, visits = 1, lastVisit = now())
                    db.history().insert(fresh); fresh
                } else {
                    val nv = existing.visits + 1
                    // Each repeat visit adds one (3 becomes 4); a null or blank new title keeps
                    // the stored one.
                    val updated = existing.copy(visits = nv, lastVisit = now(), title = if (!title.isNullOrBlank()) title else existing.title)
                    db.history().update(updated); updated
                }
            }
            Sync.enqueue("history", "$profileId|$url", mapOf("title" to row.title, "visits" to row.visits, "last_visit" to row.lastVisit))
        }
        suspend fun updateTitle(profileId: String, url: String, title: String) {
            if (title.isBlank()) return
            // Only the DB title changes here; nothing is queued for sync.
            db.history().updateTitle(profileId, url, title)
        }
        suspend fun suggest(profileId: String, text: String, limit: Int = 8): List<HistoryRow> {
            val q = text.trim()
            // A query that trims to empty, such as "   ", falls back to the most recent rows.
            if (q.isEmpty()) return db.history().recent(profileId, limit)
            // Wrapping in % makes a substring LIKE pattern, e.g. "news" becomes "%news%".
            return db.history().search(profileId, "%$q%", limit)
        }
        suspend fun recent(profileId: String, limit: Int = 25, offset: Int = 0): List<HistoryRow> =
            db.history().recent(profileId, limit, offset)
        suspend fun top(profileId: String, limit: Int = 8): List<HistoryRow> =
            db.history().top(profileId, limit)
        suspend fun delete(id: Long) {
            // The row is read before deleting because its profileId and url are needed for the
            // sync key; an unknown id deletes nothing and queues nothing.
            val row = db.history().get(id)
            db.history().delete(id)
            if (row != null) Sync.enqueue("history", "${row.profileId}|${row.url}", null)
        }
        suspend fun clearAll(profileId: String) {
            // Rows are read before clearing so their sync keys can still be built afterwards.
            val rows = db.history().byProfiles(listOf(profileId))
            db.history().clearAll(profileId)
            // Queue a removal for every row that was cleared.
            for (row in rows) Sync.enqueue("history", "${row.profileId}|${row.url}", null)
            Log.info("history", "cleared all for $profileId (${rows.size} rows)")
        }
    }

    inner class Profiles {
        fun all(): Flow<List<ProfileRow>> = db.profiles().all()
        suspend fun list(): List<ProfileRow> = db.profiles().list()
        suspend fun get(id: String) = db.profiles().get(id)

        suspend fun add(id: String, name: String, color: String, guarded: Boolean, account: String? = null): ProfileRow {
            val existing = db.profiles().list()
            // The new profile sorts one past the current maximum; with no profiles the max
            // defaults to 0, so it gets 1.
            val sort = (existing.maxOfOrNull { it.sort } ?: 0) + 1
            // Slugify the requested id and append a counter until it is unique.
            val base = id.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "profile" }
            var newId = base
            var n = 2
            // E.g. "Work Stuff!" becomes "work-stuff"; if that id is taken, "work-stuff2", then
            // "work-stuff3". Note there is no dash before the counter.
            while (existing.any { it.id == newId }) { newId = base + n; n++ }
            // guarded is stored as 1 or 0, and the sixth field is always null for a new profile.
            val row = ProfileRow(newId, name, color, sort, if (guarded) 1 else 0, null, account)
            db.profiles().upsert(row)
            Sync.enqueue("profiles", newId, profileMap(row))
            Log.info("profiles", "added $newId private=$guarded")
            return row
        }

        suspend fun update(p: ProfileRow) {
            db.profiles().upsert(p)
            Sync.enqueue("profiles", p.id, profileMap(p))
        }

        suspend fun remove(id: String) {
            if (db.profiles().count() <= 1) return            // never delete the last profile
            // Drop the profile's history together with the profile.
            db.withTransaction {
                db.history().clearAll(id)
                db.profiles().delete(id)
            }
            // Only the profile removal is queued; the history rows cleared with it get no per-row
            // sync entries, unlike History.clearAll.
            Sync.enqueue("profiles", id, null)
            Log.info("profiles", "removed $id")
        }

        private fun profileMap(p: ProfileRow): Map<String, Any?> = mapOf(
            "name" to p.name, "color" to p.color, "sort" to p.sort, "guarded" to p.guarded, "account" to p.account,
        )
    }

    inner class Settings {
        suspend fun get(key: String): String? = db.settings().get(key)
        fun watch(key: String): Flow<String?> = db.settings().watch(key)

        suspend fun set(key: String, value: String?) {
            // A null value deletes the setting, and the payload below becomes null as well, so the
            // sync entry is a removal.
            if (value == null) db.settings().delete(key) else db.settings().set(SettingRow(key, value))
            Sync.enqueue("settings", key, value?.let { mapOf("value" to it) })
        }

        suspend fun getBool(key: String, dflt: Boolean): Boolean =
            when (val v = get(key)) { "1" -> true; "0" -> false; null -> dflt; else -> dflt }
    }
}
