/*
 * Keeps reference cell positions in SQLite, keyed by radio, mcc, mnc, area and cell. The table is
 * seeded from a bundled JSON asset when the database is created and can later be replaced from new
 * JSON of the same shape. Every document goes through parse, which checks all cells before write
 * runs, so a bad document throws before any row is written. Each row stores the whole cell object
 * as text, and find rebuilds a Match from it.
 */
package jo.offline.cells

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

class ExternalCellStore(
    private val context: Context,
    name: String = "external-cells.db",
) : SQLiteOpenHelper(context, name, null, 2) {
    data class Row(val key: CellKey, val payload: JSONObject) {
        /**
         * The source label joins the source name, the date part (first ten characters) of
         * retrieved_at and a note that the measurement date is unknown; kind "area_fallback" sets
         * areaFallback.
         */
        fun match() = Match(payload.getDouble("lat"), payload.getDouble("lon"), payload.getLong("range"), 0L, 0L,
            source = payload.getString("source") + " — جُلب " + payload.getString("retrieved_at").take(10) + "؛ تاريخ القياس غير معروف",
            areaFallback = payload.getString("kind") == "area_fallback")
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE refs(radio TEXT,mcc INTEGER,mnc INTEGER,area INTEGER,cell INTEGER,payload TEXT NOT NULL,PRIMARY KEY(radio,mcc,mnc,area,cell))")
        db.execSQL("CREATE TABLE history(payload TEXT PRIMARY KEY)")
        // Seeding uses the same parse as replace, so a malformed asset makes creation throw.
        write(db, parse(JSONObject(context.assets.open("external-cells.json").bufferedReader().use { it.readText() })))
    }

    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
        // Upgrading only adds history when it is absent and fills it with the payloads already in
        // refs; refs is left unchanged.
        db.execSQL("CREATE TABLE IF NOT EXISTS history(payload TEXT PRIMARY KEY)")
        db.execSQL("INSERT OR IGNORE INTO history SELECT payload FROM refs")
    }
    fun replace(json: JSONObject): Int {
        // The whole document is parsed before the transaction opens, and all inserts share one
        // transaction, so a failure part way rolls every insert back.
        val rows = parse(json); val db = writableDatabase; db.beginTransaction()
        try { write(db, rows); db.setTransactionSuccessful() } finally { db.endTransaction() }
        // Keys already in refs but absent from json stay as they are; the count is of parsed rows
        // only.
        return rows.size
    }

    fun find(k: CellKey): Match? = readableDatabase.rawQuery(
        "SELECT payload FROM refs WHERE radio=? AND mcc=? AND mnc=? AND area=? AND cell=?",
        arrayOf(k.radio, k.mcc.toString(), k.mnc.toString(), k.area.toString(), k.cell.toString()),
    ).use { if (it.moveToFirst()) Row(k, JSONObject(it.getString(0))).match() else null }

    fun count(): Long = readableDatabase.rawQuery("SELECT COUNT(*) FROM refs", null).use { it.moveToFirst(); it.getLong(0) }

    companion object {
        // Reads a whole, finite, non-negative number no larger than max.
        private fun JSONObject.integerField(n: String, max: Long): Long {
            // Reading the field both as a double and as a long rejects fractions: 416.5 reads as
            // 416 through getLong, and 416.0 differs from 416.5, so require fails.
            val d = getDouble(n); val v = getLong(n); require(d.isFinite() && d == v.toDouble() && v in 0..max); return v
        }

        fun parse(json: JSONObject): List<Row> {
            // A failed check throws IllegalArgumentException and a missing field throws from
            // org.json, so one bad cell rejects the whole document.
            require(json.getInt("schema_version") == 1); val cells = json.getJSONArray("cells"); require(cells.length() <= 10000)
            val keys = HashSet<CellKey>(); val rows = ArrayList<Row>(cells.length())
            for (i in 0 until cells.length()) {
                val c = cells.getJSONObject(i)
                val k = CellKey(c.getString("radio"), c.integerField("mcc", 999).toInt(), c.integerField("mnc", 999).toInt(),
                    c.integerField("area", 0x7ffffffe).toInt(), c.integerField("cell", 0xfffffff))
                require(k.radio == "LTE" && k.mcc == 416 && k.mnc in setOf(1, 3, 77))
                require(c.getDouble("lat") in 29.0..33.6); require(c.getDouble("lon") in 34.8..39.5)
                require(c.integerField("range", 100_000) > 0); require(c.getString("source") == "Mylnikov Open Data" && c.getString("source_url") == "https://www.mylnikov.org/")
                require(c.getString("kind") in setOf("cell_lookup", "area_fallback"))
                // measurement_at must be present and null; keys.add returns false for a repeated
                // key, so duplicates within one document fail.
                require(c.getString("retrieved_at").matches(Regex("""\d{4}-\d{2}-\d{2}T.+"""))); require(c.has("measurement_at") && c.isNull("measurement_at")); require(keys.add(k))
                rows += Row(k, c)
            }
            return rows
        }

        private fun write(db: SQLiteDatabase, rows: List<Row>) {
            for (r in rows) {
                val k = r.key
                // history is keyed by the full payload text, so it gains each distinct payload,
                // while refs keeps only the latest payload per key.
                db.execSQL("INSERT OR IGNORE INTO history VALUES(?)", arrayOf(r.payload.toString()))
                db.execSQL("INSERT OR REPLACE INTO refs VALUES(?,?,?,?,?,?)", arrayOf(k.radio, k.mcc, k.mnc, k.area, k.cell, r.payload.toString()))
            }
        }
    }
}
