/*
 * Builds the home screen, reads the cells heard on every subscription and matches them against
 * local references on one worker thread, then shows the estimate and one line per cell. read()
 * collects every subscription's answer, and the last answer hands the combined list to match() on
 * the worker, whose texts come back to the UI thread. match() also refreshes the shared snapshots
 * in CalculationDetails and RadioIntelligence, the companion's previous estimate and cells, and
 * the sync store's reading records. The reading flag keeps readings from overlapping, and onResume
 * and onPause start and stop the 30-second automatic reading.
 */
package jo.offline.cells

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.telephony.CellInfo
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Home screen: reads the modem's cells, matches them against the local references and shows the
 * estimate with its evidence. The menu reaches the other screens.
 */
class MainActivity : Activity() {
    /** One thread runs the matching, so readings never overlap. */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Main-thread handler that runs autoRead and reschedules it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    private lateinit var result: TextView
    private lateinit var cellLines: TextView
    /**
     * Set by read() and cleared on the UI thread once matching ends, so a tap or an automatic tick
     * during a reading is ignored.
     */
    private var reading = false
    /**
     * Set by startTrial and consumed by onResume once no network is left.
     */
    private var trialPending = false
    /**
     * Each run reads and then posts itself again 30 s later; because read() returns early while a
     * reading is in flight, a slow reading makes ticks skip rather than pile up.
     */
    private val autoRead = object : Runnable { override fun run() { read(); handler.postDelayed(this, 30_000L) } }

    /**
     * Kept in the companion so both values outlive this activity instance, for example when the
     * screen is recreated.
     */
    companion object {
        /** This session's last estimate and its wall-clock time, for the jump check in RadioIntelligence.explain and the SOS report. */
        @Volatile private var previous: Pair<Long, Estimate>? = null
        /** The last reading's cells, for the SOS report. */
        @Volatile private var lastCells: JSONArray? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before any view exists, which is why onResume and onSaveInstanceState test
        // whether the lateinit views were initialised.
        if (!SetupGate.canEnter(this)) { SetupGate.redirect(this); return }
        val (scroll, root) = Ui.screen(this)
        Ui.text(this, root, "الرئيسية • قراءة الأبراج", 24f, Ui.INK, true)
        Ui.text(this, root, RadioPolicy.message, 13f, Ui.MUTED)
        Ui.button(this, root, "قراءة الخلايا ومطابقتها", Ui.Kind.PRIMARY) { read() }
        status = Ui.text(this, root, "", 13.5f, Ui.MUTED)
        result = Ui.text(this, Ui.card(this, root, title = AppLanguage.pick(this, "التقدير", "Estimate")), "لا توجد قراءة في هذه الجلسة. ارجع واضغط قراءة الخلايا أولًا.", 15f, selectable = true)
        cellLines = Ui.text(this, Ui.card(this, root, title = AppLanguage.pick(this, "الخلايا ومطابقتها", "Cells and matches")), "", 14f, selectable = true)
        Ui.button(this, root, "تفاصيل الاحتساب") { startActivity(Intent(this, CalculationActivity::class.java)) }
        Ui.button(this, root, "عرض خريطة الجهاز") {
            // mapSnapshot is the map Intent built by match(); it is null when the last match gave
            // no estimate.
            CalculationDetails.mapSnapshot?.let { startActivity(Intent(it)) }
                ?: run { status.text = AppLanguage.pick(this, "لا توجد نتيجة موقع لهذا الاحتساب.", "This calculation has no location estimate.") }
        }
        val sosMessage = EditText(this).apply { hint = AppLanguage.pick(this@MainActivity, "رسالة البلاغ (اختيارية)", "SOS message (optional)"); inputType = InputType.TYPE_CLASS_TEXT }
        root.addView(sosMessage, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        Ui.button(this, root, AppLanguage.pick(this, "إرسال بلاغ SOS", "Send SOS"), Ui.Kind.DANGER) { sos(sosMessage.text.toString()) }
        // Restores the three texts in the same order onSaveInstanceState stored them: result,
        // cells, status.
        savedInstanceState?.getStringArray("shown")?.let { result.text = it[0]; cellLines.text = it[1]; status.text = it[2] }

        val toggle = Ui.button(this, root, "☰ القائمة الرئيسية")
        // The menu starts hidden and the toggle above switches it and its own label.
        val menu = Ui.card(this, root).apply { visibility = View.GONE }
        toggle.setOnClickListener {
            val open = menu.visibility != View.VISIBLE
            menu.visibility = if (open) View.VISIBLE else View.GONE
            toggle.text = AppLanguage.text(this, if (open) "إغلاق القائمة" else "☰ القائمة الرئيسية")
        }
        // Adds a heading and one button per label-to-screen pair to the menu card.
        fun group(title: String, vararg entries: Pair<String, Class<out Activity>>) {
            Ui.text(this, menu, title, 16f, Ui.PRIMARY, true, topDp = 10f)
            entries.forEach { (label, screen) -> Ui.button(this, menu, label) { startActivity(Intent(this, screen)) } }
        }
        group("الموقع والعمليات", "تعلّم بصمات الإشارات دون GPS" to SurveyActivity::class.java,
            "المسار المحلي وقوة الشبكة" to TrackActivity::class.java, "خرائط الشوارع • بدون إنترنت" to DetailedMapActivity::class.java,
            "التشغيل التلقائي والتجربة" to AutomationActivity::class.java)
        group("الذكاء والتعلّم", "ذكاء الموقع والتعلّم" to IntelligenceActivity::class.java)
        group("البيانات والمزامنة", "المزامنة ومركز العمليات" to SyncActivity::class.java,
            "جاهزية البيانات" to ReadinessActivity::class.java, "المصادر والتغطية" to DataQualityActivity::class.java)
        Ui.button(this, menu, "الإعداد وجولة الاستخدام") { startActivity(Intent(this, SetupActivity::class.java).putExtra("review", true)) }
        setContentView(scroll)
        // Runs after setContentView because startTrial writes into the status view.
        if (intent.getBooleanExtra("offline_trial", false)) startTrial()
    }

    /** Stops learning and asks for every network to be turned off; onResume begins once none is left. */
    private fun startTrial() {
        LearningService.stop(this)
        trialPending = true
        // When the device is already offline nothing more happens here; the onResume that follows
        // onCreate sees trialPending and begins the trial.
        if (!OfflineTrial.disconnected(this)) {
            status.text = AppLanguage.pick(this, "أوقف بيانات الهاتف وWi-Fi ثم عد للتطبيق؛ يبدأ الاختبار عند انقطاع الاتصال.",
                "Turn off mobile data and Wi-Fi, then return; the trial starts once no network is left.")
            // Opens the system connectivity panel so the user can switch networks off and come
            // back.
            startActivity(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY))
        }
    }

