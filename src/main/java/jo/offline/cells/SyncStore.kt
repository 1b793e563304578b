/*
 * Keeps the app's local state in one SQLite database: key/value settings, an outbox of JSON
 * payloads waiting for upload, a table of shared cell positions that is replaced wholesale, an
 * append-only reading history and an archive for outbox rows set aside by policy. Typed properties
 * wrap get and set on the settings table, so each property is a single row keyed by a fixed
 * string. An upload pass calls enqueue, reads the oldest rows with pending, then calls remove on
 * success or markFailed on error. Public methods are @Synchronized on the instance, and the
 * companion hands out one instance per process.
 */
package jo.offline.cells

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/** Settings, the offline upload queue, shared cells and the reading history. */
class SyncStore(context: Context, name: String = "sync.db") :
    SQLiteOpenHelper(context, name, null, 3) {

    /**
     * One outbox row as read by pending. attempts counts markFailed calls for that id.
     */
    data class Pending(val id: Long, val kind: String, val payload: String, val attempts: Int)

    companion object {
        /** One shared store per process, built lazily on the application context. */
        @Volatile private var instance: SyncStore? = null
        fun get(context: Context): SyncStore = instance ?: synchronized(this) {
            instance ?: SyncStore(context.applicationContext).also { instance = it }
        }
    }


    /**
     * Copies rows into policy_archive, creating that table on first use. The same fixed reason
     * text goes on each copy. INSERT OR IGNORE keeps a repeated outbox id from failing the batch.
     * The outbox rows themselves are left in place.
     */
    @Synchronized fun archiveByPolicy(rows: List<Pending>) {
        if (rows.isEmpty()) return
        writableDatabase.run {
            beginTransaction()
            try {
                execSQL("CREATE TABLE IF NOT EXISTS policy_archive(outbox_id INTEGER PRIMARY KEY,kind TEXT NOT NULL,payload TEXT NOT NULL,reason TEXT NOT NULL)")
                for (r in rows) execSQL("INSERT OR IGNORE INTO policy_archive VALUES(?,?,?,?)", arrayOf(r.id, r.kind, r.payload, "radio_only_v1 excludes GPS or unknown legacy position provenance"))
                setTransactionSuccessful()
            } finally { endTransaction() }
        }
    }

    /**
     * Only fresh installs reach this, so settings and outbox exist here alone. Upgrades add only
     * the later tables.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT)")
        db.execSQL(
            "CREATE TABLE outbox(id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, " +
                "payload TEXT NOT NULL, created INTEGER NOT NULL, attempts INTEGER NOT NULL DEFAULT 0, last_error TEXT)",
        )
        createShared(db)
        createHistory(db)
    }

    /**
     * Steps are cumulative: a version 1 database gets both shared_cells and reading_history, and a
     * version 2 database gets only reading_history.
     */
    override fun onUpgrade(db: SQLiteDatabase, old: Int, newVersion: Int) {
        if (old < 2) createShared(db)
        if (old < 3) createHistory(db)
    }

    private fun createHistory(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE IF NOT EXISTS reading_history(id INTEGER PRIMARY KEY AUTOINCREMENT,payload TEXT NOT NULL)")

    /**
     * Appends the JSON text as one row. Nothing here trims the history.
     */
    @Synchronized fun recordReading(payload: JSONObject) = writableDatabase.run {
        beginTransaction(); try { execSQL("INSERT INTO reading_history(payload) VALUES(?)", arrayOf(payload.toString())); setTransactionSuccessful() } finally { endTransaction() }
    }

    private fun createShared(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE IF NOT EXISTS shared_cells(" +
            "radio TEXT NOT NULL, mcc INTEGER NOT NULL, mnc INTEGER NOT NULL, area INTEGER NOT NULL, cell INTEGER NOT NULL, " +
            "lat REAL NOT NULL, lon REAL NOT NULL, range INTEGER NOT NULL, samples INTEGER NOT NULL, updated INTEGER NOT NULL, " +
            "PRIMARY KEY(radio,mcc,mnc,area,cell))",
    )

    /**
     * Clear and refill run in one transaction, so a failure leaves the previous set intact. An
     * empty list empties the table. Duplicate keys in the list keep the last entry through INSERT
     * OR REPLACE.
     */
    @Synchronized
    fun replaceSharedCells(cells: List<SharedCell>) {
        writableDatabase.run {
            beginTransaction()
            try {
                delete("shared_cells", null, null)
                for (c in cells) execSQL(
                    "INSERT OR REPLACE INTO shared_cells VALUES(?,?,?,?,?,?,?,?,?,?)",
                    arrayOf(c.key.radio, c.key.mcc, c.key.mnc, c.key.area, c.key.cell, c.lat, c.lon, c.range, c.samples, c.updated),
                )
                setTransactionSuccessful()
            } finally { endTransaction() }
        }
    }

    data class SharedCell(val key: CellKey, val lat: Double, val lon: Double, val range: Long, val samples: Long, val updated: Long)

    /**
     * moveToFirst always succeeds because COUNT(*) returns one row, giving 0 on an empty table.
     */
    @Synchronized fun sharedCount(): Long =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM shared_cells", null).use { it.moveToFirst(); it.getLong(0) }

    /** Shared candidate only when updated within the last 90 days, with at least 3 samples and a range up to 10 km. */
    @Synchronized
    fun findShared(k: CellKey, wallSeconds: Long): Match? = readableDatabase.rawQuery(
        "SELECT lat,lon,range,samples,updated FROM shared_cells WHERE radio=? AND mcc=? AND mnc=? AND area=? AND cell=? AND updated>=? AND updated<=? AND samples>=3 AND range<=10000",
        arrayOf(k.radio, k.mcc.toString(), k.mnc.toString(), k.area.toString(), k.cell.toString(), (wallSeconds - 90L*24*60*60).toString(), wallSeconds.toString()),
    ).use { c ->
        if (!c.moveToFirst()) null
        else Match(c.getDouble(0), c.getDouble(1), c.getLong(2), c.getLong(3), c.getLong(4),
            source = "تعلّم مشترك من مركز العمليات — أماكن استقبال سجّلتها هواتف أخرى؛ ليست موقع البرج",
            learned = true)
    }

    /**
     * Numeric settings read as 0 when the row is missing or not a number. Nullable ones return
     * null when unset.
     */
    var radiomapAt: Long get() = get("radiomap_at")?.toLongOrNull() ?: 0
        set(v) = set("radiomap_at", v.toString())
    var celldbVersion: String? get() = get("celldb_version")
        set(v) = set("celldb_version", v)
    var celldbAt: Long get() = get("celldb_at")?.toLongOrNull() ?: 0
        set(v) = set("celldb_at", v.toString())
    var deltaVersion: String? get() = get("delta_version")
        set(v) = set("delta_version", v)
    var deltaAt: Long get() = get("delta_at")?.toLongOrNull() ?: 0
        set(v) = set("delta_at", v.toString())
    var deltaCells: Long get() = get("delta_cells")?.toLongOrNull() ?: 0
        set(v) = set("delta_cells", v.toString())

    /**
     * Merges cells whose match is none or inferred into the stored list, deduplicated by
     * radio/mcc/mnc/area/cell. A missing part becomes "null" in the key. The list stops growing at
     * 64 entries, and later new keys are dropped silently. A stored list that ends up empty
     * deletes the setting.
     */
    @Synchronized fun addUnmatched(cells: JSONArray) {
        val old = unmatched(); val seen = (0 until old.length()).map{old.getJSONObject(it)}.map{"${it.opt("radio")}/${it.opt("mcc")}/${it.opt("mnc")}/${it.opt("area")}/${it.opt("cell")}"}.toMutableSet()
        for (i in 0 until cells.length()) { val c = cells.getJSONObject(i)
            if (!c.isNull("radio") && !c.isNull("cell") && c.optString("match") in setOf("none","inferred")) {
                val key = "${c.opt("radio")}/${c.opt("mcc")}/${c.opt("mnc")}/${c.opt("area")}/${c.opt("cell")}"
                // get throws JSONException when a qualifying cell lacks mcc, mnc or area, so the
                // call ends before anything is saved.
                if (seen.add(key) && old.length() < 64) old.put(JSONObject().put("radio",c.get("radio")).put("mcc",c.get("mcc")).put("mnc",c.get("mnc")).put("area",c.get("area")).put("cell",c.get("cell")).put("registered", c.optBoolean("registered")).put("match", c.optString("match")))
            } }
        set("unmatched", if (old.length() == 0) null else old.toString())
    }
    @Synchronized fun unmatched(): JSONArray = get("unmatched")?.let(::JSONArray) ?: JSONArray()
    @Synchronized fun clearUnmatched() = set("unmatched", null)

    @Synchronized fun get(key: String): String? = readableDatabase.rawQuery(
        "SELECT value FROM settings WHERE key=?", arrayOf(key),
    ).use { c -> if (c.moveToFirst()) c.getString(0) else null }

    /**
     * A null value deletes the row, which is how every nullable property clears itself.
     */
    @Synchronized fun set(key: String, value: String?) {
        if (value == null) writableDatabase.delete("settings", "key=?", arrayOf(key))
        else writableDatabase.execSQL("INSERT OR REPLACE INTO settings(key,value) VALUES(?,?)", arrayOf(key, value))
    }

    var serverUrl: String?
        get() = get("server_url")
        set(v) = set("server_url", v)
    var deviceToken: String?
        get() = get("device_token")
        set(v) = set("device_token", v)
    var deviceId: Long?
        get() = get("device_id")?.toLongOrNull()
        set(v) = set("device_id", v?.toString())
    var deviceName: String?
        get() = get("device_name")
        set(v) = set("device_name", v)
    var owner: String?
        get() = get("owner")
        set(v) = set("owner", v)
    /**
     * Defaults to true: only a stored "0" turns it off.
     */
    var autoSend: Boolean
        get() = get("auto_send") != "0"
        set(v) = set("auto_send", if (v) "1" else "0")
    var lastSyncAt: Long
        get() = get("last_sync_at")?.toLongOrNull() ?: 0
        set(v) = set("last_sync_at", v.toString())
    var lastError: String?
        get() = get("last_error")
        set(v) = set("last_error", v)
    var samplesWatermark: Long
        get() = get("samples_watermark")?.toLongOrNull() ?: 0
        set(v) = set("samples_watermark", v.toString())
    var fingerprintsWatermark: Long
        get() = get("fingerprints_watermark")?.toLongOrNull() ?: 0
        set(v) = set("fingerprints_watermark", v.toString())

    /**
     * Both values must be set. unpair clears deviceToken but keeps serverUrl, so it makes this
     * false.
     */
    val paired: Boolean get() = serverUrl != null && deviceToken != null

    @Synchronized
    fun enqueue(kind: String, payload: JSONObject): Long {
        writableDatabase.execSQL(
            "INSERT INTO outbox(kind,payload,created) VALUES(?,?,?)",
            arrayOf(kind, payload.toString(), System.currentTimeMillis()),
        )
        return readableDatabase.rawQuery("SELECT last_insert_rowid()", null)
            .use { it.moveToFirst(); it.getLong(0) }
    }

    @Synchronized
    fun pending(limit: Int = 100): List<Pending> = readableDatabase.rawQuery(
        "SELECT id,kind,payload,attempts FROM outbox ORDER BY id LIMIT ?",
        arrayOf(limit.toString()),
    ).use { c ->
        buildList {
            while (c.moveToNext()) add(Pending(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3)))
        }
    }

    @Synchronized
    fun pendingCount(): Long =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM outbox", null)
            .use { it.moveToFirst(); it.getLong(0) }

    @Synchronized
    fun remove(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        // The ids are Longs, so the joined list holds only digits and commas.
        writableDatabase.execSQL("DELETE FROM outbox WHERE id IN (${ids.joinToString(",")})")
    }

    @Synchronized
    fun markFailed(ids: Collection<Long>, error: String) {
        if (ids.isEmpty()) return
        writableDatabase.execSQL(
            "UPDATE outbox SET attempts=attempts+1,last_error=? WHERE id IN (${ids.joinToString(",")})",
            arrayOf(error),
        )
    }

    /** Drops the pairing credentials; the outbox is cleared only when clearQueue is set. */
    @Synchronized
    fun unpair(clearQueue: Boolean) {
        deviceToken = null
        deviceId = null
        owner = null
        lastError = null
        if (clearQueue) writableDatabase.delete("outbox", null, null)
    }
}
