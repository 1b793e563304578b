/*
 * Fuses cell and fingerprint observations into one weighted position estimate with an uncertainty
 * radius and a confidence label. estimate filters readings, keeps one per key, merges references
 * closer than 200 m, picks an anchor, and averages the sites near it using weight. An optional
 * decision callback receives each dropped or used observation with a reason text. applyRange can
 * then move a finished estimate onto a range circle around a known site.
 */
package jo.offline.cells

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object PositionEstimator {
    const val MAX_AGE_SECONDS = 60L

    /** Great-circle (haversine) distance in metres. */
    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val s = sin((p2 - p1) / 2).pow(2) + cos(p1) * cos(p2) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
        // Clamping s guards asin and sqrt against rounding that pushes s slightly past 0 or 1.
        return 2 * r * asin(sqrt(s.coerceIn(0.0, 1.0)))
    }
    /**
     * Example: quality 1, dbm -85 gives (−85+125)/40 = 1, so signal is 5. Registered gives ×1.5,
     * and range 4000 divides by sqrt(4). The weight is 5×1.5/2 = 3.75. Ranges below 1000 count as
     * 1000, and readings with areaFallback are cut to 5%.
     */
    fun weight(o: Observation): Double {
        val q = o.qualityWeight.takeIf { it.isFinite() }?.coerceIn(0.25, 1.0) ?: 1.0
        val signal = o.dbm?.takeIf { it in -160..-20 }?.let { (1 + 4 * ((it + 125) / 40.0).coerceIn(0.0, 1.0)) } ?: (o.signalLevel.coerceIn(0, 4) + 1.0)
        val reg = if (o.registered) 1.5 else 1.0
        val area = if (o.location.areaFallback) 0.05 else 1.0
        return q * signal * reg * area / sqrt(o.location.range.coerceAtLeast(1000).toDouble() / 1000)
    }
    /**
     * Uses one latitude/longitude box for mcc 416 and another box for every other mcc.
     */
    private fun inFrontier(o: Observation): Boolean = if (o.key.mcc == 416) o.location.lat in 29.0..33.6 && o.location.lon in 34.8..39.5 else o.location.lat in 22.3..26.6 && o.location.lon in 50.6..56.8
    /**
     * Returns null when no observation survives filtering or de-duplication.
     */
    fun estimate(input: List<Observation>, decision: ((Observation, String) -> Unit)? = null): Estimate? {
        val initiallyAccepted = input.filter {
            val reason = when {
                it.location.cacheExpiresAt > 0 && it.location.cacheExpiresAt <= System.currentTimeMillis() -> "مرجع مؤقت منتهي"
                it.key.mcc !in setOf(416, 424, 430, 431) -> "بلد غير مدعوم"
                it.ageSeconds !in 0..MAX_AGE_SECONDS -> "عمر القراءة غير صالح"
                !it.location.lat.isFinite() || !it.location.lon.isFinite() -> "إحداثيات غير صالحة"
                !inFrontier(it) -> "إحداثيات خارج البلد"
                else -> null
            }
            if (reason != null) decision?.invoke(it, reason)
            reason == null
        }
        // Per key, keep the freshest reading, then the heaviest one.
        val seen = mutableSetOf<Any>()
        // Sorting by age first means the reading seen first for each key, and so the one kept, is
        // the freshest. Equal ages go to the heavier reading.
        val first = initiallyAccepted.sortedWith(compareBy<Observation> { it.ageSeconds }.thenByDescending { weight(it) })
            .filter { o -> seen.add(o.key).also { added -> if (!added) decision?.invoke(o, "معرّف خلية مكرر") } }
            .sortedByDescending { weight(it) }
        if (first.isEmpty()) return null
        // first is ordered by descending weight, so within any 200 m group the heaviest reference
        // survives.
        val close = mutableListOf<Observation>(); first.forEach {
            if (close.any { c -> distanceM(c.location.lat, c.location.lon, it.location.lat, it.location.lon) < 200.0 }) decision?.invoke(it, "تجميع مراجع ضمن 200 متر") else close += it
        }
        // A registered reference wins outright. Otherwise the anchor is the one with the least
        // weighted total distance to the others.
        val anchor = close.find { it.registered } ?: close.minBy { a -> close.sumOf { b -> distanceM(a.location.lat, a.location.lon, b.location.lat, b.location.lon) * weight(b) } }
        // Example: anchor range 2000 and site range 3000 give 5000, so the 15 km floor applies.
        // Because each range is capped at 50 km, the threshold can reach at most 100 km.
        val sites = close.filter { distanceM(anchor.location.lat, anchor.location.lon, it.location.lat, it.location.lon) <= max(15_000.0, (anchor.location.range.coerceIn(0, 50_000) + it.location.range.coerceIn(0, 50_000)).toDouble()) }
        close.forEach { if (!sites.contains(it)) decision?.invoke(it, "بعيد عن مجموعة المرجع") else decision?.invoke(it, "مستخدم في المتوسط") }
        val count = sites.size; val weightTotal = sites.sumOf { weight(it) }
        val lat = sites.sumOf { it.location.lat * weight(it) } / weightTotal
        val lon = sites.sumOf { it.location.lon * weight(it) } / weightTotal
        // This is a weighted RMS combining each site's distance from the mean with its clamped
        // range. The radius is then floored at 1 km.
        val rawUncertainty = sqrt(sites.sumOf { weight(it) * (distanceM(lat, lon, it.location.lat, it.location.lon).pow(2) + it.location.range.coerceIn(1000, 50_000).toDouble().pow(2)) } / weightTotal)
        val radius = rawUncertainty.coerceAtLeast(1000.0)
        // This count includes readings rejected by the filter, not only those far from the anchor.
        val excluded = input.size - count
        // Checks run in order and the first match wins, so only three or more agreeing fresh sites
        // can reach the higher label.
        val confidence = when {
            sites.any { it.location.cacheExpiresAt > 0 } -> "منخفضة جدًا — يتضمن مراجع Combain مؤقتة؛ نطاق المزود غير متحقق ميدانيًا"
            sites.any { it.location.references.isNotEmpty() } -> "منخفضة — دمج مصادر؛ النطاق غير معاير وقد تكون المراجع قديمة أو متعارضة"
            sites.any { it.location.areaFallback } -> "منخفضة جدًا — تقدير منطقة الشبكة؛ ليس مطابقة لموقع الخلية"
            sites.any { it.location.learned } -> "منخفضة — تعلّم من مناطق استقبال سابقة؛ غير معاير"
            sites.any { it.location.inferredFromSectors > 0 } -> "منخفضة جدًا — استدلال من قطاعات LTE، غير مؤكد"
            sites.any { it.location.source?.contains("غير محفوظ") == true || it.location.source?.contains("غير موثق") == true } -> "منخفضة جدًا — مصدر المرجع غير موثق"
            sites.any { it.location.updated == 0L } -> "منخفضة — تاريخ قياس المرجع غير معروف"
            // Measured more than two years ago.
            sites.any { it.location.updated < System.currentTimeMillis() / 1000 - 63_072_000L } -> "منخفضة — بيانات أبراج أرشيفية قد تكون تغيّرت"
            count >= 3 && radius < 15_000.0 && excluded == 0 -> "متوسطة — غير معايرة"
            else -> "منخفضة — غير معايرة"
        }
        // A single site puts a prefix in front of the confidence text, chosen by the site's radio
        // type.
        val label = if (count == 1) {
            "منخفضة جدًا — " + when (sites.first().key.radio) {
                "WIFI" -> "بصمة Wi-Fi واحدة"
                "FP" -> "مرجع بصمة واحد"
                else -> "خلية واحدة"
            } + "؛ تقدير تقريبي • " + confidence
        } else confidence
        return Estimate(lat, lon, radius, sites, excluded, sites.maxOf { it.ageSeconds }, label
        )
    }

    /**
     * Moves the estimate onto the TA range circle around the OSM tower site.
     * The default tolerance is one LTE timing-advance step, 78.12 m.
     */
    fun applyRange(e: Estimate, siteLat: Double, siteLon: Double, rangeM: Double, toleranceM: Double = CellReading.LTE_TA_METERS): Estimate {
        // NaN, infinite or negative ranges leave the estimate untouched.
        if (!rangeM.isFinite() || rangeM < 0) return e
        val distance = distanceM(siteLat, siteLon, e.lat, e.lon)
        if (abs(distance - rangeM) <= toleranceM) return e.copy(rangeCorrected = true)
        val target = max(rangeM, 1.0)
        val adjusted: Pair<Double, Double>
        // Within 1 m there is no usable bearing, so the point goes due north by target metres, at
        // about 111,320 m per degree of latitude.
        if (distance < 1.0) {
            adjusted = siteLat + target / 111_320.0 to siteLon
        } else {
            val scale = target / distance
            adjusted = siteLat + (e.lat - siteLat) * scale to siteLon + (e.lon - siteLon) * scale
        }
        // Example: tolerance 78.12, target 3000 and radius 5000 give min(5000, 1578.12) = 1578.12.
        // That value stays above the floor of 2×78.12.
        val narrowed = max(2 * toleranceM, min(e.illustrativeRadiusM, max(500.0, (target / 2 + toleranceM))))
        return e.copy(lat = adjusted.first, lon = adjusted.second, illustrativeRadiusM = narrowed, confidence = e.confidence + " • مُصحَّح بمسافة TA عن موقع برج OSM", rangeCorrected = true)
    }
}
