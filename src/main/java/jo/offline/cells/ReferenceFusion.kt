/*
 * Fuses candidate cell-location matches into one estimate. Nested references are flattened and
 * filtered by expiry, finite coordinates and country bounds. The survivors are averaged with
 * weights from match kind, age, source text and range. The result's radius covers both their
 * spread and the heaviest tower's own range.
 */
package jo.offline.cells

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

object ReferenceFusion {
    /**
     * now is in seconds, while cacheExpiresAt is compared in milliseconds; an expiry of 0 never
     * expires.
     */
    fun combine(key: CellKey, input: List<Match>, now: Long = System.currentTimeMillis() / 1000): Match? {
        val refs = input.flatMap { it.references.ifEmpty { listOf(it) } }.filter {
            (it.cacheExpiresAt == 0L || it.cacheExpiresAt > now * 1000) && it.lat.isFinite() && it.lon.isFinite() && it.range >= 0 &&
                // Only references inside the bounding box of the key's country are accepted
                when (key.mcc) {
                    416 -> it.lat in 29.0..33.6 && it.lon in 34.8..39.5
                    424,430,431 -> it.lat in 22.3..26.6 && it.lon in 50.6..56.8
                    else -> false
                }
        }.distinct()
        if (refs.isEmpty()) return null
        // A lone reference is returned unchanged, keeping its own source text.
        if (refs.size == 1) return refs.first()
        // Weight = match kind * age (one-year half-life) * provenance / range^2
        val towers = refs.groupBy { Triple(it.lat, it.lon, it.range) }.values.map { group ->
            group.maxBy { reference ->
                val ageWeight = if (reference.updated > 0 && reference.updated <= now + 86_400) {
                    // A reference updated one year ago weighs 0.5 and one updated two years ago
                    // weighs 0.25, never below 0.02; missing dates, or dates more than a day
                    // ahead, get 0.5.
                    max(0.02, 2.0.pow(-max(0, now - reference.updated) / 31_557_600.0))
                } else 0.5
                val sourceWeight = if (reference.source.isNullOrBlank() || reference.source.contains("غير موثق") || reference.source.contains("غير محفوظ")) 0.25 else 1.0
                val kindWeight = if (reference.areaFallback) 0.05 else if (reference.inferredFromSectors > 0) 0.25 else 1.0
                // Ranges under 1000 m count as 1000, so a fully weighted 500 m tower scores 1e-6
                // and a 2000 m one 2.5e-7.
                kindWeight * ageWeight * sourceWeight / max(reference.range, 1_000L).toDouble().pow(2)
            }
        }
        val weighted = towers.map { t ->
            val age = if (t.updated > 0 && t.updated <= now + 86_400) max(0.02, 2.0.pow(-max(0, now - t.updated) / 31_557_600.0)) else 0.5
            val source = if (t.source.isNullOrBlank() || t.source.contains("غير موثق") || t.source.contains("غير محفوظ")) 0.25 else 1.0
            val kind = if (t.areaFallback) 0.05 else if (t.inferredFromSectors > 0) 0.25 else 1.0
            t to kind * age * source / max(t.range, 1000L).toDouble().pow(2)
        }
        val total = weighted.sumOf { it.second }
        val lat = weighted.sumOf { it.first.lat * it.second } / total
        val lon = weighted.sumOf { it.first.lon * it.second } / total
        val dispersion = sqrt(weighted.sumOf { (t, w) -> w * (t.range.coerceAtLeast(1_000).toDouble().pow(2) + PositionEstimator.distanceM(lat, lon, t.lat, t.lon).pow(2)) } / total)
        val authoritativeRadius = weighted.maxBy { it.second }.first.range.coerceAtLeast(1_000).toDouble()
        // Pairs farther apart than the larger of 15 km and their summed ranges only add a marker
        // to the source text.
        val conflict = refs.any { a -> refs.any { b -> PositionEstimator.distanceM(a.lat, a.lon, b.lat, b.lon) > max(15_000.0, (a.range + b.range).toDouble()) } }
        val range = ceil(max(dispersion, authoritativeRadius)).toLong()
        // Takes the oldest update, or 0 if any is unknown; it is area fallback only when all are.
        return Match(lat, lon, range, 0, if (refs.any { it.updated == 0L }) 0 else refs.minOf { it.updated },
            source = "دمج ${refs.size} مراجع بترجيح تاريخ القياس ونوع المطابقة${if(conflict) " متعارضة" else ""} — غير معاير",
            areaFallback = refs.none { !it.areaFallback }, references = refs,
            cacheExpiresAt = refs.map { it.cacheExpiresAt }.filter { it > 0 }.minOrNull() ?: 0)
    }
}
