/*
 * Estimates how much of a route runs near known cell positions. It loads cells inside a padded
 * bounding box around the route, then walks evenly spaced samples along the route's cumulative
 * distance and checks each sample against every loaded cell. The result gives the share of samples
 * within 2 km of a cell, the closest distance seen, the cell count and whether the row cap was
 * reached.
 */
package jo.offline.cells

import android.content.Context

object RouteEvidence {
    data class Result(val share: Double, val nearestMeters: Double?, val cellCount: Int, val limited: Boolean)

    fun assess(context: Context, route: OfflineRouter.Route): Result {
        val points = route.points
        /**
         * An empty route returns a zero share, no distance and zero cells without opening the
         * database.
         */
        if (points.isEmpty()) return Result(0.0, null, 0, false)
        val refs = mutableListOf<Pair<Double, Double>>()
        // Load cells inside the route's bounding box, padded by 0.03 degrees on every side
        CellDatabase(context).use { database ->
            database.readableDatabase.rawQuery(
                "SELECT lat,lon FROM cells WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ? LIMIT 40000",
                arrayOf((points.minOf { it.lat } - 0.03).toString(), (points.maxOf { it.lat } + 0.03).toString(), (points.minOf { it.lon } - 0.03).toString(), (points.maxOf { it.lon } + 0.03).toString())
            ).use { cursor -> while (cursor.moveToNext()) refs += cursor.getDouble(0) to cursor.getDouble(1) }
        }
        val cumulative = DoubleArray(points.size)
        /**
         * The cumulative distance along the route in metres, with index 0 at zero, so the last
         * entry is the total length.
         */
        for (i in 1 until points.size) cumulative[i] = cumulative[i - 1] + PositionEstimator.distanceM(points[i - 1].lat, points[i - 1].lon, points[i].lat, points[i].lon)
        var within = 0
        var nearest = Double.POSITIVE_INFINITY
        var idx = 1
        // Sample the route about every 500 m, between 2 and 101 samples
        val samples = minOf(101, maxOf(2, (cumulative.last() / 500).toInt() + 1))
        for (i in 0 until samples) {
            // For example, a 3,200 m route gives 3,200 / 500 = 6, plus 1, so 7 samples, which
            // places the targets every 533 m from 0 to 3,200.
            val target = cumulative.last() * i / (samples - 1)
            // The targets only increase, so idx only moves forward. This keeps the walk linear and
            // leaves idx on the first point whose distance reaches the target.
            while (idx < points.lastIndex && cumulative[idx] < target) idx++
            val a = points[maxOf(idx - 1, 0)]
            val b = points[minOf(idx, points.lastIndex)]
            val span = (cumulative[minOf(idx, points.lastIndex)] - cumulative[maxOf(idx - 1, 0)])
            // Repeated points give a zero span, and t falls back to 0 so the code does not divide
            // by zero.
            val t = if (span > 0.0) (target - cumulative[maxOf(idx - 1, 0)]) / span else 0.0
            val lat = a.lat + (b.lat - a.lat) * t
            val lon = a.lon + (b.lon - a.lon) * t
            // When no cells were loaded, the distance is infinite, and the result then reports
            // null for nearest.
            val distance = refs.minOfOrNull { PositionEstimator.distanceM(lat, lon, it.first, it.second) } ?: Double.POSITIVE_INFINITY
            nearest = minOf(nearest, distance)
            if (distance <= 2_000) within++
        }
        /**
         * Limited is true when the query returned exactly its LIMIT of rows, so some cells may
         * have been cut off.
         */
        return Result(within / samples.toDouble(), nearest.takeIf { it.isFinite() }, refs.size, refs.size == 40_000)
    }
}
