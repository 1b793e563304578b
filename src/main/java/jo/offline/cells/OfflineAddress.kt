/*
 * Builds a human-readable Arabic address for a coordinate, using a read-only SQLite database
 * bundled as an app asset. On first use the asset is copied into private storage. Each describe
 * call then finds the regions whose polygons contain the point, keeping the smallest of each kind,
 * and requires a country match before going further. After that, the nearest address point and the
 * nearest road within fixed radii are looked up through a 0.01-degree grid index. The matches are
 * formatted into labelled lines that end with a caution about incomplete data.
 */
package jo.offline.cells

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

class OfflineAddress(private val context: Context) {
    companion object {
        // Even-odd point-in-polygon test on GeoJSON Polygon/MultiPolygon; inner rings are holes.
        internal fun contains(geometry: JSONObject, lat: Double, lon: Double): Boolean {
            // Vertices are [lon, lat] pairs, so x is longitude. Each edge that straddles the
            // point's latitude toggles the result when the crossing lies east of the point. The
            // division only runs when the edge straddles the latitude, so by - ay is never zero
            // there.
            val c = geometry.getJSONArray("coordinates"); fun ring(p: JSONArray): Boolean { var inside = false; var j = p.length() - 1
                for (i in 0 until p.length()) { val a = p.getJSONArray(i); val b = p.getJSONArray(j); val ax = a.getDouble(0); val ay = a.getDouble(1); val bx = b.getDouble(0); val by = b.getDouble(1)
                    if ((ay > lat) != (by > lat) && lon < (bx - ax) * (lat - ay) / (by - ay) + ax) inside = !inside; j = i }
                return inside }
            // An empty polygon is false; otherwise the outer ring must contain the point and no
            // later ring may.
            fun poly(p: JSONArray) = p.length() > 0 && ring(p.getJSONArray(0)) && (1 until p.length()).none { ring(p.getJSONArray(it)) }
            // Any geometry type other than Polygon or MultiPolygon never matches.
            return when (geometry.getString("type")) { "Polygon" -> poly(c); "MultiPolygon" -> (0 until c.length()).any { poly(c.getJSONArray(it)) }; else -> false }
        }
        // Metres from the point to the segment between the first two vertices, on a local flat projection.
        internal fun segmentDistance(g: JSONArray, lat: Double, lon: Double): Double { val a = g.getJSONArray(0); val b = g.getJSONArray(1)
            // The point becomes the origin, and a degree of longitude shrinks with cos(lat): at
            // lat 60, kx is 55,600 m.
            val kx = 111_200.0 * cos(Math.toRadians(lat)); val ax = (a.getDouble(0) - lon) * kx; val ay = (a.getDouble(1) - lat) * 111_200.0; val bx = (b.getDouble(0) - lon) * kx; val by = (b.getDouble(1) - lat) * 111_200.0
            // t projects the origin onto the segment, clamped to its ends; a zero-length segment
            // falls back to the first vertex.
            val dx = bx - ax; val dy = by - ay; val l2 = dx * dx + dy * dy; val t = if (l2 == 0.0) 0.0 else ((-(ax * dx + ay * dy)) / l2).coerceIn(0.0, 1.0)
            return hypot(ax + t * dx, ay + t * dy)
        }
    }
    /**
     * The copy goes to a temp file and is then renamed, so the final name never holds a partial
     * copy. The lock is on the class, so instances share it. Each call opens a fresh handle that
     * the caller must close.
     */
    private fun db(): SQLiteDatabase { val f = File(context.filesDir, "addresses-v2.sqlite"); synchronized(OfflineAddress::class.java) { if (!f.exists()) { val tmp = File(context.filesDir, "addresses-v2.tmp"); context.assets.open("addresses-v2.sqlite").use { i -> FileOutputStream(tmp).use { i.copyTo(it) } }; check(tmp.renameTo(f)) { "تعذر تجهيز قاعدة العناوين" }; File(context.filesDir, "addresses-v1.sqlite").delete() } }; return SQLiteDatabase.openDatabase(f.path, null, SQLiteDatabase.OPEN_READONLY) }

