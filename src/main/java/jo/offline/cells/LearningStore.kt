/*
 * Keeps a local SQLite record of where cells and neighbour fingerprints were heard, and turns it
 * back into position matches. save and saveFingerprints accept a location fix only when it passes
 * the same freshness, accuracy and country checks, and skip anything already stored within 25 m.
 * find and findByFingerprint read recent rows and hand them to ReceptionMatcher and
 * NeighbourFingerprint for the estimate. samplesAfter and fingerprintsAfter page through rows by
 * ascending id. All reads and writes go through the helper's shared readable and writable
 * databases.
 */
package jo.offline.cells

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Schema version 4: a new file is built by onCreate at this version, while an older file is
 * brought up to it by onUpgrade.
 */
class LearningStore(context: Context, name: String = "learned-reception.db") :
    SQLiteOpenHelper(context, name, null, 4) {
    /**
     * A fresh database gets the current schema directly, including ta_m and operator_scope, so
     * none of the onUpgrade steps run for it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE samples(id INTEGER PRIMARY KEY, radio TEXT,mcc INTEGER,mnc INTEGER,area INTEGER,cell INTEGER,lat REAL,lon REAL,accuracy REAL,dbm INTEGER,recorded INTEGER,ta_m REAL)")
        // The index covers the five key columns that the shared where clause filters on in save
        // and find.
        db.execSQL("CREATE INDEX sample_key ON samples(radio,mcc,mnc,area,cell)")
        createFingerprints(db)
    }
    private fun createFingerprints(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS fingerprints(id INTEGER PRIMARY KEY, radio TEXT,mcc INTEGER,mnc INTEGER,arfcn INTEGER,pci INTEGER,dbm INTEGER,registered INTEGER,lat REAL,lon REAL,accuracy REAL,recorded INTEGER,operator_scope INTEGER NOT NULL DEFAULT -1)")
        db.execSQL("CREATE INDEX IF NOT EXISTS fingerprint_key ON fingerprints(radio,mcc,mnc,arfcn,pci)")
    }
    /**
     * Each step is gated on the old version so that several versions can be skipped in one
     * upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE samples ADD COLUMN ta_m REAL")
        // A version 2 file gets the fingerprints table created with operator_scope already in it;
        // only a version 3 file, whose table exists without that column, needs the ALTER.
        if (oldVersion < 3) createFingerprints(db) else if (oldVersion < 4) db.execSQL("ALTER TABLE fingerprints ADD COLUMN operator_scope INTEGER NOT NULL DEFAULT -1")
    }
    /**
     * The placeholder order must match the order of values built by args below.
     */
    private val where = "radio=? AND mcc=? AND mnc=? AND area=? AND cell=?"
    private fun args(key: CellKey) = arrayOf(key.radio, key.mcc.toString(), key.mnc.toString(), key.area.toString(), key.cell.toString())
    fun count(): Long = readableDatabase.rawQuery("SELECT COUNT(*) FROM samples", null).use { it.moveToFirst(); it.getLong(0) }

    /** The newest 5000 samples, including timing advance; a missing accuracy reads as NaN. */
    fun intelligencePoints(): List<LearnedPoint> = readableDatabase.rawQuery(
        "SELECT radio,mcc,mnc,area,cell,lat,lon,recorded,dbm,accuracy,ta_m FROM samples " +
            "ORDER BY recorded DESC,id DESC LIMIT 5000",
        null,
    ).use { c ->
        buildList {
            while (c.moveToNext()) add(
                LearnedPoint(
                    CellKey(c.getString(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getLong(4)),
                    c.getDouble(5), c.getDouble(6), c.getLong(7), c.getInt(8), if (c.isNull(9)) Double.NaN else c.getDouble(9),
                    if (c.isNull(10)) null else c.getDouble(10),
                ),
            )
        }
    }

    /** All samples, newest first. */
    fun points(): List<LearnedPoint> = readableDatabase.rawQuery(
        "SELECT radio,mcc,mnc,area,cell,lat,lon,recorded,dbm,accuracy FROM samples ORDER BY recorded DESC,id DESC",
        null,
    ).use { c ->
        buildList { while (c.moveToNext()) add(LearnedPoint(CellKey(c.getString(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getLong(4)), c.getDouble(5), c.getDouble(6), c.getLong(7), c.getInt(8), c.getDouble(9))) }
    }
    /**
     * Empties both tables but keeps the schema and indexes.
     */
    fun clear() { writableDatabase.delete("samples", null, null); writableDatabase.delete("fingerprints", null, null) }
    /**
     * Pages in ascending id order: pass the last id received to get the next page; an empty list
     * means no rows remain.
     */
    fun samplesAfter(id: Long, limit: Int): List<StoredSample> = readableDatabase.rawQuery(
        "SELECT id,radio,mcc,mnc,area,cell,lat,lon,accuracy,dbm,recorded,ta_m FROM samples WHERE id>? ORDER BY id LIMIT ?",
        arrayOf(id.toString(), limit.toString()),
    ).use { c -> buildList { while (c.moveToNext()) add(StoredSample(c.getLong(0), CellKey(c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getLong(5)), c.getDouble(6), c.getDouble(7), c.getDouble(8), c.getInt(9), c.getLong(10), if (c.isNull(11)) null else c.getDouble(11))) } }
    /** Only a real, finite fix with at most 30 m accuracy and at most 10 s old can train the store. */
    private fun fixUsable(fix: TrainingFix?, nowNanos: Long): Boolean {
        // age is the fix's age in nanoseconds. A fix stamped after nowNanos gives a negative age
        // and is rejected.
        if (fix == null || fix.mock) return false; val age = nowNanos - fix.elapsedNanos
        // 10_000_000_000 ns is 10 s, so a fix 12 s old fails even with 5 m accuracy.
        return fix.accuracy.isFinite() && fix.accuracy in 0.0..30.0 && fix.lat.isFinite() && fix.lon.isFinite() && age in 0..10_000_000_000L
    }
    /** Accepts coordinates only inside the bounding box known for the network's MCC. */
    private fun inside(mcc: Int, lat: Double, lon: Double): Boolean = when (mcc) {
        // Any MCC not listed here falls through to false, so cells from other networks are never
        // stored.
        416 -> lat in 29.0..33.6 && lon in 34.8..39.5       // Jordan
        424, 430, 431 -> lat in 22.3..26.6 && lon in 50.6..56.8  // UAE / Abu Dhabi / Dubai
        else -> false
    }
    fun save(fix: TrainingFix?, cells: List<TrainingCell>, nowNanos: Long, wallSeconds: Long): Int {
        if (!fixUsable(fix, nowNanos)) return 0
        // fixUsable has already ruled out null, so this assertion cannot fail here.
        fix!!
        // All inserts share one transaction, so a failure part way through leaves none of this
        // batch stored.
        val db = writableDatabase; var saved = 0; db.beginTransaction()
        // Only the first cell of each key is kept.
        try { for (c in cells.distinctBy { it.key }) {
            val key = c.key; val dbm = c.dbm; val age = nowNanos - c.elapsedNanos
            // The cell must be under 10 s old and at most 5 s from the fix; for example, a cell
            // read 6 s after the fix is skipped.
            if (!inside(key.mcc, fix.lat, fix.lon) || dbm !in -160..-20 || age !in 0..10_000_000_000L || kotlin.math.abs(c.elapsedNanos - fix.elapsedNanos) > 5_000_000_000L) continue
            // Inside this lambda c is the cursor, not the cell; after the block c again refers to
            // the cell, as the insert's c.dbm relies on.
            val near = db.rawQuery("SELECT lat,lon FROM samples WHERE $where", args(key)).use { c ->
                var found = false; while (c.moveToNext()) if (PositionEstimator.distanceM(fix.lat, fix.lon, c.getDouble(0), c.getDouble(1)) < 25.0) { found = true; break }; found
            }
            if (near) continue
            db.execSQL("INSERT INTO samples(radio,mcc,mnc,area,cell,lat,lon,accuracy,dbm,recorded,ta_m) VALUES(?,?,?,?,?,?,?,?,?,?,?)", arrayOf(key.radio, key.mcc, key.mnc, key.area, key.cell, fix.lat, fix.lon, fix.accuracy, c.dbm, wallSeconds, c.taMeters)); saved++ }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        return saved
    }

    /** Stores all usable neighbours of one fix together, unless the strongest was already seen within 25 m. */
    fun saveFingerprints(fix: TrainingFix?, neighbours: List<Neighbour>, nowNanos: Long, wallSeconds: Long): Int {
        if (!fixUsable(fix, nowNanos) || neighbours.isEmpty()) return 0
        // ifEmpty returns 0 from the whole function before any transaction begins.
        val strongest = neighbours.filter { it.dbm in -160..-20 && inside(it.mcc, fix!!.lat, fix.lon) }
            .distinctBy { it.token }.ifEmpty { return 0 }
        val db = writableDatabase; var saved = 0; db.beginTransaction()
        try {
            // Only the strongest neighbour is checked for a nearby earlier record. Either every
            // filtered neighbour is inserted or none is.
            val anchor = strongest.maxByOrNull { it.dbm }!!
            val nearDuplicate = db.rawQuery("SELECT lat,lon FROM fingerprints WHERE radio=? AND mcc=? AND mnc=? AND arfcn=? AND pci=? AND operator_scope=?",
                arrayOf(anchor.radio, anchor.mcc.toString(), anchor.mnc.toString(), anchor.arfcn.toString(), anchor.pci.toString(), anchor.operatorScope.toString())).use { c ->
                var found = false; while (c.moveToNext()) if (PositionEstimator.distanceM(fix!!.lat, fix.lon, c.getDouble(0), c.getDouble(1)) < 25.0) { found = true; break }; found }
            // Every row written here shares the same recorded, lat and lon, which is what
            // fingerprintPlaces and fingerprintRowsFor use to group one event.
            if (!nearDuplicate) for (n in strongest) {
                db.execSQL("INSERT INTO fingerprints(radio,mcc,mnc,arfcn,pci,dbm,registered,lat,lon,accuracy,recorded,operator_scope) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
                    arrayOf(n.radio, n.mcc, n.mnc, n.arfcn, n.pci, n.dbm, if (n.registered) 1 else 0,
                        fix!!.lat, fix.lon, fix.accuracy, wallSeconds, n.operatorScope)); saved++
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        return saved
    }
    fun fingerprintCount(): Long = readableDatabase.rawQuery("SELECT COUNT(*) FROM fingerprints", null).use { it.moveToFirst(); it.getLong(0) }
    /**
     * Counts distinct recorded, lat and lon triples, that is, saved events rather than rows.
     */
    fun fingerprintPlaces(): Long = readableDatabase.rawQuery("SELECT COUNT(*) FROM (SELECT 1 FROM fingerprints GROUP BY recorded,lat,lon)", null).use { it.moveToFirst(); it.getLong(0) }
    /**
     * The column positions must match the SELECT lists in fingerprintsAfter and
     * fingerprintRowsFor; operator_scope at index 12 is passed to Neighbour last.
     */
    private fun rowOf(c: Cursor) = FingerprintRow(c.getLong(0), Neighbour(c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6), c.getInt(7) != 0, c.getInt(12)), c.getDouble(8), c.getDouble(9), c.getDouble(10), c.getLong(11))

    fun fingerprintsAfter(id: Long, limit: Int): List<FingerprintRow> =
        readableDatabase.rawQuery("SELECT id,radio,mcc,mnc,arfcn,pci,dbm,registered,lat,lon,accuracy,recorded,operator_scope FROM fingerprints WHERE id>? ORDER BY id LIMIT ?", arrayOf(id.toString(), limit.toString())).use { c ->
            buildList { while (c.moveToNext()) add(rowOf(c)) } }

    /** Pre-filter training events in SQL by fingerprint overlap, then load only those events. */
    fun fingerprintRowsFor(observed: List<Neighbour>, wallSeconds: Long): List<FingerprintRow> {
        // At most 64 tokens keeps the bound arguments at 64 × 6 = 384, plus the two cutoffs.
        val tokens = observed.map { it.token }.distinct().take(64); if (tokens.isEmpty()) return emptyList()
        val clause = tokens.joinToString(" OR ") { "(radio=? AND mcc=? AND mnc=? AND arfcn=? AND pci=? AND operator_scope=?)" }
        // Each token must split on "/" into exactly the six values that one clause binds, in
        // column order. The cutoff is 90 × 86_400 = 7_776_000 s before wallSeconds.
        val args = tokens.flatMap { it.split("/") }.toTypedArray(); val since = (wallSeconds - 90L * 86_400).toString()
        // The subquery picks events in which any observed neighbour appears, and the outer query
        // then loads every row of those events, including neighbours that were not observed,
        // newest 4000 first.
        return readableDatabase.rawQuery(
            "SELECT id,radio,mcc,mnc,arfcn,pci,dbm,registered,lat,lon,accuracy,recorded,operator_scope FROM fingerprints " +
                "WHERE recorded IN (SELECT DISTINCT recorded FROM fingerprints WHERE ($clause) AND recorded>=?) " +
                "AND recorded>=? ORDER BY recorded DESC LIMIT 4000",
            args + arrayOf(since, since),
        ).use { c -> buildList { while (c.moveToNext()) add(rowOf(c)) } }
    }

    /**
     * An empty observation returns null without touching the database.
     */
    fun findByFingerprint(observed: List<Neighbour>, wallSeconds: Long): Match? =
        if (observed.isEmpty()) null else NeighbourFingerprint.estimate(observed, fingerprintRowsFor(observed, wallSeconds), wallSeconds)
    fun find(k: CellKey, wallSeconds: Long, dbm: Int? = null): Match? {
        // Reads only samples from the 90 days up to wallSeconds, newest 500 at most;
        // future-stamped rows are excluded.
        val points = readableDatabase.rawQuery("SELECT lat,lon,accuracy,recorded,dbm FROM samples WHERE $where AND recorded>=? AND recorded<=? ORDER BY recorded DESC LIMIT 500", args(k) + arrayOf((wallSeconds - 90L * 86_400).toString(), wallSeconds.toString())).use { c ->
            buildList { while (c.moveToNext()) add(ReceptionMatcher.Sample(c.getDouble(0), c.getDouble(1), c.getDouble(2), c.getLong(3), c.getInt(4))) } }
        // The optional dbm is passed on to the matcher unchanged.
        return ReceptionMatcher.estimate(points, wallSeconds, dbm)
    }
}
