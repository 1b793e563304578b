/*
 * Picks the verified survey point a cell-signal reading most likely came from, by matching it
 * against training scans recorded at those points. predict checks the query, keeps points passing
 * valid with the same frame and synthetic flag, scores each by signal distance over shared cells,
 * and returns a status code with point details only for CANDIDATE. reason maps these codes to
 * Arabic display text, passing unknown codes through unchanged.
 */
package jo.offline.cells

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

object SurveyModel {
    const val VERSION = "survey-fingerprint-v1"

    /**
     * Points must be attested, verified no later than now, with coordinates within ±1,000,000 and
     * uncertainty in (0, 1000].
     */
    fun valid(p: SurveyPoint, now: Long = System.currentTimeMillis()): Boolean =
        Regex("^[a-zA-Z0-9_-]{1,80}$").matches(p.id) &&
            Regex("^[a-zA-Z0-9_-]{1,80}$").matches(p.frame) &&
            p.name.trim().length in 2..120 &&
            p.method in setOf("survey_plan", "total_station", "control_point") &&
            p.evidence.trim().length in 8..1000 &&
            p.verifier.trim().length in 3..120 &&
            p.attested &&
            p.x.isFinite() && abs(p.x) <= 1_000_000.0 &&
            p.y.isFinite() && abs(p.y) <= 1_000_000.0 &&
            p.uncertainty.isFinite() && p.uncertainty > 0 && p.uncertainty <= 1_000.0 &&
            p.verifiedAt in 1L..now

    /**
     * An empty map passes; otherwise at most 64 entries, each keyed by a technology and four
     * numeric fields and valued between -160 and -20.
     */
    fun validFeatures(f: Map<String, Double>): Boolean = f.size <= 64 &&
        (f.isEmpty() || f.all { (k, v) ->
            Regex("^(LTE|NR|UMTS|GSM)/[0-9]+/[0-9]+/[0-9]+/[0-9]+$").matches(k) &&
                v.isFinite() && v in -160.0..-20.0
        })

    fun predict(points: List<SurveyPoint>, training: List<SurveyScan>, query: Map<String, Double>, frame: String, synthetic: Boolean): SurveyPrediction {
        data class Candidate(val p: SurveyPoint, val score: Double, val shared: Int, val support: Int)

        if (!validFeatures(query) || query.size < 2) return SurveyPrediction("INSUFFICIENT_IDENTIFIED_CELLS")
        val candidates = points.filter { valid(it) && it.frame == frame && it.synthetic == synthetic }.mapNotNull { point ->
            val scans = training.filter { it.point == point.id && it.purpose == "train" && it.synthetic == synthetic && validFeatures(it.features) }
            // Each point needs at least 3 usable training scans drawn from at least 2 distinct
            // sessions.
            if (scans.size < 3 || scans.map { it.session }.distinct().size < 2) return@mapNotNull null
            val shared = query.keys.filter { key -> scans.count { key in it.features } >= 2 }
            // A 4-cell query with 3 shared cells passes at 0.75 and gets a penalty of (1 - 0.75) *
            // 4 = 1.0.
            if (shared.size < 2 || shared.size.toDouble() / query.size < 0.5) return@mapNotNull null
            // RMS distance to the mean training signal over shared cells, plus a penalty for cells not shared
            val distance = sqrt(shared.sumOf { key -> (query.getValue(key) - scans.mapNotNull { it.features[key] }.average()).pow(2) } / shared.size) +
                (1 - shared.size.toDouble() / query.size) * 4.0
            Candidate(point, distance, shared.size, scans.size)
        }.sortedWith(compareBy<Candidate> { it.score }.thenBy { it.p.id })
        if (candidates.size < 2) return SurveyPrediction("INSUFFICIENT_TRAINING")
        val best = candidates.first()
        if (best.score > 12.0) return SurveyPrediction("OUTSIDE_TRAINED_FINGERPRINTS")
        // The runner-up must score at least 3 worse: scores 5.0 and 7.5 give AMBIGUOUS.
        if (candidates[1].score - best.score < 3.0) return SurveyPrediction("AMBIGUOUS")
        return SurveyPrediction("CANDIDATE", best.p.id, best.p.name, frame, best.p.x, best.p.y, best.p.uncertainty, best.score, best.shared, best.support)
    }

    fun reason(s: String) = when (s) {
        "INSUFFICIENT_TRAINING" -> "يلزم نقطتان على الأقل؛ لكل نقطة 3 قراءات من جلستين مستقلتين"
        "CANDIDATE" -> "نقطة مرجحة غير معايرة"
        "AMBIGUOUS" -> "بصمة ملتبسة بين نقاط؛ لا نعرض نقطة"
        "OUTSIDE_TRAINED_FINGERPRINTS" -> "القراءة خارج البصمات المتعلّمة"
        "INSUFFICIENT_IDENTIFIED_CELLS" -> "يلزم إشارتان بهويات خلايا كاملة؛ المتاح غير كافٍ"
        else -> s
    }
}