    override fun onResume() {
        super.onResume()
        // onCreate may have redirected to setup before building the views.
        if (!::status.isInitialized) return
        if (!SetupGate.canEnter(this)) { SetupGate.redirect(this); return }
        if (trialPending && OfflineTrial.disconnected(this)) {
            trialPending = false
            // The trial begins before the reading so that match() finds it active and finishes it
            // with that reading's estimate; a refused start shows its message instead.
            try { OfflineTrial.begin(this); read() } catch (e: IllegalStateException) { status.text = "تعذر بدء التجربة: ${e.message}" }
        }
        // Automatic reading is enabled by the "read" flag in the "automation" preferences and
        // starts at once, not after 30 s.
        if (getSharedPreferences("automation", MODE_PRIVATE).getBoolean("read", false)) handler.post(autoRead)
    }

    /**
     * Stops the automatic reading while the screen is not in front; onResume posts it again.
     */
    override fun onPause() { handler.removeCallbacks(autoRead); super.onPause() }

    /** Keeps the reading on screen when the screen is recreated, as the language toggle does. */
    override fun onSaveInstanceState(out: Bundle) {
        // Skipped when onCreate returned before building the views.
        if (::result.isInitialized) out.putStringArray("shown", arrayOf(result.text.toString(), cellLines.text.toString(), status.text.toString()))
        super.onSaveInstanceState(out)
    }

    /** Queues an SOS with the last estimate and cells; when paired it is sent at once. */
    private fun sos(message: String) {
        // Without an earlier estimate this session, the report carries null position and
        // confidence, and lastCells is null until a reading has finished.
        val estimate = previous?.second
        val store = SyncStore.get(this)
        store.enqueue("sos", SyncClient.sosReport(message, estimate?.lat, estimate?.lon, estimate?.confidence, SyncClient.battery(this), lastCells))
        val kept = AppLanguage.pick(this, "بلاغ SOS محفوظ في الطابور", "SOS kept in the queue")
        // Unpaired devices keep the report queued and stop here.
        if (!store.paired) { status.text = AppLanguage.pick(this, "$kept؛ الجهاز غير مرتبط بالخادم.", "$kept; this device is not paired."); return }
        status.text = AppLanguage.pick(this, "جارٍ إرسال بلاغ SOS…", "Sending SOS…")
        // The outcome is applied on the UI thread; a null error means the queue was sent.
        SyncClient.flushAsync(this) { outcome ->
            runOnUiThread {
                if (!isDestroyed) status.text = outcome.error?.let { AppLanguage.pick(this, "$kept؛ $it", "$kept; $it") }
                    ?: AppLanguage.pick(this, "أُرسل بلاغ SOS إلى الخادم.", "SOS sent to the server.")
            }
        }
    }

