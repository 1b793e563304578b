/*
 * Shows whether the device is ready to send data and reports, polling local state while the screen
 * is visible. onResume starts a self-repeating tick that calls refresh every 5 seconds, and
 * onPause stops it. refresh reads SyncStore and the "diagnostics" and "regions" preferences on the
 * worker thread, builds four texts, then posts them to the main thread. The buttons start pairing,
 * a sync flush, or a region pack download. A download runs on the same worker and reports its
 * result in a dialog.
 */
package jo.offline.cells

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import java.util.Date
import java.util.concurrent.Executors
import org.json.JSONObject

class ReadinessActivity : Activity() {
    /**
     * A single thread runs refreshes and pack downloads one at a time, so a long download delays
     * any refresh queued behind it.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val h = Handler(Looper.getMainLooper())
    private lateinit var state: TextView
    private lateinit var lookups: TextView
    private lateinit var sos: TextView
    private lateinit var packs: TextView
    /**
     * The tick reschedules itself right after queueing a refresh. The 5 second spacing is
     * therefore measured between enqueues, not between finished refreshes.
     */
    private val tick = object : Runnable { override fun run() { refresh(); h.postDelayed(this, 5000) } }
    /**
     * A zero or negative timestamp means nothing was recorded and shows the fallback label. Any
     * positive value uses Date.toString in the default locale.
     */
    private fun date(v: Long): String = if (v > 0) Date(v).toString() else "غير متاح"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (scroll, root) = Ui.screen(this)
        Ui.text(this, root, "جاهزية البيانات والبلاغات", 24f, Ui.INK, true)
        state = Ui.text(this, root, "", 14f)
        Ui.button(this, root, "ربط الجهاز بالخادم") { startActivity(Intent(this, SyncActivity::class.java)) }
        Ui.button(this, root, "مزامنة وفحص الحالة الآن") {
            state.text = "جارٍ الاتصال…"
            // The completion callback is moved onto the main thread and skipped once the activity
            // is destroyed, so refresh never runs for a finished screen.
            SyncClient.flushAsync(this) { runOnUiThread { if (!isDestroyed) refresh() } }
        }

        val lookupCard = Ui.card(this, root, title = "بحث الخلايا المجهولة")
        lookups = Ui.text(this, lookupCard, "", 14f, selectable = true)

        val sosCard = Ui.card(this, root, title = "تأكيد بلاغات SOS")
        sos = Ui.text(this, sosCard, "", 14f, selectable = true)

