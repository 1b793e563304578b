/*
 * Estimates a position by matching a Wi-Fi scan's signal strengths against learned places. Each
 * place that shares enough networks is scored, and a close runner-up far from the best place
 * cancels the result. The three best places are then blended into a Match whose radius grows with
 * spread and score.
 */
package jo.offline.cells

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

object WifiFingerprint {
    fun estimate(scan: List<WifiReading>, places: List<WifiPlace>, now: Long): Match? {
        // Only readings from -100 to -20 dBm count. A repeated id keeps its last value, and fewer
        // than three distinct ids give no estimate.
        val visible = scan.filter { it.dbm in -100..-20 }.associate { it.id to it.dbm }
        if (visible.size < 3) return null
        val ranked = places.filter {
            it.recorded in now - 7776000L..now && (0.0..30.0).contains(it.accuracy) &&
                it.lat.isFinite() && it.lon.isFinite()
        }.mapNotNull { place ->
            val shared = visible.keys.intersect(place.signals.keys)
            // With 7 visible networks a place needs ceil(4.2) = 5 shared ids, and never fewer than
            // 3.
            if (shared.size < 3 || shared.size < ceil(visible.size * 0.6).toInt()) return@mapNotNull null
            val distance = sqrt(shared.sumOf { id -> (visible.getValue(id) - place.signals.getValue(id)).toDouble().pow(2) } / shared.size)
            // The score is the RMS dBm gap plus 5 per unshared visible network. For example, a gap
            // of 4 with 6 visible and 4 shared scores 4 + 10 = 14.
            if (distance > 10) null else place to distance + (visible.size - shared.size) * 5
        }.sortedBy { it.second }
        val best = ranked.firstOrNull() ?: return null
        // Any place scoring within 5 of the best but more than 500 m away makes the match
        // ambiguous, so no estimate is given.
        if (ranked.any { it.second <= best.second + 5 && PositionEstimator.distanceM(it.first.lat, it.first.lon, best.first.lat, best.first.lon) > 500 }) return null
        val support = ranked.take(3)
        // Weights are 1/(3+score), so a score of 0 weighs four times a score of 9.
        val total = support.sumOf { 1 / (3 + it.second) }
        val lat = support.sumOf { it.first.lat / (3 + it.second) } / total
        val lon = support.sumOf { it.first.lon / (3 + it.second) } / total
        val spread = support.maxOf { PositionEstimator.distanceM(lat, lon, it.first.lat, it.first.lon) + it.first.accuracy }
        // The radius is at least 250 and grows by 15 for each point of the best score.
        val radius = max(250.0, spread + best.second * 15)
        return Match(lat, lon, ceil(radius).toLong(), visible.keys.intersect(best.first.signals.keys).size.toLong(), support.maxOf { it.first.recorded }, 0, "Wi-Fi محلي — بصمة استقبال متعلّمة؛ نطاق غير معاير", learned = true)
    }
}
