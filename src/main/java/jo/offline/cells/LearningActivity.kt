/*
 * Shows the locally recorded cell measurements as a summary card, region and zoom buttons, and an
 * offline map of the selected country's points. While the activity is resumed, a main-thread
 * Runnable calls refresh every 5 seconds. refresh reads the store and the Wi-Fi count on a single
 * background thread and hands the result back to the UI thread. There, render filters the points
 * by region and pushes them to the map. Tapping map points opens a picker or a detail dialog, and
 * the chosen region survives recreation through the saved instance state.
 */
package jo.offline.cells

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Outline
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowInsets
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

class LearningActivity : Activity() {

    private lateinit var store: LearningStore
    private lateinit var map: OfflineMapView
    private lateinit var summary: TextView
    /**
     * Single thread, so store reads from successive refreshes and the final close run one after
     * another, never concurrently.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Latest full result from the store across both countries; it is only replaced on the UI
     * thread.
     */
    private var points: List<LearnedPoint> = emptyList()
    private var region = "jordan"
    /**
     * Set after the first successful non-empty load, so the automatic region switch and centering
     * happen once rather than on every tick.
     */
    private var focused = false
    /**
     * Stops a second refresh from being queued while one is still running on the worker; it is
     * cleared on the UI thread when the result arrives.
     */
    private var loading = false
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        store = LearningStore(this)
        // Restores the region written by onSaveInstanceState and falls back to jordan on a fresh
        // start.
        region = state?.getString("region") ?: "jordan"
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(Ui.BG)
            val base = Ui.dp(this@LearningActivity, 12f)
            // On API 30+ this pads for all system bar insets; on older versions it pads only top
            // and bottom. In both cases the insets are added to the base 12dp sides and 6dp/8dp
            // top/bottom, and they are returned unconsumed.
            setOnApplyWindowInsetsListener { v, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val i = insets.getInsets(WindowInsets.Type.systemBars())
                    v.setPadding(
                        base + i.left, Ui.dp(this@LearningActivity, 6f) + i.top,
                        base + i.right, Ui.dp(this@LearningActivity, 8f) + i.bottom
                    )
                } else {
                    v.setPadding(
                        base, insets.systemWindowInsetTop + Ui.dp(this@LearningActivity, 6f),
                        base, insets.systemWindowInsetBottom + Ui.dp(this@LearningActivity, 8f)
                    )
                }
                insets
            }
        }
        Ui.lightBars(this)
        Ui.text(this, root, "سجل التعلّم وخريطته", 19f, Ui.PURPLE, true, 4f)
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = Ui.rounded(Ui.PURPLE_SOFT, 14f, this@LearningActivity)
            setPadding(Ui.dp(this@LearningActivity, 12f), Ui.dp(this@LearningActivity, 8f), Ui.dp(this@LearningActivity, 12f), Ui.dp(this@LearningActivity, 8f))
        }
        root.addView(
            card, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(this@LearningActivity, 8f) })
        summary = Ui.text(this, card, "جارٍ قراءة سجل التعلّم…", 13.5f, Ui.INK, selectable = true)
        Ui.row(this, root, 6f).also { row ->
            Ui.button(this, row, "الأردن", weight = 1f) { changeRegion("jordan") }
            Ui.button(this, row, "الإمارات", weight = 1f) { changeRegion("uae") }
            Ui.button(this, row, "توسيط", weight = 1f) { map.focusLearning() }
            Ui.button(this, row, "+", weight = .6f) { map.zoomBy(1.5) }
            // 2/3 is the reciprocal of 1.5, so one tap of each button applies factors that cancel
            // out.
            Ui.button(this, row, "−", weight = .6f) { map.zoomBy(2.0 / 3.0) }
        }
        // The buttons above capture map, but their lambdas only read it when tapped, which is
        // after this assignment.
        map = OfflineMapView(this).apply {
            setOnLearningTap { hits -> showPoints(hits) }
        }
        map.loadRegion(region)
        map.mode = OfflineMapView.Mode.TOWERS
        map.showModeTag = false
        val radius = Ui.dp(this, 16f).toFloat()
        // Rounded corners for the map view
        map.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        // Makes the view draw inside the 16dp rounded rectangle from the provider, which is sized
        // from the view's current width and height.
        map.clipToOutline = true
        // Height 0 with weight 1 lets the map take whatever vertical space the other children
        // leave.
        root.addView(
            map, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1f
            ).apply { topMargin = Ui.dp(this@LearningActivity, 8f) })
        Ui.text(this, root, "● بنفسجي: نقاط خلال 90 يومًا • رمادي: خارج المدة. هذه أماكن قياس فعلية محفوظة، وليست ضمان تغطية أو دقة بين النقاط. اضغط نقطة لتفاصيلها؛ اسحب وكبّر بإصبعين. خريطة Natural Earth محلية عامة.", 11.5f, Ui.MUTED, topDp = 6f)
        Ui.button(this, root, "عودة") { finish() }
        setContentView(root)
    }
    /**
     * Maps a few known MCC/MNC pairs to display names; any other pair gets a generic not-available
     * label.
     */
    private fun network(point: LearnedPoint) = when (point.key.mcc to point.key.mnc) {
        416 to 1 -> "زين الأردن (Zain)"; 416 to 3 -> "أمنية (Umniah)"; 416 to 77 -> "أورنج الأردن (Orange)"
        424 to 2 -> "اتصالات الإمارات (Etisalat)"; 424 to 3 -> "دو (du)"; else -> "اسم غير متاح محليًا"
    }
    /**
     * Wraps the value in Unicode LEFT-TO-RIGHT ISOLATE and POP DIRECTIONAL ISOLATE, so numbers,
     * signs and units keep their order inside right-to-left text.
     */
    private fun ltr(value: String) = "\u2066$value\u2069"
    /**
     * recorded is treated as seconds since the epoch and scaled to milliseconds. A new formatter
     * is built on each call and uses the device locale and default time zone.
     */
    private fun date(point: LearnedPoint) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault()).format(Date(point.recorded * 1000)).let(::ltr)
    /**
     * A single hit opens its details directly. Any other count shows a list labeled with network,
     * radio, cell, dBm and time, and picking an entry opens that point.
     */
    private fun showPoints(hits: List<LearnedPoint>) {
        if (hits.size == 1) {
            showPoint(hits.first())
            return
        }
        AlertDialog.Builder(this)
            .setTitle("${hits.size} قياسات قرب النقرة — اختر قياسًا")
            .setItems(hits.map {
                "${network(it)} • ${it.key.radio} • Cell=${it.key.cell} • ${it.dbm} dBm\n${date(it)}"
            }.toTypedArray()) { _, index -> showPoint(hits[index]) }
            .setNegativeButton("إغلاق", null)
            .show()
    }
    /**
     * Builds a selectable, scrollable text body of every field. The recent flag is checked against
     * the current time in seconds, the same unit render uses.
     */
    private fun showPoint(point: LearnedPoint) {
        val k = point.key
        val text = buildString {
            append("الشبكة: ").append(network(point)).append("\n")
            append("الاسم حسب MCC/MNC؛ قد يختلف عن اسم الشريحة.\n")
            append("التقنية: ").append(k.radio).append("\n")
            append("MCC=").append(k.mcc).append("  MNC=").append(k.mnc).append("\n")
            append("Area / TAC / LAC=").append(k.area).append("\n")
            append("Cell ID=").append(k.cell).append("\n")
            append("قوة الإشارة وقت التسجيل: ").append(ltr("${point.dbm} dBm")).append("\n")
            append("تاريخ التسجيل: ").append(date(point)).append("\n")
            append("دقة GPS المعلنة وقت التسجيل: ").append(ltr("±${point.accuracy}")).append(" م\n")
            append("عرض: ").append(point.lat).append(" • طول: ").append(point.lon).append("\n")
            append(if (point.recent(System.currentTimeMillis() / 1000)) "ضمن آخر 90 يومًا" else "خارج مدة الاستخدام الحالية").append("\n")
            append("دقة GPS تخص القياس المحفوظ، وليست دقة تقدير الأبراج.")
        }
        val body = TextView(this).apply {
            this.text = text
            textSize = 16f
            setPadding(32, 24, 32, 24)
            setTextIsSelectable(true)
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        AlertDialog.Builder(this)
            .setTitle("تفاصيل نقطة التعلّم")
            .setView(ScrollView(this).apply { addView(body) })
            .setPositiveButton("إغلاق", null)
            .show()
    }
    /**
     * Renders before focusing, so the map already holds the new region's points when focusLearning
     * runs.
     */
    private fun changeRegion(value: String) {
        region = value
        map.loadRegion(value)
        render()
        map.focusLearning()
    }
    /**
     * Reads points, the Wi-Fi place count and the fingerprint counts off the main thread. The
     * fingerprint line is written straight to the volatile field, while points come back through
     * result. Any exception is caught by runCatching and shown as a read error in the summary.
     */
    private fun refresh() {
        if (loading) return
        loading = true
        worker.execute {
            val result = runCatching {
                val loaded = store.points()
                val wifi = WifiLearning(applicationContext).use { it.count() }
                val fingerprints = store.fingerprintCount()
                fingerprintLine = "Wi-Fi: $wifi مكان محلي • بصمات الجوار (PCI والتردد): $fingerprints قراءة في ${store.fingerprintPlaces()} مكان"
                loaded
            }
            runOnUiThread {
                loading = false
                // loading is cleared first so later ticks can run again; nothing else is touched
                // once the activity is destroyed.
                if (isDestroyed) return@runOnUiThread
                result.fold({
                    points = it
                    render()
                    if (!focused && points.isNotEmpty()) {
                        // Switch to the other country when the current one has no points
                        if (points.none { item -> item.key.mcc == 416 == (region == "jordan") }) {
                            region = if (points.first().key.mcc == 416) "jordan" else "uae"
                            map.loadRegion(region)
                            render()
                        }
                        map.focusLearning()
                        focused = true
                    }
                }, { summary.text = "تعذرت قراءة سجل التعلّم. حاول إعادة فتح الشاشة." })
            }
        }
    }
    /**
     * Total cells count distinct keys over all points, while cells, point count and places use
     * only the current region; places are distinct latitude/longitude pairs. For example, recent
     * keys A, A, A, B give repeated = 1, since only A reaches three entries. The map receives only
     * the region's points together with the same now.
     */
    private fun render() {
        val now = System.currentTimeMillis() / 1000
        val current = points.filter { it.key.mcc == 416 == (region == "jordan") }
        val recent = current.filter { it.recent(now) }
        val cells = current.map { it.key }.distinct().size
        val repeated = recent.groupingBy { it.key }.eachCount().values.count { it >= 3 }
        val state = if (LearningService.running) "التسجيل شغّال" else "التسجيل متوقف"
        val fingerprintLine = fingerprintLine
        summary.text = "سجل التعلّم • $state\n" +
            "الإجمالي: ${points.map { it.key }.distinct().size} خلية • ${points.size} نقطة قياس\n" +
            "${if (region == "jordan") "الأردن" else "الإمارات"}: $cells خلية • ${current.size} نقطة • ${current.map { it.lat to it.lon }.distinct().size} مكان مختلف\n" +
            "خلال 90 يومًا: ${recent.size} نقطة • $repeated خلية لديها 3 نقاط أو أكثر (تخضع أيضًا لفحص الانتشار).\n" +
            (if (fingerprintLine.isEmpty()) "" else "$fingerprintLine\n") +
            (if (points.isEmpty()) "لا توجد قياسات بعد؛ ابدأ التعلّم وتحرك. يتحدث السجل كل 5 ثوانٍ." else if (current.isEmpty()) "لا توجد نقاط لهذا البلد." else "تُحسب نقطة لكل خلية ومكان؛ قد تتراكب نقاط خلايا مختلفة. تحديث كل 5 ثوانٍ.")
        map.setLearnedPoints(current, now)
    }
    @Volatile private var fingerprintLine = ""
    /**
     * Reschedules itself every 5000 ms on the main looper. onResume starts it and onPause removes
     * it, so polling only runs while the activity is resumed.
     */
    private val tick = object:Runnable{override fun run(){refresh();handler.postDelayed(this,5000)}}
    override fun onSaveInstanceState(out: Bundle) { out.putString("region", region); super.onSaveInstanceState(out) }
    override fun onResume() { super.onResume(); handler.post(tick) }
    override fun onPause() { handler.removeCallbacks(tick); super.onPause() }
    /**
     * store.close is queued behind any pending refresh on the single worker, and shutdown still
     * lets queued tasks finish, so the store closes after the last queued read.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); worker.execute { store.close() }; worker.shutdown(); super.onDestroy() }
}
