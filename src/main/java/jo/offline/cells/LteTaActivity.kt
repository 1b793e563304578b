/*
 * Runs a cellular timing-advance (TA) test from one screen, stores each finished report, shows a
 * saved report as Arabic or English text, opens a cell diagram for the latest reading, and uploads
 * reports not yet synced. A test starts in begin: it checks permissions, then builds an
 * LteTaRunner with a progress callback and a completion callback, and the completion callback
 * saves the report and restores the buttons. The runner and syncing fields together keep a test
 * and a sync from running at the same time. diagramReport holds the last report passed to show,
 * and onStop cancels any running test.
 */
package jo.offline.cells

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import java.util.Date
import org.json.JSONObject

class LteTaActivity : Activity() {
    /**
     * Non-null only between begin and the runner's completion callback; both begin and syncReports
     * refuse to start while it is set.
     */
    private var runner: LteTaRunner? = null
    /**
     * Set only by show; the diagram button reads the last entry of this report's "reads" array.
     */
    private var diagramReport: JSONObject? = null
    /**
     * Set and cleared on the UI thread, around the background upload thread started in
     * syncReports.
     */
    private var syncing = false
    private lateinit var start: Button; private lateinit var stop: Button; private lateinit var status: TextView; private lateinit var result: TextView; private lateinit var sync: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = Ui.screen(this)
        val root = view.second
        Ui.text(this, root, "اختبار LTE TA عبر بيانات الجوال", 22f, Ui.INK, true)
        Ui.text(this, root, "اختبار نحو دقيقة عبر شريحة البيانات الافتراضية، حتى 2 MiB من محتوى التنزيل إضافة إلى كلفة البروتوكول. لا يغيّر Wi-Fi أو اختيار الشريحة ولا يطلب GPS. يتوقف عند مغادرة الشاشة.", 14f)
        Ui.text(this, root, "المسافة تقديرية من التوقيت، لا تحدد زاوية أو نقطة الهاتف. مصدر الخلية قد يكون منطقة استقبال وليس موقع برج فعليًا.", 14f)
        start = Ui.button(this, root, "بدء اختبار LTE TA") { begin() }
        stop = Ui.button(this, root, "إيقاف الاختبار") { runner?.cancel() }
        stop.isEnabled = false
        status = Ui.text(this, root, "جاهز للاختبار", 14f)
        Ui.button(this, root, "رسم الهاتف والخلايا") {
            // With an empty "reads" array, length() - 1 is -1, so optJSONObject returns null and
            // the prompt branch runs instead of opening the diagram.
            val latest = diagramReport?.optJSONArray("reads")?.let { reads ->
                reads.optJSONObject(reads.length() - 1)
            }
            if (latest == null) {
                status.text = AppLanguage.pick(this, "ابدأ اختبار LTE TA أولًا، أو افتح الرسم من شاشة البصمات لقراءة الخلايا دون نقل بيانات.", "Run an LTE TA test first, or open the schematic from the fingerprint screen to read cells without data transfer.")
            } else startActivity(CellDiagramActivity.intent(this, latest.optJSONArray("cells"), latest.optLong("observed_at")))
        }
        result = Ui.text(this, Ui.card(this, root, null, "نتيجة الاختبار ومراجع الخلايا"), "لا توجد نتيجة بعد", 14f, selectable = true)
        sync = Ui.button(this, root, "مزامنة اختبارات TA مع المنصة") { syncReports() }
        Ui.button(this, root, "عودة") { finish() }
        setContentView(view.first)
        // Shows the first report that LteTaReports.all returns, if there is one, so a reopened
        // screen is not left blank.
        LteTaReports.all(this).firstOrNull()?.let(::show)
    }

    private fun begin() {
        // Re-entry guard, so a second tap cannot create a second runner or overlap a sync.
        if (runner != null || syncing) return
        val needed = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        // Needs both permissions and the system location switch; if any is missing it only shows a
        // message and returns, without asking for anything.
        if (needed.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED } || !getSystemService(LocationManager::class.java).isLocationEnabled) {
            status.text = "يلزم إذن الموقع الدقيق والهاتف وتفعيل إعداد الموقع لقراءة الخلايا؛ لا نطلب إحداثيات GPS"
            return
        }
        // Keeps the screen awake for the test; the completion callback clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        start.isEnabled = false; stop.isEnabled = true; sync.isEnabled = false
        // Progress text is dropped once the activity is destroyed; English users see a fixed line
        // instead of the runner's own text.
        runner = LteTaRunner(this, { if (!isDestroyed) status.text = if (AppLanguage.english(this)) "Cellular timing test in progress…" else it }) {
            // Saves before clearing runner, and clearing it is what lets begin and syncReports run
            // again.
            LteTaReports.save(this, it); runner = null
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // English shows the raw "status" code, Arabic shows the report's "message"; the button
            // states reverse what begin set.
            if (!isDestroyed) { start.isEnabled = true; stop.isEnabled = false; sync.isEnabled = true; status.text = if (AppLanguage.english(this)) it.optString("status") else it.optString("message"); show(it) }
        }; runner!!.start()
    }

    private fun show(report: JSONObject) { diagramReport = report; result.text = if (AppLanguage.english(this)) describeEnglish(report) else describe(report) }

    private fun syncReports() {
        if (syncing || runner != null) return
        val link = SyncStore.get(this)
        // Returns before syncing is set, so the buttons keep their current state.
        if (!link.paired) { status.text = "اربط التطبيق بالمنصة أولًا؛ النتائج محفوظة محليًا"; return }
        syncing = true
        sync.isEnabled = false
        start.isEnabled = false
        // The uploads run off the UI thread; the UI is only touched again inside runOnUiThread.
        Thread {
            var sent = 0
            val error = try {
                // Each report is posted, marked _synced and saved again one at a time, so an
                // exception stops the loop and keeps the marks already made. Example: three
                // unsynced reports where the second post throws leaves the first marked, sent = 1,
                // and the error message is shown.
                LteTaReports.all(this).filterNot { it.optBoolean("_synced") }.forEach { report ->
                    SyncClient.post("${link.serverUrl!!}/api/device/lte-ta-tests", link.deviceToken, report)
                    report.put("_synced", true)
                    LteTaReports.save(this, report)
                    sent++
                }
                null
            } catch (error: Exception) {
                error.message
            }
            runOnUiThread {
                // Reset even when the activity is destroyed, so the flag never stays stuck.
                syncing = false
                if (isDestroyed) return@runOnUiThread
                sync.isEnabled = true
                start.isEnabled = true
                status.text = if (error == null) {
                    "تمت مزامنة $sent اختبار؛ البيانات المحلية محفوظة"
                } else {
                    "تعذرت المزامنة؛ النتائج محفوظة لإعادة المحاولة: $error"
                }
            }
        }.start()
    }

    /**
     * Cancels the test when the screen leaves view, as the on-screen text promises.
     */
    override fun onStop() { runner?.cancel(); super.onStop() }
    companion object {
        /**
         * Maps a report status code to an Arabic label; any unknown code falls to the generic
         * failure label.
         */
        fun stateLabel(s: String) = when (s) {
            "COMPLETE" -> "مكتمل"; "PARTIAL" -> "نتيجة جزئية"; "NETWORK_LOST" -> "انقطع الاتصال"; "NO_CELLULAR" -> "لا اتصال بيانات جوال"; "NO_TRANSFER" -> "لم ينجح النقل"; "CANCELLED" -> "متوقف بطلب المستخدم"; else -> "تعذر الاختبار"
        }

        /**
         * Maps a reference "kind" to an Arabic label; describeEnglish prints the raw kind instead.
         */
        fun kindLabel(s: String) = when (s) {
            "cell_reference" -> "مرجع خلية غير مثبت كموقع هوائي"
            "sector_inference" -> "استدلال من قطاعات"
            "area_fallback" -> "منطقة شبكة تقديرية"
            else -> "غير موثق"
        }

        /**
         * Builds the Arabic text: a header, then for each reading its cells, and for each cell its
         * references, ending with a caution line.
         */
        fun describe(j: JSONObject): String {
            val out = StringBuilder()
            out.append(Date(j.optLong("started_at"))).append(" • ").append(stateLabel(j.optString("status"))).append('\n')
            out.append("نقل: ").append(j.optLong("payload_bytes")).append(" بايت • HTTP ناجح: ").append(j.optInt("http_successes")).append('\n')
            out.append("نتيجة تاريخية بوقت الاختبار، وليست مسافة مستمرة.\n")

            val reads = j.optJSONArray("reads")
            if (reads == null || reads.length() == 0) out.append("لا توجد قراءة TA مكتملة.\n")
            if (reads != null) for (readIndex in 0 until reads.length()) {
                val read = reads.getJSONObject(readIndex)
                out.append("\nالقراءة ${readIndex + 1} • ").append(Date(read.optLong("observed_at")))
                    .append(" • نقل جوال حديث: ").append(if (read.optBoolean("recent_cellular_transfer")) "نعم" else "غير مثبت").append('\n')
                val cells = read.getJSONArray("cells")
                if (cells.length() == 0) out.append("لا خلايا LTE متصلة متاحة\n")
                for (cellIndex in 0 until cells.length()) {
                    val cell = cells.getJSONObject(cellIndex)
                    // A JSON null ta_index gives a placeholder; otherwise get keeps the stored
                    // value as it is.
                    val ta = if (cell.isNull("ta_index")) "غير متاح" else cell.get("ta_index")
                    // toInt truncates, so 1234.7 becomes 1234.
                    val distance = if (cell.isNull("distance_m")) "غير متاحة" else "≈ ${cell.getDouble("distance_m").toInt()} م"
                    out.append("الخلية: ").append(cell.optString("cell_key")).append("\nTA=").append(ta).append(" • المسافة=").append(distance).append('\n')
                    val references = cell.getJSONArray("references")
                    if (references.length() == 0) out.append("المصدر: لا مرجع مطابق\n")
                    for (refIndex in 0 until references.length()) {
                        val ref = references.getJSONObject(refIndex)
                        val updated = ref.optLong("updated")
                        // "updated" is compared in seconds against finished_at in milliseconds
                        // divided by 1000. For example, finished_at 1,700,000,000,000 gives
                        // 1,700,000,000; with updated 1,699,827,200 the difference is 172,800 s,
                        // or 2 days. An age of zero or less, or a future date, counts as unknown.
                        val age = if (updated <= 0 || updated > j.optLong("finished_at") / 1000) "غير معروف"
                        else "${(j.optLong("finished_at") / 1000 - updated) / 86400} يوم"
                        out.append("المصدر: ").append(ref.optString("source")).append(" • ").append(kindLabel(ref.optString("kind"))).append(" • عمر البيانات: ").append(age).append('\n')
                    }
                }
            }
            out.append("\nالمسافة تقديرية، لا تحدد زاوية أو موقعًا دقيقًا. لا دائرة على مرجع استقبال غير موثوق كموقع هوائي.")
            return out.toString()
        }

        /**
         * Same walk as describe, but it shows the raw status and kind, trims the source, omits the
         * recent-transfer flag, and prints no line for a reading that has no cells.
         */
        fun describeEnglish(j: JSONObject): String {
            val out = StringBuilder()
            out.append(Date(j.optLong("started_at"))).append(" • ").append(j.optString("status")).append('\n')
            out.append("Transferred: ").append(j.optLong("payload_bytes")).append(" bytes")
                .append(" • HTTP successes: ").append(j.optInt("http_successes")).append('\n')
            out.append("Saved test, not continuous ranging.\n")
            val reads = j.optJSONArray("reads")
            if (reads == null || reads.length() == 0) out.append("No completed TA readings.\n")
            if (reads != null) for (i in 0 until reads.length()) {
                val read = reads.getJSONObject(i)
                out.append("\nReading ${i + 1} • ").append(Date(read.optLong("observed_at"))).append('\n')
                val cells = read.getJSONArray("cells")
                for (cellIndex in 0 until cells.length()) {
                    val cell = cells.getJSONObject(cellIndex)
                    val ta = if (cell.isNull("ta_index")) "Unavailable" else cell.get("ta_index")
                    val distance = if (cell.isNull("distance_m")) "Unavailable" else "${cell.getDouble("distance_m").toInt()} m"
                    out.append(cell.optString("cell_key")).append("\nTA: ").append(ta)
                        .append(" • Approximate timing range: ").append(distance).append('\n')
                    val references = cell.getJSONArray("references")
                    if (references.length() == 0) out.append("No matching reference.\n")
                    for (k in 0 until references.length()) {
                        val ref = references.getJSONObject(k)
                        val updated = ref.optLong("updated")
                        val age = if (updated <= 0 || updated > j.optLong("finished_at") / 1000) "Unknown"
                        else "${(j.optLong("finished_at") / 1000 - updated) / 86400} days"
                        // substringBefore returns the whole source when " —" is absent.
                        val sourceLabel = ref.optString("source").substringBefore(" —")
                        out.append("Source: ").append(sourceLabel)
                            .append(" • ").append(ref.optString("kind"))
                            .append(" • Reference age: ").append(age).append('\n')
                    }
                }
            }
            // The closing caution is printed whether or not any readings exist.
            out.append("\nTiming-derived range is approximate; it does not determine angle or a unique position. A reception reference is not a verified physical antenna site.")
            return out.toString()
        }
    }
}
