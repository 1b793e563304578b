/*
 * Decides whether a radio position estimate can be scored against a GPS fix, returning the first
 * failing check as a reason or "ACCEPTED" with their distance; percentile summarizes such errors.
 */
package jo.offline.cells

import kotlin.math.abs
import kotlin.math.ceil

object FieldAccuracy {
    data class Point(val lat: Double, val lon: Double, val elapsedMs: Long)
    data class Reference(val point: Point, val accuracyM: Double, val mock: Boolean)
    data class Result(val reason: String, val errorM: Double? = null)

    private fun Point.valid() = lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0

    fun evaluate(
        radio: Point?, gps: Reference?, nowMs: Long, oldestCellAgeS: Long, learning: Boolean,
    ): Result = when {
        learning -> Result("LEARNING_ACTIVE")
        radio == null -> Result("NO_RADIO_ESTIMATE")
        !radio.valid() -> Result("INVALID_RADIO")
        radio.elapsedMs <= 0L || nowMs - radio.elapsedMs !in 0..60_000L ||
            oldestCellAgeS !in 0..60L -> Result("STALE_RADIO")
        gps == null -> Result("NO_GPS_FIX")
        gps.mock -> Result("MOCK_GPS")
        !gps.point.valid() || !gps.accuracyM.isFinite() || gps.accuracyM !in 0.1..30.0 -> Result("POOR_GPS")
        gps.point.elapsedMs <= 0L || nowMs - gps.point.elapsedMs !in 0..10_000L -> Result("STALE_GPS")
        // Since the radio time is within 60 s and the GPS time within 10 s of nowMs, this fires
        // only when the radio estimate is over 30 s older than the fix.
        abs(gps.point.elapsedMs - radio.elapsedMs) > 30_000L -> Result("UNPAIRED_TIMES")
        else -> Result("ACCEPTED", PositionEstimator.distanceM(
            radio.lat, radio.lon, gps.point.lat, gps.point.lon))
    }

    fun percentile(errors: List<Double>, fraction: Double): Double? {
        require(fraction in 0.0..1.0)
        val sorted = errors.filter { it.isFinite() && it >= 0.0 }.sorted()
        // Nearest rank: 5 errors at 0.9 give ceil(4.5) = 5, index 4, the largest; fraction 0 gives
        // -1, raised to 0.
        return if (sorted.isEmpty()) null else sorted[(ceil(sorted.size * fraction).toInt() - 1).coerceAtLeast(0)]
    }
}
