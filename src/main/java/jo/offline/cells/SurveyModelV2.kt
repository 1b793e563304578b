/*
 * Turns cell measurements into per-key vectors of medians ("r" power, "q" quality, "t" timing
 * advance) and ranks survey points by how far a query vector sits from each point's training
 * vectors. predict first computes a baseline with SurveyModel.predict and returns it directly when
 * there are no metrics. Otherwise every result carries that baseline plus a status. A point is
 * scored only if it has at least three distinct training scans across two sessions, and only if it
 * shares at least two query keys, seen in two sessions each, covering at least 60% of the query
 * keys.
 */
package jo.offline.cells

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

object SurveyModelV2 {
    data class Metric(
        val radio: String,
        val key: String?,
        val sub: Int?,
        val registered: Boolean,
        val age: Double,
        val stamp: Long,
        val power: Double?,
        val quality: Double?,
        val ta: Double?,
        val pci: Int?,
        val channel: Int?,
    )

    data class Row(val scan: SurveyScan, val metrics: List<Metric>)
    private data class Candidate(val p: SurveyPoint, val score: Double, val shared: Int, val support: Int)

    /**
     * Even sizes average the two middle values, e.g. [1,3,5,7] gives 4; callers here pass
     * non-empty lists.
     */
    private fun median(a: List<Double>): Double {
        val s = a.sorted(); val i = s.size / 2
        return if (s.size % 2 == 1) s[i] else (s[i - 1] + s[i]) / 2
    }

    /**
     * Null, NaN and infinite values fail, and both bounds are inclusive.
     */
    private fun good(v: Double?, lo: Double, hi: Double): Boolean =
        v != null && v.isFinite() && v in lo..hi

    // C/ keys come from identified cells; N/ keys need exactly one registered anchor key on the same subscription.
    fun vector(features: Map<String, Double>, metrics: List<Metric>): Map<String, Map<String, Double>> {
        val out = features.filterValues { good(it, -160.0, -20.0) }.mapKeys { "C/${it.key}" }
            .mapValues { mapOf("r" to it.value) }.toMutableMap()
        val rows = metrics.filter { good(it.age, 0.0, 60.0) }
        // Maps each subscription to the set of keys its registered metrics report.
        val anchors = rows.filter { it.registered && it.key != null && it.sub != null }
            .groupBy { it.sub!! }.mapValues { (_, v) -> v.map { it.key!! }.toSet() }

        rows.mapNotNull { m ->
            val key =
                if (m.key != null) "C/${m.key}"
                else if (m.radio in setOf("LTE", "NR") && m.pci != null && m.channel != null) {
                    // For example, a single anchor A with an LTE reading on channel 100, PCI 7
                    // gives "N/A/LTE/100/7".
                    anchors[m.sub]?.takeIf { it.size == 1 }?.first()
                        ?.let { "N/$it/${m.radio}/${m.channel}/${m.pci}" }
                } else null
            key?.takeIf { good(m.power, -160.0, -20.0) }?.let { it to m }
        }.groupBy({ it.first }, { it.second }).forEach { (k, group) ->
            val latest = group.filter { it.stamp == group.maxOf(Metric::stamp) }
            val values = mutableMapOf("r" to median(latest.map { it.power!! }))
            latest.mapNotNull { it.quality }.filter { good(it, -43.0, 20.0) }
                .takeIf { it.isNotEmpty() }?.let { values["q"] = median(it) }
            // Timing advance is taken only from registered LTE readings.
            latest.filter { it.radio == "LTE" && it.registered }.mapNotNull { it.ta }
                .filter { good(it, 0.0, 1282.0) }.takeIf { it.isNotEmpty() }
                ?.let { values["t"] = median(it) }
            // Overwrites any feature-derived entry under the same C/ key.
            out[k] = values
        }
        return out
    }

    fun predict(points: List<SurveyPoint>, training: List<Row>, query: Map<String, Double>, frame: String, synthetic: Boolean, metrics: List<Metric>): SurveyPrediction {
        // This early exit carries no baseline.
        if (!SurveyModel.validFeatures(query)) return SurveyPrediction("INSUFFICIENT_IDENTIFIED_CELLS", null, null, null, null, null, null, null, 0, 0, "survey-fingerprint-v2", "normalized", null)
        val v1 = SurveyModel.predict(points, training.map { it.scan }, query, frame, synthetic)
        if (metrics.isEmpty()) return v1.copy(baseline = v1)
        val q = vector(query, metrics)
        if (q.size < 2) return predictNone(v1, "INSUFFICIENT_IDENTIFIED_CELLS")
        val scored = points.filter { SurveyModel.valid(it) && it.frame == frame && it.synthetic == synthetic }.mapNotNull { p ->
            val samples = training.filter {
                it.scan.point == p.id && it.scan.purpose == "train" && it.scan.synthetic == synthetic &&
                    SurveyModel.validFeatures(it.scan.features)
            }.distinctBy { it.scan.scanKey }.map { it to vector(it.scan.features, it.metrics) }
            // Repeated scanKeys count once, so duplicates cannot reach the three-scan minimum.
            if (samples.size < 3 || samples.map { it.first.scan.session }.distinct().size < 2) return@mapNotNull null
            // A key counts only if samples from at least two sessions contain it.
            val keys = q.keys.filter { k -> samples.filter { k in it.second }.map { it.first.scan.session }.distinct().size >= 2 }
            val coverage = keys.size.toDouble() / q.size
            if (keys.size < 2 || coverage < 0.60) return@mapNotNull null
            var sum = 0.0
            keys.forEach { k ->
                var num = 0.0; var den = 0.0
                listOf(Triple("r", 6.0, 1.0), Triple("q", 4.0, 0.25), Triple("t", 2.0, 0.25)).forEach { (met, floor, weight) ->
                    val query = q.getValue(k)[met]; val values = samples.mapNotNull { it.second[k]?.get(met) }
                    if (query != null && values.size >= 2) {
                        val center = median(values)
                        // The MAD is scaled by 1.4826 and floored, e.g. r values -90,-80,-70 give
                        // center -80, MAD 10, scale 14.826, and a query of -95 contributes about
                        // 1.02 times the weight.
                        val scale = maxOf(floor, median(values.map { abs(it - center) }) * 1.4826)
                        num += weight * ((query - center) / scale).pow(2.0)
                        den += weight
                    }
                }
                // den is at least 1 because every entry holds "r" and each kept key lies in two or
                // more samples.
                sum += num / den
            }
            // The score is the RMS of the per-key weighted z terms plus the missing coverage
            // share, e.g. 0.8 coverage adds 0.2.
            Candidate(p, sqrt(sum / keys.size) + (1 - coverage), keys.size, samples.size)
        }.sortedWith(compareBy<Candidate> { it.score }.thenBy { it.p.id })
        if (scored.size < 2) return predictNone(v1, "INSUFFICIENT_TRAINING")
        val best = scored[0]
        if (best.score > 2.5) return predictNone(v1, "OUTSIDE_TRAINED_FINGERPRINTS")
        // The best point must beat the runner-up by at least 0.35.
        if (scored[1].score - best.score < .35) return predictNone(v1, "AMBIGUOUS")
        return predictNone(v1, "CANDIDATE").copy(point = best.p.id, name = best.p.name, frame = frame, x = best.p.x, y = best.p.y, uncertainty = best.p.uncertainty, score = best.score, shared = best.shared, support = best.support)
    }

    private fun predictNone(v1: SurveyPrediction, status: String) = SurveyPrediction(status, null, null, null, null, null, null, null, 0, 0, "survey-fingerprint-v2", "normalized", v1)
}
