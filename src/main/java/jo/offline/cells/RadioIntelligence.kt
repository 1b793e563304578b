/*
 * Turns stored cell measurements into timestamped fingerprints and estimates a position from the
 * signal strengths being observed now. places() filters and groups LearnedPoint rows into Place
 * fingerprints. predict() scores those fingerprints against observed cells. validate() replays
 * predict() on a time split. sourceEvidence() and explain() build line-separated Arabic text about
 * the sources and the estimate.
 */
package jo.offline.cells

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

object RadioIntelligence {
    data class Place(val lat:Double,val lon:Double,val time:Long,val accuracy:Double,val cells:Map<CellKey,Int>)
    data class Prediction(val lat:Double,val lon:Double,val radius:Double,val shared:Int,val support:Int,val newest:Long)
    data class Validation(val train:Int,val test:Int,val answered:Int,val median:Double?,val p95:Double?)
    @Volatile var sessionExplanation:Pair<Long,String>?=null

    /**
     * Rows sharing the same recorded time and exact coordinates become one Place. Its accuracy is
     * the group's worst (largest) value, and a cell key repeated in a group keeps its last dBm.
     */
    fun places(points:List<LearnedPoint>, now:Long): List<Place> =
        points.filter{
            it.recent(now) && it.accuracy in 0.0..30.0 && it.dbm in -160 until -19 &&
                it.lat.isFinite() && it.lon.isFinite() && inRegion(it)
        }.groupBy { Triple(it.recorded, it.lat, it.lon) }
            .map { (_, rows) ->
                rows.first().let { Place(it.lat, it.lon, it.recorded, rows.maxOf { p -> p.accuracy }, rows.associate { p -> p.key to p.dbm }) }
            }.sortedBy { it.time }

    /**
     * Any MCC other than those listed fails the region check, so its points are dropped.
     */
    private fun inRegion(point:LearnedPoint) = when(point.key.mcc) {
        416 -> point.lat in 29.0..33.6 && point.lon in 34.8..39.5
        424,430,431 -> point.lat in 22.3..26.6 && point.lon in 50.6..56.8
        else -> false
    }

    fun predict(places:List<Place>, observed:Map<CellKey,Int>): Prediction? {
        val live = observed.filter{ it.value in -160 until -19 }
        if (live.isEmpty()) return null
        // For example, 1 live cell needs 1 shared cell, 2 need 2, and 4 need max(2, ceil(2.4)) =
        // 3.
        val needed = if (live.size == 1) 1 else max(2, ceil(live.size * .60).toInt())
        data class Scored(val p:Place,val score:Double,val shared:Int)
        val ranked = places.mapNotNull {
            val shared = live.keys.intersect(it.cells.keys)
            if (shared.size < needed) null else {
                // This is the root-mean-square dBm difference over shared cells. Differences of 3
                // and 4 give sqrt((9+16)/2) ≈ 3.54.
                val rmse = sqrt(shared.sumOf { key -> (live.getValue(key)-it.cells.getValue(key)).toDouble().pow(2) }/shared.size)
                // Each live cell missing from the place adds 8. With 3 live cells and 2 shared,
                // 3.54 scores 11.54.
                if (rmse > 12) null else Scored(it, rmse + (live.size-shared.size)*8, shared.size)
            }
        }.sortedWith(compareBy<Scored>{it.score}.thenByDescending{it.p.time})
        // Lower scores rank first, and among equal scores newer places rank first.
        val best = ranked.firstOrNull() ?: return null
        // Never guess between separated locations with nearly identical scores.
        if (ranked.any{it.score <= best.score + 6 && PositionEstimator.distanceM(best.p.lat,best.p.lon,it.p.lat,it.p.lon) > 1_500}) return null
        // Keep up to three best places that lie at least 25 m apart from each other.
        val selected = mutableListOf<Scored>()
        for (option in ranked) {
            // The list starts empty, so the best-ranked place is always selected.
            if (selected.all{ previous -> PositionEstimator.distanceM(previous.p.lat,previous.p.lon,option.p.lat,option.p.lon)>=25 }) selected += option
            if (selected.size == 3) break
        }
        // Adding 3 keeps the weight finite when a score is 0. Scores 0 and 5 give weights 1/3 and
        // 1/8, so the first place carries about 73% of the mean.
        val weights = selected.map{1.0/(it.score+3)}
        val lat = selected.sumOf{ it.p.lat/(it.score+3) } / weights.sum()
        val lon = selected.sumOf{ it.p.lon/(it.score+3) } / weights.sum()
        val floor = if (live.size == 1) 3_000.0 else 1_000.0
        // The radius covers the farthest selected place plus that place's own accuracy, and never
        // falls below the floor.
        val radius = max(floor, selected.maxOf{ PositionEstimator.distanceM(lat,lon,it.p.lat,it.p.lon)+it.p.accuracy })
        return Prediction(lat,lon,radius,best.shared,selected.size,selected.maxOf{it.p.time})
    }

