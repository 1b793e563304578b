/*
 * Estimates a position twice from the same cell observations, once as given and once with each
 * cell weighted by a signal-quality factor, and returns both estimates, the distance between them
 * and the factors.
 */
package jo.offline.cells

/** تجربة تُظهر الفرق بين الوزن السابق والوزن المعدل بجودة الإشارة. */
object RadioQualityPositioner {
    data class Comparison(
        val old: Estimate?,
        val improved: Estimate?,
        val shiftM: Double?,
        val factors: Map<CellKey, Double>
    )

    /**
     * Returns the weaker of two scores, each clamped to 0.25..1.0, and a missing or out-of-range
     * reading scores 1.0; for example, RSRQ -15 gives 0.5 and SINR 15 gives 1.0, so the result is
     * 0.5.
     */
    fun factor(rsrqDb: Double?, sinrDb: Double?): Double {
        val rsrqFactor = rsrqDb?.takeIf { it.isFinite() && it in -34.0..3.0 }?.let { ((it + 20.0) / 10.0).coerceIn(0.25, 1.0) } ?: 1.0
        val sinrFactor = sinrDb?.takeIf { it.isFinite() && it in -23.0..40.0 }?.let { ((it + 5.0) / 20.0).coerceIn(0.25, 1.0) } ?: 1.0
        return minOf(rsrqFactor, sinrFactor)
    }

    fun compare(observations: List<Observation>, quality: Map<CellKey, Pair<Double?, Double?>>): Comparison {
        val old = PositionEstimator.estimate(observations)
        val factors = observations.associate { it.key to (quality[it.key]?.let { (rsrq, sinr) -> factor(rsrq, sinr) } ?: 1.0) }
        // getValue cannot miss, because factors was built from these same keys; if a key repeats,
        // every copy gets the factor of its last observation.
        val improved = PositionEstimator.estimate(observations.map { it.copy(qualityWeight = factors.getValue(it.key)) })
            ?.let { it.copy(confidence = improvedConfidence(it.confidence)) }
        // The shift is null when either estimate is null.
        return Comparison(old, improved, if (old != null && improved != null) PositionEstimator.distanceM(old.lat, old.lon, improved.lat, improved.lon) else null, factors)
    }
    private fun improvedConfidence(base: String): String = "$base • ترجيح جودة تجريبي؛ تحسن الدقة غير متحقق"
}
