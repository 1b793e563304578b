/*
 * Keeps track points as JSON text in SQLite, with a queued flag marking those already handed to
 * SyncStore. TrackService appends and then stages each point, and recent and total read the table
 * back.
 */
package jo.offline.cells

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

class TrackStore(context: Context, name: String = "tracks.db") :
    SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // queued defaults to 0, so each new point waits for stage.
        db.execSQL("CREATE TABLE points(id INTEGER PRIMARY KEY AUTOINCREMENT,payload TEXT NOT NULL,queued INTEGER NOT NULL DEFAULT 0)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun append(p: JSONObject) = writableDatabase.execSQL("INSERT INTO points(payload) VALUES(?)", arrayOf(p.toString()))
    /**
     * Takes the newest 2000 by id and reverses them so the oldest comes first.
     */
    fun recent(): List<JSONObject> = readableDatabase.rawQuery("SELECT payload FROM points ORDER BY id DESC LIMIT 2000", null).use { c ->
        buildList { while (c.moveToNext()) add(JSONObject(c.getString(0))) }.reversed()
    }
    fun total(): Long = readableDatabase.rawQuery("SELECT COUNT(*) FROM points", null).use { it.moveToFirst(); it.getLong(0) }
    fun stage(context: Context, store: SyncStore = SyncStore.get(context)) {
        // When the store is not paired or auto-send is off, points stay unqueued and are picked up
        // by a later call.
        if (!store.paired || !store.autoSend) return
        // Takes up to 500 of the oldest unqueued points per call. A gap point has no report, so
        // only its reading is enqueued.
        readableDatabase.rawQuery("SELECT id,payload FROM points WHERE queued=0 ORDER BY id LIMIT 500", null).use { c ->
            while (c.moveToNext()) {
                val p = JSONObject(c.getString(1))
                p.optJSONObject("report")?.let { store.enqueue("estimate", it) }
                p.optJSONObject("reading")?.let { store.enqueue("readings", it) }
                // Marking the point queued keeps later calls from enqueuing it again.
                writableDatabase.execSQL("UPDATE points SET queued=1 WHERE id=?", arrayOf(c.getLong(0)))
            }
        }
    }
}
