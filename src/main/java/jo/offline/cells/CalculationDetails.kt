/*
 * Builds a plain-text Arabic calculation log for one location reading. It reports SIM and
 * permission status, then a per-cell Timing Advance distance from RadioDistance.meters. Next come
 * the weighted-average formula and each candidate's weight and share, computed with
 * PositionEstimator.weight. The caller's adaptive and refinement stage texts are appended last. If
 * any candidate carries a temporary cached reference, a single notice is returned and none of this
 * is written.
 */
package jo.offline.cells

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.json.JSONArray
import java.util.Date
import java.util.Locale

object CalculationDetails {
    @Volatile var current: Pair<Long, String>? = null
    @Volatile var englishCurrent: String? = null
    @Volatile var mapSnapshot: Intent? = null

    /**
     * cells holds JSON cell readings (radio, cell, registered, age_seconds, ta_m, nr_ta_index).
     * base supplies the pre-refinement sites used for weight shares, and decisions supplies
     * per-candidate filter text, with a placeholder used when an entry is missing.
     */
    fun describe(
        context: Context,
        cells: JSONArray,
        input: List<Observation>,
        base: Estimate?,
        estimate: Estimate?,
        adaptive: String,
        refinement: String,
        error: String?,
        decisions: Map<Observation, String> = emptyMap(),
    ): String {
        val text = StringBuilder()
        // Temporary licensed references must not end up in the calculation log.
        if (input.any { it.location.cacheExpiresAt > 0 || it.location.references.any { reference -> reference.cacheExpiresAt > 0 } }) {
            text.append("الاحتساب يتضمن مرجعًا مؤقتًا مرخّصًا؛ تفاصيله متاحة في شاشة القراءة فقط ولا تُحفظ أو تُنقل في سجل الاحتساب.")
            return text.toString()
        }
        text.append("وقت القراءة: ${Date()}\n")
        // The count is only queried when READ_PHONE_STATE is granted, and runCatching turns a
        // thrown exception or missing service into null, which the branch below reports as
        // undetermined.
        val subscriptions = if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            runCatching { context.getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoCount }.getOrNull()
        } else null
        text.append("الشرائح النشطة: ${subscriptions ?: "غير معروف؛ الإذن أو معلومات النظام غير متاحة"}\n")
        // Branch order matters: null comes first, and any positive count means a SIM is active, so
        // the returned cell count only decides the message when zero subscriptions are active.
        text.append(when {
            subscriptions == null -> "حالة القراءة دون SIM غير محسومة"
            subscriptions > 0 -> "قراءة مع شريحة نشطة؛ ليست اختبارًا دون SIM"
            cells.length() > 0 -> "التقط الهاتف خلايا دون اشتراك SIM نشط؛ لا يثبت ذلك إزالة الشريحة ماديًا"
            else -> "لا اشتراك SIM نشط ولم يُرجع الهاتف خلايا"
        })
        val telephony = context.getSystemService(TelephonyManager::class.java)
        // The !! sits inside runCatching, so a null TelephonyManager yields "unavailable" rather
        // than a crash. Slots are shown 1-based, so with phoneCount 2 the text reads "1: … • 2:
        // …".
        val sim = runCatching { (0 until telephony!!.phoneCount).map { telephony.getSimState(it) } }.getOrNull()
        val simText = sim?.mapIndexed { index, state ->
            "${index + 1}: ${when (state) {
                TelephonyManager.SIM_STATE_READY -> "جاهزة"
                TelephonyManager.SIM_STATE_ABSENT -> "لا توجد شريحة"
                else -> "غير محسومة ($state)"
            }}"
        }?.joinToString(" • ") ?: "غير متاحة"
        text.append("\nحالة منافذ SIM: $simText")
        text.append("\nتسجيل الخلية لدى المودم لا يعني وجود اشتراك أو توفر مكالمات وبيانات.\n")
        val modifySim = context.checkSelfPermission(Manifest.permission.MODIFY_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        // Any exception from the privilege check is reported as no carrier privilege.
        val privileged = runCatching { telephony!!.hasCarrierPrivileges() }.getOrDefault(false)
        text.append("مسح المشغّلين الإجباري: صلاحية نظام=${if (modifySim) "متاحة" else "غير متاحة"} • امتياز مشغّل=${if (privileged) "متاح" else "غير متاح"}. التطبيق يقرأ الخلايا التي يكشفها المودم، ولا يحاول اتصال طوارئ أو تبديل الشبكة. عدم ظهور مشغّل لا يثبت غياب تغطيته.\n")
        text.append("\nعدد القراءات: ${cells.length()} • مراجع مرشحة: ${input.size}\n")
        if (error != null) text.append("تنبيه القراءة: $error\n")
        text.append("النتيجة: ${estimate?.let { "${it.lat}, ${it.lon}\n${it.confidence}\nالنطاق التوضيحي: ${it.illustrativeRadiusM.toInt()} م؛ ليس هامش دقة معايرًا" } ?: "لا يتوفر تقدير موقع"}\n")
        text.append("لا يُستخدم GPS الحالي أو بصمات GPS التاريخية في هذا الاحتساب. المراجع الخارجية ليست مواقع هوائيات مؤكدة.\n\n")
        text.append("المسافة التقديرية إلى الخلية — Timing Advance\nتقريب غير معاير؛ لا نستخدم dBm وحده أو نموذج ذكاء اصطناعي غير مدرّب لتوليد مسافة.\n")
        for (index in 0 until cells.length()) {
            val cell = cells.optJSONObject(index) ?: continue
            // Age is null when the key is absent or JSON null. Using optLong alone would return 0
            // and make an unknown age look fresh.
            val age = cell.optLong("age_seconds").takeIf { cell.has("age_seconds") && !cell.isNull("age_seconds") }
            val timingAdvance = if (cell.has("ta_m") && !cell.isNull("ta_m")) cell.optDouble("ta_m") else null
            val radio = cell.optString("radio")
            val distance = RadioDistance.meters(radio, cell.optBoolean("registered"), age, timingAdvance)
            // The reason is only printed when distance is null, and the branches are tested in
            // order. An NR cell always gets the 5G message even if unregistered, and a registered
            // LTE cell aged 90 s gets the stale-age message.
            val reason = when {
                radio == "NR" -> "فهرس توقيت 5G ليس ميكروثواني موثقة؛ معلمات التحويل غير متاحة"
                !cell.optBoolean("registered") -> "ليست خلية مسجلة لدى المودم"
                age == null -> "عمر القراءة قديم أو مجهول"
                age !in 0..60L -> "عمر القراءة قديم أو مجهول"
                radio !in setOf("LTE", "NR") -> "تقنية غير مدعومة لهذه الطريقة"
                else -> "لم يسجل الهاتف Timing Advance صالحًا"
            }
            if (radio == "NR") {
                val raw = if (cell.has("nr_ta_index") && !cell.isNull("nr_ta_index")) cell.optInt("nr_ta_index").toString() else "غير متاح"
                text.append("فهرس توقيت 5G الخام: $raw؛ ليس مسافة أو ميكروثواني.\n")
            }
            text.append("${radio} ${cell.optString("cell")}: ${distance?.let { "≈ ${it.toInt()} م — تقديري" } ?: "غير متاحة: $reason"}\n")
        }
        text.append("زاوية واتجاه وصول الإشارة: غير مقاسين. اتجاه قطاع الهوائي مختلف؛ لا يُستخرج من قوة الإشارة.\n\n")
        text.append("مرحلة المتوسط المرجّح\nوزن الإشارة = 1 + 4 × clamp((dBm + 125) / 40, 0, 1)، أو مستوى الإشارة + 1 عند غياب dBm صالح.\nالوزن = وزن الإشارة × (1.5 للمتصلة، وإلا 1) × (0.05 لتقدير المنطقة، وإلا 1) ÷ sqrt(max(range,1000)/1000).\nخط العرض/الطول = مجموع(إحداثيي المرجع × الوزن) ÷ مجموع الأوزان.\n")
        // This total is 0.0 when base is null and serves as the denominator for every share below.
        val baseWeight = base?.sites?.sumOf { PositionEstimator.weight(it) } ?: 0.0
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        text.append("مجموع أوزان المرحلة: %.4f\n".format(Locale.US, baseWeight))
        input.forEach { observation ->
            val used = base?.sites?.contains(observation) == true
            val decision = decisions[observation] ?: "قرار الترشيح غير مسجل"
            text.append("\n${observation.key}\n$decision\n")
            if (observation.location.cacheExpiresAt > 0) {
                text.append("مرجع مؤقت؛ تفاصيله تبقى في شاشة القراءة ولا تُنقل هنا.\n")
                return@forEach
            }
            text.append("${ReferenceEvidence.describe(observation.location)}\n")
            val source = observation.location.source ?: "غير موثق"
            text.append("المصدر: $source • عمر القراءة: ${observation.ageSeconds} ث\n")
            val reference = "${observation.location.lat}, ${observation.location.lon}"
            // updated is in seconds, so it is multiplied by 1000 for Date's milliseconds; zero or
            // negative shows as unknown.
            val updated = if (observation.location.updated > 0) Date(observation.location.updated * 1000) else "مجهول"
            text.append("المرجع: $reference • تحديث: $updated\n")
            // The share is only nonzero for observations in base.sites with a positive total. With
            // site weights 2 and 6, the shares are 25% and 75%.
            text.append("الوزن %.4f • الحصة في المتوسط %.2f%%\n".format(Locale.US, PositionEstimator.weight(observation), if (used && baseWeight > 0) PositionEstimator.weight(observation) * 100 / baseWeight else 0.0))
        }
        if (base == null) text.append("\nلم تتوفر مدخلات صالحة للمتوسط؛ لا نقسم على صفر ولا نخترع موقعًا.\n")
        text.append("\nمراحل المصادر والتحسين\n")
        text.append(adaptive)
        text.append("\n")
        text.append(refinement)
        text.append("\n")
        // This prints base, not estimate, so these coordinates match the weights listed above.
        text.append("نتيجة المتوسط قبل التحسين: ${base?.let { "${it.lat}, ${it.lon}" } ?: "غير متاحة"}\n")
        text.append("الأوزان أعلاه تخص المتوسط قبل التحسين، وليست أوزانًا منسوبة إلى النتيجة المحسّنة.\n")
        return text.toString()
    }
}
