/*
 * Computes the compass bearing from a surveyed position fix to a confirmed cell site, or returns a
 * reason code saying which check failed. The checks run in a fixed order: tower, serving cell,
 * fix, then separation. The first group that fails names the result. The bearing is computed only
 * when every check passes.
 */
package jo.offline.cells

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

object GeometricBearing {
    data class Site(
        val key: String,
        val lat: Double,
        val lon: Double,
        val accuracy: Double,
        val source: String,
        val verifiedAt: Long,
        val confirmed: Boolean,
    )

    data class Fix(
        val lat: Double,
        val lon: Double,
        val accuracy: Double,
        val ageMs: Long,
        val mock: Boolean,
        val source: String = "gps",
        val independent: Boolean = false,
        val evidence: String = "",
    )

    data class Result(val degrees: Double?, val reason: String)

    /**
     * Builds the radio/mcc/mnc/area/cell string that calculate matches against a site key.
     */
    fun key(k: CellKey) = "${k.radio}/${k.mcc}/${k.mnc}/${k.area}/${k.cell}"

    private fun valid(lat: Double, lon: Double) =
        abs(lat).isFinite() && abs(lon).isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0

    fun calculate(
        g: Fix?,
        t: Site?,
        cellKey: String?,
        registered: Boolean,
        cellAgeMs: Long,
        now: Long,
    ): Result {
        // The site must have a well-formed key, be confirmed and have sane coordinates. Its
        // accuracy must be 0.1–30 m. Its verification must be no older than 31,536,000,000 ms (365
        // days) and not in the future.
        if (t == null || !t.key.matches(Regex("^(LTE|NR|GSM|UMTS)/[0-9]+/[0-9]+/[0-9]+/[0-9]+$"))
            || !t.confirmed || !valid(t.lat, t.lon) || !t.accuracy.isFinite() || t.accuracy !in 0.1..30.0
            || t.source.trim().length < 3 || now - t.verifiedAt !in 0..31_536_000_000
        ) {
            return Result(null, "tower")
        }
        // The fix, if any, must be close in time to the serving-cell sighting.
        if (!registered || cellKey != t.key || cellAgeMs !in 0..60_000 ||
            g != null && abs(g.ageMs - cellAgeMs) > 30_000
        ) return Result(null, "cell")
        // Only independent, non-mock fixes from one of the two surveyed sources, with evidence
        // text, qualify.
        if (g == null || g.source !in setOf("surveyed_reference", "surveyed_local_position") ||
            !g.independent || g.evidence.trim().length < 3 || g.mock ||
            !valid(g.lat, g.lon) || !g.accuracy.isFinite() || g.accuracy !in 0.1..30.0 ||
            g.ageMs !in 0..30_000
        ) return Result(null, "gps")
        // Example: accuracies of 5 m and 10 m need a distance above 45 m and at most 100,000 m.
        val d = PositionEstimator.distanceM(g.lat, g.lon, t.lat, t.lon)
        // Do not draw a vector for a point that is not meaningfully separate or is too far away.
        if (d <= 3 * (g.accuracy + t.accuracy) || d > 100_000) return Result(null, "separation")
        val φ1 = Math.toRadians(g.lat)
        val φ2 = Math.toRadians(t.lat)
        val Δλ = Math.toRadians(t.lon - g.lon)
        val y = sin(Δλ) * cos(φ2)
        val x = cos(φ1) * sin(φ2) - sin(φ1) * cos(φ2) * cos(Δλ)
        // Initial great-circle bearing in degrees clockwise from north; an atan2 result of −90
        // becomes (−90+360)%360 = 270.
        return Result((Math.toDegrees(atan2(y, x)) + 360) % 360, "ok")
    }
}