    fun validate(places:List<Place>): Validation {
        if (places.size < 30) return Validation(places.size,0,0,null,null)
        // The split is the time of the place at the 70% index. The 300-unit gap before it keeps
        // near-simultaneous places out of training.
        val split = places[(places.size*.70).toInt()].time
        val train = places.filter{ it.time < split - 300 }
        val test = places.filter{it.time >= split}.takeLast(100)
        if (train.size < 20 || test.size < 10) return Validation(train.size,test.size,0,null,null)
        val errors = test.mapNotNull { actual -> predict(train, actual.cells)?.let { PositionEstimator.distanceM(actual.lat, actual.lon, it.lat, it.lon) } }.sorted()
        // Only answered predictions are counted. With 7 errors, the median is index 3 and p95 is
        // index ceil(6.65)-1 = 6.
        return Validation(train.size,test.size,errors.size,errors.getOrNull(ceil(errors.size*.5).toInt()-1),errors.getOrNull(ceil(errors.size*.95).toInt()-1))
    }

    /**
     * Each observation is paired with its references, or with its own location when it has none.
     * Pairs are deduplicated by key and source, and at most 30 are reported.
     */
    fun sourceEvidence(observations:List<Observation>, points:List<LearnedPoint>, now:Long): String =
        observations
            .flatMap { observation ->
                observation.location.references.ifEmpty { listOf(observation.location) }
                    .map { observation.key to it }
            }
            .distinctBy{it.first to it.second.source}
            .take(30)
            .joinToString("\n") { (key, site) ->
                val residuals = points.filter{it.key==key && it.recent(now) && it.accuracy in 0.0..30.0}
                    .map{PositionEstimator.distanceM(it.lat,it.lon,site.lat,site.lon)}.filter{it.isFinite()}.sorted()
                // With 10 or more distances, index size/2 takes the upper middle value when the
                // count is even.
                val state = if (residuals.size < 10) "${residuals.size} قياسات؛ غير كافية لتعلّم وزن موثوق"
                else "وسيط الفرق عن ${residuals.size} قياسات سابقة: ${residuals[residuals.size/2].roundToInt()} م"
                "${site.source ?: "مصدر غير موثق"}: $state"
            }

    fun explain(observations:List<Observation>, estimate:Estimate?, previous:Estimate?, seconds:Double): String {
        val reasons = mutableListOf<String>()
        if (estimate == null) reasons += "لا يوجد تقدير صالح؛ لن تُنشأ إحداثيات افتراضية."
        else {
            reasons += "المصادر المستخدمة: " + estimate.sites.map{it.location.source ?: "غير موثق"}.distinct().joinToString("، ")
            reasons += "${estimate.sites.size} مواقع مستخدمة • ${estimate.excluded} قراءات مستبعدة أو مجمعة"
            if (estimate.sites.size == 1) reasons += "خلية واحدة: الموقع تقريبي ولا يثبت موقع الهاتف داخل نطاقها."
            // The jump test applies only for gaps of 1–120 seconds. For radii of 500 and 400 m
            // over 10 s, the distance must exceed 1,500 m.
            if (previous != null && seconds in 1.0..120.0 &&
                PositionEstimator.distanceM(previous.lat,previous.lon,estimate.lat,estimate.lon) > previous.illustrativeRadiusM+estimate.illustrativeRadiusM+60*seconds)
                reasons += "قفزة غير متسقة مع القراءة السابقة؛ افحص المصادر. لا تثبت حركة فعلية."
        }
        // This note is added even when there is no estimate.
        if (observations.any{it.location.references.size>1}) reasons += "توجد مراجع متعددة؛ قد تكون مترابطة أو متعارضة وليست قياسات مستقلة."
        reasons += "نطاق الدقة توضيحي غير معاير. كشف الشذوذ هنا قواعد حماية وليس نموذجًا مدرّبًا."
        return reasons.joinToString("\n")
    }
}