    private data class Feature(val kind: String, val lat: Double, val lon: Double, val name: String, val house: String, val street: String, val district: String, val city: String, val postcode: String, val full: String, val geometry: String?)
    fun describe(lat: Double, lon: Double): String { if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0) return "العنوان غير متاح: إحداثيات غير صالحة."
        return db().use { d -> val matches = ArrayList<Triple<String, String, String>>()
        // The bounds table prefilters candidates before the exact polygon test. Ascending area
        // puts the smallest containing region of each kind first.
        d.rawQuery("SELECT r.country,r.kind,r.name,r.geometry FROM regions r JOIN region_bounds b ON b.id=r.id WHERE b.minlon<=? AND b.maxlon>=? AND b.minlat<=? AND b.maxlat>=? ORDER BY r.area ASC", arrayOf(lon.toString(), lon.toString(), lat.toString(), lat.toString())).use { c ->
            while (c.moveToNext()) if (contains(JSONObject(c.getString(3)), lat, lon)) matches.add(Triple(c.getString(0), c.getString(1), c.getString(2))) }
        val country = matches.firstOrNull { it.second == "country" } ?: return "الموقع خارج حدود الأردن والإمارات في قاعدة العناوين المحلية."
        fun nearby(kind: String, maxM: Double): Pair<Feature, Double>? {
            // The longitude span widens by 1/cos(lat), capped at ten times dLat. For 100 m, dLat
            // is about 0.000909 degrees.
            val dLat = maxM / 110_000.0; val dLon = dLat / cos(Math.toRadians(lat)).coerceAtLeast(.1)
            // Grid cells are 0.01 degree: lon 35.9312 ± 0.0011 gives gx 3593 to 3593.
            val rows = ArrayList<Pair<Feature, Double>>(); val minGX = floor((lon - dLon) * 100).toInt(); val maxGX = floor((lon + dLon) * 100).toInt(); val minGY = floor((lat - dLat) * 100).toInt(); val maxGY = floor((lat + dLat) * 100).toInt()
            // DISTINCT collapses a feature that is indexed in several scanned cells.
            d.rawQuery("SELECT DISTINCT f.kind,f.lat,f.lon,f.name,f.house,f.street,f.district,f.city,f.postcode,f.full_address,f.geometry FROM feature_grid g JOIN features f ON f.id=g.id WHERE f.country=? AND f.kind=? AND g.gx BETWEEN ? AND ? AND g.gy BETWEEN ? AND ?", arrayOf(country.first, kind, "$minGX", "$maxGX", "$minGY", "$maxGY")).use { c ->
                while (c.moveToNext()) { val f = Feature(c.getString(0), c.getDouble(1), c.getDouble(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10))
                    // Roads with geometry are measured to their first segment. Because the grid
                    // box is wider than the radius, every row is rechecked against maxM.
                    val dist = if (f.kind != "road" || f.geometry == null) PositionEstimator.distanceM(lat, lon, f.lat, f.lon) else segmentDistance(JSONArray(f.geometry), lat, lon)
                    if (dist <= maxM) rows.add(f to dist) }
            }
            return rows.minByOrNull { it.second }; }
        // These radii match the fallback messages below.
        val address = nearby("address", 100.0); val road = nearby("road", 150.0)
        val district = matches.firstOrNull { it.second == "district" }?.third
        // Admin names keep their smallest-area-first order, with duplicates dropped.
        val admins = matches.filter { it.second == "admin" }.map { it.third }.distinct().joinToString("، ")
        buildString {
            append("الدولة: ${country.third}\n")
            if (admins.isNotEmpty()) append("المنطقة الإدارية: $admins\n")
            append("الحي/المنطقة المحلية: ${district ?: "غير متوفر بحدود مسجّلة"}\n")
            if (address != null) { val f = address.first
                // Locale.US keeps Western digits; the distance is rounded to whole metres.
                append("\nأقرب عنوان مسجّل (حوالي %.0f م من النقطة):\n".format(Locale.US, address.second))
                if (f.city.isNotBlank()) append("المدينة المسجّلة: ${f.city}\n"); if (f.district.isNotBlank()) append("حي العنوان المسجّل: ${f.district}\n")
                append("الشارع المسجّل: ${f.street.ifBlank{"غير متوفر"}}\n")
                append("رقم المبنى المسجّل: ${f.house.ifBlank{"غير متوفر"}}\n")
                if (f.full.isNotBlank()) append("نص العنوان: ${f.full}\n")
                if (f.postcode.isNotBlank()) append("الرمز البريدي: ${f.postcode}\n")
            } else append("الشارع ورقم المبنى في سجل عناوين: لا يوجد سجل ضمن 100 م.\n")
            if (road != null) append("أقرب شارع مرسوم: ${road.first.name} (حوالي %.0f م)\n".format(Locale.US, road.second))
            else append("أقرب شارع مرسوم: لا توجد بيانات ضمن 150 م.\n")
            append("\nهذه نتائج قرب النقطة وليست تأكيدًا لعنوانك أو رقم مبناك. قد تكون بيانات OSM ناقصة؛ لا نخمّن الحقول المفقودة.")
        }
        }
    }
}
