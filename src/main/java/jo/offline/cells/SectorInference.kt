package jo.offline.cells

import java.time.Instant
import java.time.ZoneOffset

// استدلال موقع خلية LTE مجهولة من قطاعاتها المعروفة على نفس الـeNodeB
// (نفس mcc/mnc/area و cid/256). عند فشل أيّ شرط لا يُرجَع شيء.
object SectorInference {

    // حدّ أدنى لنطاق الاستدلال: 3000م مع مصادر طازجة كافية، وإلا 5000م.
    const val FLOOR_FRESH_M = 3000.0
    const val FLOOR_STALE_M = 5000.0
    // عتبة الطزاجة (548 يوماً)، وعدد المصادر المطلوب.
    const val FRESH_SECONDS = 548 * 24 * 3_600L
    const val MIN_FRESH = 2
    const val MIN_ANY_AGE = 3

    // يرجع Match مستدلّة من القطاعات المجاورة على نفس الـeNodeB، أو null.
    fun infer(
        key: CellKey,
        input: List<Pair<CellKey, Match>>,
        now: Long = System.currentTimeMillis() / 1000L,
    ): Match? {
        // The LTE cell ID is 28 bits (max 268,435,455), and cell / 256 is the eNodeB part. The
        // lower bound keeps that part at 1 or more.
        if (key.radio != "LTE" || key.cell !in 256L..268_435_455L) return null
        // Inferred matches (inferredFromSectors > 0) are never used as sources, so an inference
        // never builds on another. Timestamps up to one day ahead of now are accepted; 0 is
        // rejected.
        val candidates = input
            .filter { (k, m) ->
                k.radio == "LTE" &&
                    k.mcc == key.mcc && k.mnc == key.mnc && k.area == key.area &&
                    k.cell != key.cell &&
                    k.cell / 256 == key.cell / 256 &&
                    m.inferredFromSectors == 0 &&
                    m.samples >= 2 &&
                    m.updated in 1..(now + 86_400L) &&
                    m.lat.isFinite() && m.lon.isFinite() &&
                    // إطار جغرافي لكلّ بلد؛ بلا إطار = رفض.
                    when (key.mcc) {
                        // الأردن
                        416 -> m.lat in 29.0..33.6 && m.lon in 34.8..39.5
                        // الإمارات
                        in setOf(424, 430, 431) -> m.lat in 22.3..26.6 && m.lon in 50.6..56.8
                        else -> false
                    }
            }
            .distinctBy { it.first }
        // 548 days is 47,347,200 seconds.
        val freshCount = candidates.count { it.second.updated >= now - FRESH_SECONDS }
        // متطلّب الجودة: مصدران طازجان على الأقلّ، أو ثلاثة بأيّ عمر.
        if (freshCount < MIN_FRESH && candidates.size < MIN_ANY_AGE) return null
        // أقصى مسافة بين أيّ مصدرين: أكثر من 1كلم ⇒ رفض.
        val spread = candidates.maxOfOrNull { a ->
            candidates.maxOfOrNull { b ->
                PositionEstimator.distanceM(
                    a.second.lat, a.second.lon, b.second.lat, b.second.lon,
                )
            } ?: 0.0
        } ?: 0.0
        // The pairwise maximum includes each source against itself (0), so a single source gives a
        // spread of 0.
        if (spread > 1_000.0) return null

        // A plain mean of degrees is used; sources are at most 1 km apart here.
        val lat = candidates.map { it.second.lat }.average()
        val lon = candidates.map { it.second.lon }.average()

        // النطاق = أكبر (مسافة المصدر عن المتوسّط + مداه المحصور في 1..50كلم)،
        // ولا يقلّ عن الحدّ الأدنى.
        val floor = if (freshCount >= MIN_FRESH) FLOOR_FRESH_M else FLOOR_STALE_M
        val range = maxOf(
            floor,
            candidates.maxOf {
                // Example: a source 400 m from the mean with range 200 is clamped to 1000, giving
                // 1400. If the floor is 3000, the result is 3000.
                PositionEstimator.distanceM(lat, lon, it.second.lat, it.second.lon) +
                    it.second.range.toDouble().coerceIn(1_000.0, 50_000.0)
            },
        ).toLong()
        // updated takes the oldest source timestamp, so the result looks no fresher than its
        // weakest evidence.
        return Match(
            lat = lat,
            lon = lon,
            range = range,
            samples = candidates.sumOf { it.second.samples },
            updated = candidates.minOf { it.second.updated },
            inferredFromSectors = candidates.size,
            source = candidates
                .map { it.second.source ?: "مصدر غير محفوظ في السجل الأصلي" }
                .distinct()
                .joinToString(" + "),
            sectorEvidence = candidates.map {
                SectorEvidence(
                    it.first.cell,
                    it.second.source ?: "مصدر غير محفوظ في السجل الأصلي",
                    it.second.updated,
                )
            },
        )
    }

    fun details(m: Match): String {
        // Measured, non-inferred matches produce no text.
        if (m.inferredFromSectors == 0) return ""
        val dates = m.sectorEvidence.map { it.updated }.filter { it > 0L }
        return buildString {
            append("المصدر: ")
            append(m.source ?: "مصدر غير محفوظ في السجل الأصلي")
            append("\nعدد القطاعات المستخدمة: ")
            append(m.inferredFromSectors)
            if (dates.isEmpty()) {
                append("\nتواريخ القياسات غير معروفة")
            } else {
                append("\nتواريخ قياسات القطاعات (UTC): ")
                append(formatDate(dates.min()))
                append(" إلى ")
                append(formatDate(dates.max()))
            }
            append("\nنطاق الاستدلال: ")
            append(m.range)
            append(" م — تقريبي وليس ضمانًا للدقة")
            m.sectorEvidence.forEach {
                append("\n• القطاع ")
                append(it.cell)
                append(": ")
                append(formatDate(it.updated))
                append(" — ")
                append(it.source)
            }
        }
    }

    /**
     * Zero or negative times print as unknown. Dates are shown in UTC, without a time of day.
     */
    private fun formatDate(t: Long): String =
        if (t <= 0L) "غير معروف" else
            Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC).toLocalDate().toString()
}
