/*
 * Turns one survey reading into an offline cellular position estimate and a long Arabic
 * explanation. Each parsable feature key becomes a CellKey, its non-learned references are fused
 * into one match, and that match becomes an Observation. Radio metric records add RSRQ/SINR
 * quality pairs and LTE timing notes. RadioQualityPositioner compares results with and without
 * quality, and its improved estimate is returned. Its per-cell factors also feed a
 * PositionEstimator pass that is run only to collect per-cell decision text for the explanation.
 */
package jo.offline.cells

import java.util.Locale
import org.json.JSONObject

/** Builds the offline cellular estimate and its explanation from a survey reading. */
object SurveyTowerEstimate {
    data class Result(val estimate: Estimate?, val detail: String, val comparison: RadioQualityPositioner.Comparison? = null)

    fun calculate(
        reading: SurveyCapture.Reading,
        lookup: (CellKey) -> List<Match>,
        now: Long = System.currentTimeMillis()
    ): Result {
        val details = mutableListOf<String>()
        /**
         * Age is in whole seconds, and a reading stamped after now gets -1 instead of a negative
         * value; for example, now=10_000 ms and at=4_000 ms gives 6.
         */
        val age = if (reading.at > now) -1L else (now - reading.at) / 1000
        val resolved = reading.features.mapNotNull { (key, quality) ->
            key.split('/').takeIf { it.size == 5 }?.let {
                // A key with a non-numeric part is dropped here, before any detail line is added,
                // just like a key that does not split into exactly five parts.
                val cellKey = runCatching { CellKey(it[0], it[1].toInt(), it[2].toInt(), it[3].toInt(), it[4].toLong()) }.getOrNull()
                    ?: return@mapNotNull null
                val references = lookup(cellKey)
                    // Learned entries, and fused entries built from learned ones, are not used as references.
                    .filterNot { it.learned || it.references.any(Match::learned) }
                val fused = ReferenceFusion.combine(cellKey, references, now / 1000)
                // Every parsed key gets a detail line, matched or not. A fused match lists its own
                // references, or itself when it has none.
                details += "$key" + (fused?.let { fusedResult ->
                    val children = fusedResult.references.ifEmpty { listOf(fusedResult) }
                    "\n" + children.joinToString("\n") { result ->
                    val ageDays = if (result.updated > 0L && result.updated <= now / 1000) (now / 1000 - result.updated) / 86_400 else null
                    "المصدر: ${result.source ?: "غير موثق"} • عمر البيانات: ${ageDays?.let { "$it يوم" } ?: "غير معروف / تاريخ غير صالح"}\n" +
                        "نوع المرجع: ${if (result.areaFallback) "منطقة شبكة تقديرية" else if (result.inferredFromSectors > 0) "استدلال قطاعات" else "إحداثيات خلية مرجعية؛ موقع برج فعلي غير مثبت"} • النطاق المسجل: ${result.range} م، ليس دقة الهاتف"
                }} ?: ": لا توجد مطابقة مرجعية")
                // The registered flag is tested against the raw feature key string, and the signal
                // value is truncated to whole dBm.
                fused?.let { match ->
                    Observation(cellKey, match, 0, reading.registered.contains(key), age, dbm = quality.toInt())
                }
            }
        }

        val radioMetrics = reading.radioMetrics
        /**
         * Records match by the GeometricBearing.key string. A missing age_seconds defaults to -1
         * and is excluded, and among matching records the largest elapsed_nanos wins.
         */
        fun metricFor(k: CellKey) = radioMetrics?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }
                .filter { it.optString("cell_key") == GeometricBearing.key(k) && it.optDouble("age_seconds", -1.0) in 0.0..60.0 }
                .maxByOrNull { it.optLong("elapsed_nanos") }
        }
        /**
         * Returns null for a JSON null or a non-finite number, so NaN never reaches the quality
         * pair.
         */
        fun optDouble(m: JSONObject, k: String) = if (m.isNull(k)) null else m.optDouble(k).takeIf { it.isFinite() }

        // Quality comes only from the newest metric record of the same cell that is at most 60 s old;
        // cells without such a record get no entry.
        val quality = resolved.mapNotNull { observation ->
            val k = observation.key
            // NR cells read the ss_ field names. A matched record still yields an entry even when
            // both values are null.
            metricFor(k)?.let { m ->
                k to (optDouble(m, if (k.radio == "NR") "ss_rsrq_db" else "rsrq_db") to optDouble(m, if (k.radio == "NR") "ss_sinr_db" else "rssnr_db"))
            }
        }.toMap()

        // LTE timing advance is only described, once per registered LTE cell.
        val ltaSeen = mutableSetOf<String>()
        /**
         * Unlike quality, this pass does not filter by age. The only checks are radio and
         * registered, and a missing cell_key reads as an empty string.
         */
        radioMetrics?.let { arr ->
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                if (m.optString("radio") != "LTE" || !m.optBoolean("registered")) continue
                val key = m.optString("cell_key")
                // The set keeps a repeated cell_key from being described twice.
                if (!ltaSeen.add(key)) continue
                val qualified = LteTimingRange.calculate(
                    if (m.isNull("ta_index")) null else m.getInt("ta_index"), true,
                    m.optLong("age_seconds", -1), key != "null" && key.isNotBlank())
                val metres = qualified.metres?.let { "≈ ${it.toInt()} م" } ?: "غير متاح"
                details += "LTE TA • $key • $metres\n${qualified.note}"
            }
        }
        val comparison = RadioQualityPositioner.compare(resolved, quality)
        val estimate = comparison.improved
        /**
         * Cells missing from the comparison factors keep a neutral weight of 1.0.
         */
        val weighted = resolved.map { it.copy(qualityWeight = comparison.factors[it.key] ?: 1.0) }
        val decisions = mutableMapOf<CellKey, String>()
        /**
         * The estimate returned here is discarded. Only the callback's decision text is kept, and
         * a later decision for the same key overwrites an earlier one.
         */
        PositionEstimator.estimate(weighted) { observation, decision -> decisions[observation.key] = decision }
        /**
         * With no estimate the total is 0.0, so every contribution below is shown as 0.0%.
         */
        val total = estimate?.sites?.sumOf { PositionEstimator.weight(it) } ?: 0.0
        details += "كيف دخلت البيانات في الحساب؟\n" +
            "الموقع = مجموع (إحداثيات المرجع × الوزن) ÷ مجموع الأوزان؛ ليس تقاطع زوايا.\n" +
            "الوزن = قوة الإشارة × أفضلية الخلية المسجلة × معامل نوع المرجع ÷ جذر النطاق × معامل الجودة.\n" +
            "معامل الجودة = أصغر معامل متاح من RSRQ وSINR ضمن 0.25 إلى 1؛ المفقود محايد وليس جودة مؤكدة.\n" +
            "دمج المصادر يراعي عمر البيانات ونوعها؛ النسخ المتطابقة لا تحصل على أصوات إضافية. تاريخ التنزيل ليس تاريخ القياس."
        weighted.forEach {
            val used = estimate?.sites?.any { site -> site.key == it.key } == true
            // Only cells among the estimate's sites get a share. For example, site weights 3 and 1
            // give 75.0% and 25.0%.
            val w = if (used && total > 0) 100 * PositionEstimator.weight(it) / total else 0.0
            val q = quality[it.key]
            details += "${GeometricBearing.key(it.key)} • ${decisions[it.key] ?: "غير مستخدم"}\n" +
                "قوة=${it.dbm} dBm • جودة=${it.qualityWeight} • مساهمة في المتوسط=${"%.1f".format(Locale.US, w)}%\n" +
                "الناقص: ${if (q?.first == null && q?.second == null) "قياسات جودة حديثة؛ " else ""}${if (it.location.updated <= 0) "تاريخ قياس المرجع؛ " else ""}" +
                "توثيق موقع الهوائي وربطه بالخلية. المساهمة ليست نسبة ثقة."
        }
        details += "البيانات المطلوبة للتحسين: موقع هوائي موثق مع هوية الخلية وتاريخ التحقق وعدم يقين الإحداثيات؛ " +
            "نقاط مخطط مستقلة لتدريب واختبار البصمات. اتجاه القطاع اختياري ولا يساوي اتجاه وصول الإشارة.\n" +
            "LTE TA مسافة توقيت تقريبية وبُعد في البصمة عند توفر التدريب؛ لا يحرّك نقطة هذه الخريطة لغياب موقع هوائي موثق. " +
            "5G TA الخام لا يحوّل هنا إلى أمتار. لا يستخدم GPS."

        /**
         * A null SIM description is shown as the unknown placeholder.
         */
        val summary = (reading.sims ?: "غير معروف").let { sims ->
            "SIM=$sims • قراءات=${reading.raw} • خلايا صالحة=${reading.features.size}\n" +
                "${reading.detail}\n" +
                (estimate?.let { "تقدير مرجعي دون GPS: ${it.lat}, ${it.lon}\n" +
                "الثقة: ${it.confidence}\n" +
                "نطاق توضيحي: ${it.illustrativeRadiusM.toInt()} م؛ الدقة الفعلية غير مقاسة. ليس اتجاه استقبال." }
                 ?: "لا يوجد تقدير صالح: لا مطابقة كافية أو القراءة قديمة. لن نضع نقطة افتراضية.")
        } + "\n" + details.joinToString("\n") +
            "\nمقارنة الحساب القديم والجديد: إزاحة=${comparison.shiftM ?: "غير متاحة"} م؛ الإزاحة ليست تحسن دقة. معاملات الجودة=${comparison.factors.values}" +
            RadioMeasurements.describe(reading.radioMetrics)

        return Result(estimate, summary, comparison)
    }
}
