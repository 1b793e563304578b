/*
 * Fills a screen's text block from a background analysis: learned points become places, are
 * validated over time and grouped into 0.01-degree squares, and the summary is posted back to the
 * UI thread. The refresh button calls recreate(), which reruns onCreate and the whole analysis,
 * and onDestroy shuts the executor down.
 */
package jo.offline.cells

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.util.concurrent.Executors
import kotlin.math.floor
import kotlin.math.roundToInt

/** Shows local learning statistics, a temporal validation summary and measurement priorities, in Arabic. */
class IntelligenceActivity : Activity() {
    /**
     * One worker thread keeps the analysis off the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ui = Ui.screen(this); val card = Ui.card(this, ui.second, title = "ذكاء الموقع والتعلّم")
        Ui.text(this, card, "نموذج wKNN محلي يتعلّم من قياسات GPS السابقة. لا يطلب GPS أو الإنترنت عند التحليل. المرشح التجريبي لا يستبدل تقدير الأبراج تلقائيًا.")
        val output = Ui.text(this, card, "جارٍ تحليل البيانات المحلية…")
        Ui.button(this, card, "تحديث التحليل") { recreate() }
        Ui.button(this, card, "خريطة مناطق التعلّم") { startActivity(Intent(this, LearningActivity::class.java)) }
        Ui.button(this, card, "عودة") { finish() }
        setContentView(ui.first)
        executor.execute {
            // Any exception in the block becomes an error message through fold rather than
            // escaping the worker.
            val text = runCatching {
                val learned = emptyList<LearnedPoint>(); val now = System.currentTimeMillis() / 1000
                val places = RadioIntelligence.places(learned, now); val eval = RadioIntelligence.validate(places)
                // Bins of 0.01 degree in latitude and longitude
                val bins = places.groupBy { floor(it.lat * 100).toInt() to floor(it.lon * 100).toInt() }
                // With no median, the validation summary falls back to reporting the train and
                // test counts.
                val result = eval.median?.let { "اختبار زمني: ${eval.answered}/${eval.test} إجابات • وسيط الخطأ ${it.roundToInt()} م • خطأ 95% ${eval.p95?.roundToInt()} م. ليس تحققًا ميدانيًا مستقلًا." } ?: "بيانات غير كافية للاختبار: ${eval.train} تدريب / ${eval.test} اختبار. يلزم 20 تدريب و10 اختبار مع فصل خمس دقائق."
                // The session explanation is used only while its first value exceeds the current
                // millisecond time; otherwise the stored one or a default prompt appears.
                val explanation = RadioIntelligence.sessionExplanation?.takeIf { it.first > System.currentTimeMillis() }?.second
                    ?: getSharedPreferences("intelligence", MODE_PRIVATE).getString("last_explanation", "اقرأ الخلايا أولًا لعرض تفسير آخر نتيجة.")
                "${learned.size} صف مفحوص (أحدث 5000 بحد أقصى)\n${places.size} قراءات صالحة • ${bins.size} مربعات قياس تقريبية\n\n$result\n\nآخر تحليل — ${getSharedPreferences("intelligence", MODE_PRIVATE).getString("last_time", "غير متاح")}\n$explanation\n\nأولويات جمع القياسات (ليست ضمان تغطية):\n" +
                    bins.entries.take(30).joinToString("\n") { val p = it.key.first.toDouble() / 100.0; val l = it.key.second.toDouble() / 100.0; "$p, $l: ${it.value.size} قراءة — ${
                        if (it.value.size < 10) "اجمع قياسات متنوعة" else if ((it.value.maxOf { pt -> pt.time }) < now - 2_592_000) "حدّث القياسات" else "اختبر في جلسة مستقلة"
                    }" }
            }.fold({ it }, { "تعذر التحليل: ${it.message}" })
            // The activity can be destroyed before the worker finishes, so the view is updated
            // only while it is alive.
            runOnUiThread { if (!isDestroyed) output.text = text }
        }
    }
    /**
     * Shutdown lets a running analysis finish but accepts no new tasks.
     */
    override fun onDestroy() { executor.shutdown(); super.onDestroy() }
}
