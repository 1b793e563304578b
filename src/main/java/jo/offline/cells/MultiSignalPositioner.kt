/*
 * Estimates a position by matching a live cell scan against learned signal samples, without using
 * current GPS. Scan entries within -150..-20 dBm form a key-indexed map. Learned points that pass
 * the recency, age, accuracy and signal filters are grouped into places by recording time and
 * coordinates. Each place is scored on signal error, timing-advance error and unmatched live
 * cells. The best places must be unambiguous, at least three must be spread apart, and their mean
 * must lie near any base estimate; otherwise base is returned unchanged with a detail message.
 */
package jo.offline.cells

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

object MultiSignalPositioner {
    data class Scan(val key: CellKey, val dbm: Int, val ta: Double? = null)
    data class Result(val estimate: Estimate?, val detail: String)

    fun estimate(
        base: Estimate?,
        points: List<LearnedPoint>,
        scan: List<Scan>,
        now: Long
    ): Result {
        data class Candidate(
            val lat: Double,
            val lon: Double,
            val score: Double,
            val shared: Int,
            val ta: Int,
            val time: Long
        )

        /**
         * associateBy keeps only the last Scan for a key that appears more than once.
         */
        val current = scan
            .filter { it.dbm in -150..-20 }
            .associateBy(Scan::key)

        val usable = points.filter {
            // Samples newer than now minus 300, in the same unit as now, are left out.
            it.recent(now) &&
                it.recorded <= now - 300 &&
                it.accuracy.isFinite() &&
                it.accuracy in 0.0..30.0 &&
                it.dbm in -150..-20
        }

        // Samples recorded at the same time and place are grouped, so
        // evidence is formed per place and signal, not repeated for every
        // sample.
        val rawPlaces = usable.groupBy {
            Triple(it.recorded, it.lat, it.lon)
        }
        val candidates = rawPlaces.values.mapNotNull { samples ->
            val shared = samples.filter { it.key in current }
            if (shared.isEmpty()) return@mapNotNull null
            val taShared = shared.filter {
                val live = current.getValue(it.key)
                it.taMeters != null &&
                    it.taMeters.isFinite() &&
                    it.taMeters in 0.0..100_000.0 &&
                    live.ta != null &&
                    live.ta.isFinite() &&
                    live.ta in 0.0..100_000.0
            }

            // One valid live cell needs one shared cell; two or more live cells need two.
            val requiredEvidence = minOf(2, current.size)
            if (shared.size < requiredEvidence) return@mapNotNull null
            // A single shared cell counts only if it also carries a timing-advance pair.
            if (shared.size == 1 && taShared.isEmpty()) return@mapNotNull null

            // Root-mean-square dBm difference; for deltas 3 and -5 it is sqrt((9+25)/2) ≈ 4.12.
            val rssRmse = sqrt(
                shared.sumOf { sample ->
                    val delta = sample.dbm - current.getValue(sample.key).dbm
                    delta.toDouble().pow(2.0)
                } / shared.size
            )
            if (rssRmse > 12.0) return@mapNotNull null

            val taRmse = if (taShared.isEmpty()) 0.0 else taShared.map { sample ->
                val live = current.getValue(sample.key)
                // The metre difference divided by 156.24 gives steps, so a 312.48 m gap is 2.0;
                // the average is capped at 20.
                abs(sample.taMeters!! - live.ta!!) / 156.24
            }.average().coerceAtMost(20.0)
            val unmatchedCurrent = current.size - shared.size
            // For example, rssRmse 4.12, taRmse 2.0 and one unmatched live cell give 4.12 + 4.0 +
            // 8.0 = 16.12, where lower is better.
            val score = rssRmse + taRmse * 2.0 + unmatchedCurrent * 8.0
            // All samples in a group share recorded, lat and lon through the grouping key, so the
            // first one stands for the place.
            val representative = samples.first()
            Candidate(
                lat = representative.lat,
                lon = representative.lon,
                score = score,
                shared = shared.size,
                ta = taShared.size,
                time = representative.recorded
            )
        }.sortedBy(Candidate::score)

        val best = candidates.firstOrNull()
        if (best == null) {
            val taAvailable = current.values.count { it.ta != null }
            return Result(
                base,
                "لا توجد بصمة تاريخية كافية: ${current.size} خلايا بإشارة صالحة؛ " +
                    "TA متاح $taAvailable. لم يدخل GPS الحالي في الحساب."
            )
        }

        // Near-equal matches far apart make the fingerprint ambiguous; keep
        // the previous estimate instead of jumping to a wrong duplicate.
        val ambiguous = candidates.any { candidate ->
            candidate.score <= best.score + 4.0 &&
                PositionEstimator.distanceM(
                    candidate.lat,
                    candidate.lon,
                    best.lat,
                    best.lon
                ) > 1_500.0
        }
        /**
         * Best lies 0 m from itself, so only another candidate within 4 points and more than 1500
         * m away triggers this.
         */
        if (ambiguous) {
            return Result(
                base,
                "بصمة ملتبسة بين مناطق متباعدة؛ استمر التقدير السابق."
            )
        }

        val spatialCandidates = mutableListOf<Candidate>()
        /**
         * Greedy in score order: a place is kept only if it is at least 25 m from every place
         * already kept, up to five.
         */
        for (candidate in candidates) {
            val independent = spatialCandidates.all {
                PositionEstimator.distanceM(
                    candidate.lat,
                    candidate.lon,
                    it.lat,
                    it.lon
                ) >= 25.0
            }
            if (independent) spatialCandidates += candidate
            if (spatialCandidates.size == 5) break
        }
        /**
         * Fewer than three spread-out places is treated as too little support to move the
         * position.
         */
        if (spatialCandidates.size < 3) {
            return Result(
                base,
                "بصمة محتملة، لكن الدعم ${spatialCandidates.size} أماكن؛ " +
                    "يلزم 3 أماكن تاريخية متباعدة. لم يُغيّر الموقع."
            )
        }

        /**
         * Weights are 1/(score+3); scores 0 and 3 give 1/3 and 1/6, so the first place counts
         * twice as much.
         */
        val weights = spatialCandidates.sumOf { 1.0 / (it.score + 3.0) }
        val weightedLat = spatialCandidates.sumOf { it.lat / (it.score + 3.0) } / weights
        val weightedLon = spatialCandidates.sumOf { it.lon / (it.score + 3.0) } / weights
        /**
         * Farthest kept place from the weighted mean, plus 30 m.
         */
        val separationPlusAccuracy = spatialCandidates.maxOf {
            PositionEstimator.distanceM(
                weightedLat,
                weightedLon,
                it.lat,
                it.lon
            ) + 30.0
        }
        val distanceFromBase = base?.let {
            PositionEstimator.distanceM(
                it.lat,
                it.lon,
                weightedLat,
                weightedLon
            )
        }
        /**
         * The fingerprint is rejected when its mean lies more than max(5000 m, twice the base
         * radius) from base.
         */
        if (
            base != null &&
            distanceFromBase != null &&
            distanceFromBase > max(5_000.0, base.illustrativeRadiusM * 2)
        ) {
            return Result(base, "البصمة تتعارض مكانيًا مع المراجع؛ لم تُعتمد.")
        }

        /**
         * The radius is never below 1000 m or the base radius.
         */
        val radius = max(
            base?.illustrativeRadiusM ?: 1_000.0,
            max(1_000.0, separationPlusAccuracy)
        )
        /**
         * With a base, the result moves 75% toward the fingerprint mean; other base fields are
         * copied.
         */
        val estimate = if (base == null) Estimate(
            weightedLat,
            weightedLon,
            radius,
            emptyList(),
            0,
            0L,
            "بصمة تعلّم تاريخية؛ غير معايرة"
        ) else base.copy(
            lat = weightedLat * 0.75 + base.lat * 0.25,
            lon = weightedLon * 0.75 + base.lon * 0.25,
            illustrativeRadiusM = radius,
            confidence = base.confidence + " • دمج بصمة إشارات تاريخية وTA عند توفره"
        )
        /**
         * Counts in the message come from the best-scoring place, not from all the kept places.
         */
        val detail = "استخدمت بصمة ${best.shared} خلايا / ${spatialCandidates.size} " +
            "أماكن تاريخية؛ ${best.ta} قياسات TA مشتركة. استُبعدت آخر " +
            "5 دقائق من التعلّم. " +
            "النطاق لم يُخفض دون تحقق مستقل."
        return Result(estimate, detail)
    }
}
