/*
 * Moves each observation's position to a source-weighted mean of its references, using per-source
 * weights learned from past learned points, but only when a time-ordered holdout shows the change
 * helps. Valid references are gathered per key, suitable points become samples sorted by time, and
 * these are split into earlier training and later test sets. Training residuals give each source
 * an RMSE, and each weight is the median RMSE divided by that RMSE. Every exit returns a Result
 * whose explanation states the outcome.
 */
package jo.offline.cells

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Learns per-source weights from historical learned points. A chronological holdout accepts the
 * learned weights only when they improve the median error by 5% without worsening the p95 error.
 */
object AdaptiveSources {
    data class Result(val observations: List<Observation>, val explanation: String)

    private val TRAIN_FRACTION = 0.70

    fun apply(input: List<Observation>, points: List<LearnedPoint>, now: Long): Result {
        fun unchanged(reason: String) = Result(input, reason)
        // Keeps references with a source and finite coordinates whose cache expiry is 0 or later
        // than now*1000.
        val refsByKey = input.associate { it.key to it.location.references.filter {
            it.source != null &&
                it.lat.isFinite() && it.lon.isFinite() && (it.cacheExpiresAt == 0L || it.cacheExpiresAt > now * 1000)
        } }
        // Samples need a key with at least two valid references, accuracy within 0–30 and a
        // recorded time at least 300 before now. The first sample per key and 1e-4-degree grid
        // cell wins.
        val samples = points
            .filter { it.key in refsByKey && refsByKey.getValue(it.key).size >= 2 && it.recent(now) &&
                it.recorded < now - 300 && it.accuracy.isFinite() && it.accuracy in 0.0..30.0 &&
                it.lat.isFinite() && it.lon.isFinite() }
            .distinctBy { Triple(it.key, floor(it.lat*10_000).toInt(), floor(it.lon*10_000).toInt()) }
            .sortedBy { it.recorded }
        if (samples.size < 30) return unchanged("ترجيح المصادر: ${samples.size} عينات تاريخية مناسبة؛ يلزم 30 على الأقل. الترجيح الحالي مستمر.")
        // With 40 samples the split is the time of sample 28. Training drops samples within 300 of
        // it, leaving a gap before the test set.
        val split = samples[(samples.size * TRAIN_FRACTION).toInt()].recorded
        val train = samples.filter { it.recorded < split - 300 }
        val test = samples.filter { it.recorded >= split }
        if (train.size < 20 || test.size < 10) return unchanged("ترجيح المصادر: لا يوجد فصل زمني كافٍ بين التدريب والاختبار.")

        val residuals = mutableMapOf<String, MutableList<Double>>()
        for (sample in train) for (ref in refsByKey.getValue(sample.key)) {
            val source = ref.source ?: continue
            residuals.getOrPut(source) { mutableListOf() } += PositionEstimator.distanceM(sample.lat, sample.lon, ref.lat, ref.lon)
        }
        val enough = residuals.filterValues { it.size >= 10 }
        // Sources with fewer than 10 residuals are ignored. The 100 m floor stops a source with
        // tiny training error from getting an outsized weight.
        val rmse = enough.mapValues { (_, values) -> sqrt(values.sumOf { it * it } / values.size).coerceAtLeast(100.0) }
        if (rmse.size < 2) return unchanged("ترجيح المصادر: لا توجد أدلة كافية لمصدرين مستقلين في البيانات.")
        val median = rmse.values.sorted()[rmse.size / 2]
        // For even counts the upper middle value is the median. With median 200, RMSE 100 gives
        // 2.0, while RMSE 1000 gives 0.2, clamped to 0.25.
        val learnedWeights = rmse.mapValues { (_, value) -> (median / value).coerceIn(0.25, 4.0) }

        fun blended(key: CellKey, learned: Boolean): Pair<Double, Double> {
            // The baseline is the observation's current location. A reference with an unlearned
            // source weighs 1.0.
            if (!learned) input.first { it.key == key }.location.let { return it.lat to it.lon }
            val refs = refsByKey.getValue(key)
            val weights = refs.map { learnedWeights[it.source] ?: 1.0 }
            val total = weights.sum()
            return refs.indices.sumOf { refs[it].lat * weights[it] } / total to
                refs.indices.sumOf { refs[it].lon * weights[it] } / total
        }
        val oldErrors = test.map { val p = blended(it.key, false); PositionEstimator.distanceM(it.lat, it.lon, p.first, p.second) }.sorted()
        val newErrors = test.map { val p = blended(it.key, true); PositionEstimator.distanceM(it.lat, it.lon, p.first, p.second) }.sorted()
        // For 10 test samples this is ceil(9.5)-1 = 9.
        val p95Index = ceil(test.size * 0.95).toInt() - 1
        // Needs the median error to fall by at least 5% and the p95 error not to rise.
        if (newErrors[test.size / 2] >= oldErrors[test.size / 2] * 0.95 || newErrors[p95Index] > oldErrors[p95Index])
            return unchanged("ترجيح المصادر: النموذج لم يحسّن وسيط الخطأ 5% دون زيادة خطأ 95%؛ لم يُفعّل.")
        val updated = input.map { observation ->
            val refs = refsByKey[observation.key].orEmpty()
            if (refs.size < 2) observation else {
                val center = blended(observation.key, true)
                observation.copy(location = observation.location.copy(
                    lat = center.first,
                    lon = center.second,
                    range = maxOf(
                        observation.location.range,
                        ceil(refs.maxOf { PositionEstimator.distanceM(center.first, center.second, it.lat, it.lon) + it.range.coerceAtLeast(1000L) }).toLong()
                    ),
                ))
            }
        }
        return Result(
            updated,
            "ترجيح متعلّم فعّال: ${train.size} تدريب / ${test.size} اختبار؛ وسيط تاريخي ${oldErrors[test.size/2].roundToInt()} ← ${newErrors[test.size/2].roundToInt()} م. ليس ضمان دقة ميدانية. الأوزان: " +
                learnedWeights.entries.joinToString { "${it.key}=${"%.2f".format(Locale.US, it.value)}" },
        )
    }
}