    /** Reads every subscription, then matches all the answers together on the worker. */
    private fun read() {
        // Ignores a second request while one reading is still running.
        if (reading) return
        reading = true
        status.text = AppLanguage.pick(this, "جارٍ قراءة الخلايا…", "Reading cells…")
        val ids = CellReader.subscriptions(this, null)
        val all = mutableListOf<CellInfo>()
        val messages = mutableListOf<String>()
        // Counts the answers still due: with two subscriptions the first answer brings it to 1 and
        // returns, and the second brings it to 0 and starts the match.
        var remaining = ids.size
        for (id in ids) CellReader.request(this, id) { r ->
            all += r.cells; r.message?.let { messages += it }
            // Also stops when onDestroy has already shut the worker down.
            if (--remaining > 0 || worker.isShutdown) return@request
            // Merges repeated messages from several subscriptions; no message gives null, so
            // match() uses its own no-estimate reason.
            val note = messages.distinct().joinToString(" • ").ifEmpty { null }
            worker.execute {
                // Works on a copy of the collected cells, and any exception becomes a failure
                // shown in the status line.
                val shown = runCatching { match(all.toList(), note) }
                runOnUiThread {
                    // Clears the flag before the destroyed check so it is reset in every case.
                    reading = false
                    if (isDestroyed) return@runOnUiThread
                    shown.fold({ (estimateText, lines, trial) ->
                        result.text = estimateText; cellLines.text = lines
                        // A finished trial's summary replaces the note and then opens the
                        // automation screen.
                        status.text = trial ?: note.orEmpty()
                        if (trial != null) startActivity(Intent(this, AutomationActivity::class.java))
                    }, { status.text = "تعذرت المطابقة: ${it.message}" })
                }
            }
        }
    }

