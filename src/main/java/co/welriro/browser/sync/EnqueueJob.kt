package co.welriro.browser.sync

import co.welriro.browser.data.OutboxRow
import co.welriro.browser.data.Stores
import org.json.JSONObject

/**
 * Add a pushable change to the outbox and schedule a pass. A null [data]
 * is stored as a null payload.
 */
internal suspend fun enqueueJob(tbl: String, key: String, data: Map<String, Any?>?) {
    Sync.stores.db.outbox().insert(
        OutboxRow(
            tbl = tbl,
            key = key,
            data = data?.let { JSONObject(it).toString() },
            ts = System.currentTimeMillis(),
        ),
    )
    // Recounted from the table after the insert, so pending covers every queued row, not only this
    // one.
    Sync.pending = Sync.stores.db.outbox().count()
    // When sync is off or not joined, the row stays queued and no push is scheduled.
    if (Sync.enabled && Sync.enrolled) {
        // History changes are marked dirty and pushed after a longer delay.
        if (tbl == "history") {
            Sync.historyDirty = true
            Sync.schedulePush(30_000)
        } else {
            Sync.schedulePush(2_000)
        }
    }
}
