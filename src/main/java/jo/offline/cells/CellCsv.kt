/*
 * Turns a split CSV row of cell-tower data into a lookup key and a location record, and rejects
 * any row it cannot use.
 */
package jo.offline.cells

import java.util.Locale

object CellCsv {
    // Parses one OpenCelliD CSV row by column position; malformed or invalid rows yield null.
    fun parse(p: List<String>): Pair<CellKey, Match>? {
        // Columns 5, 10, 11 and 13 are never read, yet at least 14 fields are required.
        if (p.size < 14) return null
        // Matching ignores case, so lte is stored in the key as LTE.
        val radio = p[0].uppercase(Locale.ROOT)
        if (radio !in setOf("GSM", "UMTS", "LTE", "NR")) return null
        val mcc = p[1].toIntOrNull() ?: return null
        val mnc = p[2].toIntOrNull() ?: return null
        val area = p[3].toIntOrNull() ?: return null
        val cid = p[4].toLongOrNull() ?: return null
        val lon = p[6].toDoubleOrNull() ?: return null
        val lat = p[7].toDoubleOrNull() ?: return null
        val range = p[8].toLongOrNull() ?: return null
        val samples = p[9].toLongOrNull() ?: return null
        val updated = p[12].toLongOrNull() ?: return null
        val supportedMccs = setOf(416, 424, 430, 431)
        // Only MCCs in supportedMccs pass; the upper bounds are exclusive, so an area of
        // Int.MAX_VALUE or a cid of Long.MAX_VALUE is rejected, as is a cid equal to
        // Int.MAX_VALUE.
        if (mcc !in supportedMccs || mnc !in 0..999 || area !in 0 until Int.MAX_VALUE || cid !in 0 until Long.MAX_VALUE || cid == Int.MAX_VALUE.toLong() ||
            !lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0 ||
            range < 0 || samples < 0 || updated < 0) return null
        return CellKey(radio, mcc, mnc, area, cid) to Match(lat, lon, range, samples, updated)
    }
}
