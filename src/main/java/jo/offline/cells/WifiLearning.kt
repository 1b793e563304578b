/*
 * Stores Wi-Fi scans paired with accurate GPS fixes as learned places in SQLite, and later matches
 * a new scan against them. save gates each fix by mock flag, accuracy, age and region, and keeps
 * only readings timed near that fix. find loads recent rows, parses their JSON signal maps and
 * passes them to WifiFingerprint.estimate.
 */
package jo.offline.cells

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject
import kotlin.math.abs

class WifiLearning(context: Context, name: String = "wifi-learning.db") : SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // Because scan_nanos is UNIQUE, saving the same scan again is ignored.
        db.execSQL("CREATE TABLE places(id INTEGER PRIMARY KEY,lat REAL,lon REAL,accuracy REAL,recorded INTEGER,signals TEXT,scan_nanos INTEGER UNIQUE)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun count(): Long = readableDatabase.rawQuery("SELECT COUNT(*) FROM places", null).use { c ->
        c.moveToFirst(); c.getLong(0)
    }

    /**
     * Returns the number of rows inserted, so the result is 0 or 1.
     */
    fun save(fix: TrainingFix?, scan: List<WifiReading>, nowNanos: Long, wall: Long): Int {
        val location = fix ?: return 0
        // The fix must be at most 10 s old by the elapsed-nanos clock, and must not be from the
        // future.
        if (location.mock || !location.accuracy.isFinite() || location.accuracy !in 0.0..30.0 ||
            nowNanos - location.elapsedNanos !in 0..10_000_000_000L) return 0
        // Fixes are only learned inside two fixed lat/lon boxes
        if (!(location.lat in 29.0..33.6 && location.lon in 34.8..39.5) &&
            !(location.lat in 22.3..26.6 && location.lon in 50.6..56.8)) return 0
        // Each reading must be at most 10 s old and within 5 s of the fix. distinctBy keeps the
        // first reading for each id.
        val readings = scan.filter { nowNanos - it.elapsedNanos in 0..10_000_000_000L && abs(it.elapsedNanos - location.elapsedNanos) <= 5_000_000_000L }
            .distinctBy { it.id }
        if (readings.size < 3) return 0
        val values = ContentValues().apply {
            put("lat", location.lat)
            put("lon", location.lon)
            put("accuracy", location.accuracy)
            put("recorded", wall)
            put("scan_nanos", readings.maxOf { it.elapsedNanos })
            put("signals", JSONObject(readings.associate { it.id to it.dbm }).toString())
        }
        // A conflict on scan_nanos ignores the row and yields -1, so it counts as 0.
        return if (writableDatabase.insertWithOnConflict("places", null, values, SQLiteDatabase.CONFLICT_IGNORE) >= 0) 1 else 0
    }

    fun find(scan: List<WifiReading>, wall: Long): Match? {
        val places = buildList {
            // Reads at most the 2000 newest rows recorded within 7776000 of wall. estimate applies
            // the same window again.
            readableDatabase.rawQuery("SELECT id,lat,lon,accuracy,recorded,signals FROM places WHERE recorded BETWEEN ? AND ? ORDER BY recorded DESC LIMIT 2000", arrayOf((wall - 7776000L).toString(), wall.toString())).use { c ->
                while (c.moveToNext()) {
                    // Signals are stored as a JSON object mapping id to dBm, and are read back
                    // into a Map<String, Int>.
                    val signals = JSONObject(c.getString(5))
                    add(WifiPlace(c.getLong(0), c.getDouble(1), c.getDouble(2), c.getDouble(3), c.getLong(4), signals.keys().asSequence().associateWith(signals::getInt)))
                }
            }
        }
        return WifiFingerprint.estimate(scan, places, wall)
    }
}