        val offlineCard = Ui.card(this, root, title = "حزم المناطق للاستخدام دون إنترنت")
        Ui.text(this, offlineCard,
            "حزم جغرافية تقريبية من المراجع الموجودة على الخادم؛ ليست ضمان تغطية كاملة. تُدمج دون حذف القديم، مع حفظ مصدر السجلات. يلزم الإنترنت للتنزيل فقط.", 13f)
        packs = Ui.text(this, offlineCard, "", 13f)
        // These region keys must match the list in refresh, which reads "<region>_updated" and
        // "<region>_records" from the "regions" preferences.
        listOf("amman" to "عمّان والمحيط", "abudhabi" to "مدينة أبوظبي").forEach { (region, label) ->
            Ui.button(this, offlineCard, "تنزيل / تحديث $label") {
                worker.execute {
                    // Runs off the main thread; the returned string is shown as-is in the dialog.
                    val message = SyncClient.updateCellDatabase(this, region)
                    runOnUiThread {
                        if (!isDestroyed) AlertDialog.Builder(this)
                            .setMessage(message).setPositiveButton("حسنًا", null).show()
                    }
                }
            }
        }
        Ui.button(this, root, "عودة") { finish() }
        setContentView(scroll)
    }

    private fun refresh() = worker.execute {
        val s = SyncStore.get(this); val p = getSharedPreferences("diagnostics", MODE_PRIVATE)
        val location = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val locationEnabled = (getSystemService(LocationManager::class.java)).isLocationEnabled
        val network = (getSystemService(ConnectivityManager::class.java)).activeNetwork != null
        val summary = "إذن الموقع الدقيق: ${if (location) "متاح" else "غير متاح"} • إعداد الموقع: ${if (locationEnabled) "مفعّل" else "متوقف"} • اتصال شبكة: ${if (network) "متاح؛ لا يضمن وصول الخادم" else "غير متاح"}\n" +
            "${if (s.paired) "مرتبط" else "غير مرتبط؛ السجل محفوظ محليًا"} • طابور الإرسال: ${s.pendingCount()}\n" +
            "المزامنة التلقائية: ${if (s.autoSend) "مفعّلة" else "متوقفة"}\nآخر نجاح: ${date(s.lastSyncAt)}\n${s.lastError ?: ""}"

        // Missing or malformed JSON becomes an empty object, so optJSONArray returns null and the
        // placeholder text is shown.
        val lookup = jsonObject(p, "lookup-status").optJSONArray("cells")
        val lookupText = if (lookup == null) "لم تصل حالة البحث بعد. اربط الجهاز وفعّل المزامنة. الخلايا بلا هوية كاملة لا يمكن البحث عنها بمعرّفها."
        else (0 until lookup.length()).joinToString("\n\n") { index ->
            val item = lookup.getJSONObject(index)
            val oci = item.getJSONObject("opencellid"); val combain = item.getJSONObject("combain")
            "${item.optString("radio")} ${item.opt("mcc")}/${item.opt("mnc")}/${item.opt("area")}/${item.opt("cell")}\n" +
            "OpenCelliD: ${statusLabel(oci.optString("status"))}${if (!oci.optBoolean("enabled")) " • البحث متوقف: يلزم إعداد المصدر" else ""}\n" +
            "آخر فحص: ${date(oci.optLong("checked_at"))}\nCombain: ${statusLabel(combain.optString("status"))}"
        }.ifBlank { "لا توجد خلايا كاملة مرسلة بعد." }

        val alerts = jsonObject(p, "sos-status").optJSONArray("alerts")
        // Only the first 1000 pending entries are inspected, so the SOS count tops out at that
        // number.
        val sosText = "SOS في الطابور: ${s.pending(1000).count { it.kind == "sos" }}\n" +
            "آخر تأكيد استلام من الخادم: ${date(p.getLong("sos_received_at", 0L))}\n" +
            "الاستلام لا يعني أن مسؤولًا شاهده أو أن فريقًا تحرك.\n" +
            if (alerts == null) "لم تصل حالة البلاغات بعد" else (0 until alerts.length()).joinToString("\n") { index ->
                val a = alerts.getJSONObject(index)
                "#${a.optLong("id")} • ${if (a.isNull("resolved_at")) "نشط لدى الخادم" else "مغلق"} • ${a.optString("message")}"
            }

        val packsPrefs = getSharedPreferences("regions", MODE_PRIVATE)
        val packText = listOf("amman", "abudhabi").joinToString("\n") { region ->
            "$region • ${date(packsPrefs.getLong("${region}_updated", 0L))} • سجلات عولجت: ${packsPrefs.getLong("${region}_records", 0)}"
        }

        // The texts are built on the worker and assigned to views only here, on the main thread,
        // after checking that the activity still exists.
        runOnUiThread { if (!isDestroyed) {
            state.text = summary; lookups.text = lookupText; sos.text = sosText; packs.text = packText
        } }
    }

    /**
     * The getString default and runCatching both fall back to an empty JSONObject, so callers only
     * need to handle absent keys.
     */
    private fun jsonObject(p: SharedPreferences, key: String): JSONObject =
        runCatching { JSONObject(p.getString(key, "{}") ?: "{}") }.getOrDefault(JSONObject())

    /**
     * Any status not listed here, including an empty string, is shown unchanged.
     */
    private fun statusLabel(v: String) = when (v) {
        "found" -> "عُثر على مرجع؛ تحقق من المزامنة والمطابقة"; "missing" -> "لم يجد المصدر مرجعًا"
        "pending" -> "بانتظار البحث"; "cached" -> "مرجع مؤقت متاح"
        "not_queued" -> "غير موجود في طابور المصدر"; "not_authorized" -> "غير مرخّص لهذا الجهاز"
        "unsupported_radio" -> "التقنية غير مدعومة في هذا التكامل"; else -> v
    }

    override fun onResume() { super.onResume(); h.post(tick) }
    /**
     * Removing the tick stops future refreshes. A refresh already queued on the worker still runs
     * and relies on the isDestroyed guard.
     */
    override fun onPause() { h.removeCallbacks(tick); super.onPause() }
    override fun onDestroy() { worker.shutdown(); super.onDestroy() }
}