    /** The reading flow of TrackService.record, with the calculation snapshot and the sync queue. */
    private fun match(raw: List<CellInfo>, error: String?): Triple<String, String, String?> {
        // Wall-clock milliseconds, used as seconds for source adaptation, for the time since the
        // previous estimate and as the reading's observed_at.
        val time = System.currentTimeMillis()
        // The database is opened only for this call and closed by use; it yields the cells as JSON
        // and the observations usable for matching.
        val (cells, usable) = CellDatabase(applicationContext).use { TrackService.observe(it, raw) }
        val adapted = AdaptiveSources.apply(usable, emptyList(), time / 1000)
        val decisions = mutableMapOf<Observation, String>()
        // The estimator reports a reason per observation, reused by the calculation details and by
        // each cell line.
        val estimate = PositionEstimator.estimate(adapted.observations) { observation, reason -> decisions[observation] = reason }

        // The snapshot is stamped with elapsedRealtime, a clock that does not change when the wall
        // clock is adjusted.
        CalculationDetails.current = SystemClock.elapsedRealtime() to CalculationDetails.describe(this, cells, adapted.observations,
            estimate, estimate, adapted.explanation, RadioPolicy.message, error, decisions)
        CalculationDetails.englishCurrent = EnglishCalculation.describe(this, cells, adapted.observations, estimate, estimate, decisions)
        // The map receives the time of the oldest reading used: with oldestAgeSeconds 12, at is
        // now minus 12 000 ms.
        CalculationDetails.mapSnapshot = estimate?.let {
            MapActivity.intent(this, it, SystemClock.elapsedRealtime() - it.oldestAgeSeconds * 1000L)
                .putExtra("referenceDetails", it.sites.joinToString("\n\n") { site -> "${GeometricBearing.key(site.key)}\n${ReferenceEvidence.describe(site.location)}" })
        }
        // Seconds since the previous estimate; with none, time minus time gives 0.0, and with one
        // taken 45 000 ms earlier it gives 45.0.
        val explanation = RadioIntelligence.explain(adapted.observations, estimate, previous?.second, (time - (previous?.first ?: time)) / 1000.0)
        // Pairs the explanation with an expiry time, MAX_AGE_SECONDS ahead of now.
        RadioIntelligence.sessionExplanation = time + PositionEstimator.MAX_AGE_SECONDS * 1000L to explanation
        getSharedPreferences("intelligence", MODE_PRIVATE).edit()
            .putString("last_explanation", explanation).putString("last_time", Date(time).toString()).apply()
        // previous changes only on success, so the jump check compares with the last estimate that
        // was actually made.
        if (estimate != null) previous = time to estimate
        lastCells = cells
        // The trial summary is produced only while a trial is active; otherwise null.
        val trial = if (OfflineTrial.active) OfflineTrial.finish(this, estimate, cells.length()) else null

        // Each reading gets a fresh random client_id.
        val readingJson = JSONObject().put("client_id", UUID.randomUUID().toString()).put("observed_at", time)
            .put("cells", cells).put("notes", "قراءة الشاشة الرئيسية دون GPS")
        val store = SyncStore.get(this)
        // The reading and its cells are recorded locally whether or not the device is paired;
        // queueing and sending below need both pairing and automatic sending.
        store.recordReading(readingJson)
        store.addUnmatched(cells)
        if (store.paired && store.autoSend) {
            store.enqueue("readings", readingJson)
            // An estimate report is queued only when CombainCache.persistent returns a value for
            // this estimate.
            CombainCache.persistent(estimate)?.let {
                store.enqueue("estimate", SyncClient.estimateReport(it, cells, time - it.oldestAgeSeconds * 1000L, SyncClient.battery(this)))
            }
            SyncClient.flushAsync(this, auto = true)
        }

        val estimateText = estimate?.let {
            // In the Arabic text the coordinates sit inside Unicode left-to-right isolate marks so
            // they keep their order in right-to-left text, and Locale.US keeps the decimal point a
            // dot.
            AppLanguage.pick(this,
                "\u2066%.6f, %.6f\u2069\nالثقة: %s\nالنطاق التوضيحي: %d م؛ ليس هامش دقة معايرًا".format(Locale.US, it.lat, it.lon, it.confidence, it.illustrativeRadiusM.toInt()),
                "%.6f, %.6f\nConfidence: uncalibrated\nIllustrative envelope: %d m; not a calibrated accuracy".format(Locale.US, it.lat, it.lon, it.illustrativeRadiusM.toInt()))
        } ?: AppLanguage.pick(this, "لا يتوفر تقدير موقع: ${error ?: "لا توجد خلية حديثة مطابقة لمرجع محلي"}",
            "No location estimate: ${error ?: "no fresh cell matches a local reference"}")
        // A cell with mcc 416, mnc 1, area 60101 and cell 3160321 gets the key
        // "<radio>/416/1/60101/3160321"; a null cell id leaves it without a key.
        val lines = (0 until cells.length()).map { cells.getJSONObject(it) }.joinToString("\n\n") { cell ->
            val key = if (cell.isNull("cell")) null else "${cell.get("radio")}/${cell.get("mcc")}/${cell.get("mnc")}/${cell.get("area")}/${cell.get("cell")}"
            // Finds the observation for this cell by comparing keys in the same form.
            val site = adapted.observations.firstOrNull { GeometricBearing.key(it.key) == key }
            "${key ?: AppLanguage.pick(this, "هوية غير كاملة", "Incomplete identity")} • ${if (cell.isNull("dbm")) "—" else "${cell.get("dbm")} dBm"} • " +
                AppLanguage.pick(this, if (cell.optBoolean("registered")) "متصلة" else "مجاورة", if (cell.optBoolean("registered")) "serving" else "neighbour") + "\n" +
                (site?.let { "${it.location.source ?: "غير موثق"} • ${it.location.range} ${AppLanguage.pick(this, "م", "m")} • ${decisions[it] ?: ""}" }
                    ?: AppLanguage.pick(this, "لا مطابقة في المراجع المحلية", "No local reference match"))
        }.ifEmpty { AppLanguage.pick(this, "لا توجد خلايا حديثة في هذه القراءة.", "No fresh cells in this reading.") }
        // Order: estimate text, cell lines, trial summary or null.
        return Triple(estimateText, lines, trial)
    }

    /**
     * Drops pending automatic reads and shuts the worker down; results arriving later check
     * isDestroyed or the worker's shutdown state.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); worker.shutdown(); super.onDestroy() }
}
