/*
 * Shows a status screen for the cell references kept locally by CombainCache, together with server
 * sync state, credits and attempt limits. onCreate builds the cards once and keeps their
 * TextViews. render reads SyncStore, the "combain-status" preferences and a cache snapshot on a
 * single background thread, formats the text there, then applies it on the UI thread. The refresh
 * button calls SyncClient.flushAsync, and the updating and message fields carry its progress into
 * later renders. onResume starts the five-second tick, onPause stops it, and onDestroy shuts the
 * worker down.
 */
package jo.offline.cells

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONObject

class CombainActivity : Activity() {
    /**
     * A single thread runs queued renders one at a time, in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This text is appended under the status text, and it stays until the next sync result
     * replaces it.
     */
    private var message = ""
    /**
     * While true, further button taps do nothing, and render keeps the button disabled.
     */
    private var updating = false
    private lateinit var status: TextView
    private lateinit var totals: TextView
    private lateinit var credits: TextView
    private lateinit var cells: TextView
    private lateinit var refreshButton: Button

    /**
     * The tick re-posts itself after each render, so only removeCallbacks in onPause ends the
     * loop.
     */
    private val tick = object : Runnable {
        override fun run() { render(); handler.postDelayed(this, 5_000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The scroll container from this pair becomes the content view at the end of onCreate, and
        // root holds the cards.
        val (scroll, root) = Ui.screen(this)
        val header = Ui.card(this, root)
        Ui.text(this, header, "حالة Combain", 24f, Ui.INK, true)
        Ui.text(
            this,
            header,
            "مراجع مؤقتة من الخادم، تعمل محليًا دون إنترنت حتى انتهاء صلاحيتها. انتهاء ترخيصها لا يحذف بيانات الأبراج والتعلّم القديمة.",
            13f,
            Ui.MUTED,
        )
        status = Ui.text(this, header, "جارٍ تحميل الحالة…", 14f, Ui.INK, selectable = true)
        refreshButton = Ui.button(
            this,
            header,
            "تحديث ومزامنة الآن",
            Ui.Kind.PRIMARY,
        ) {
            if (!updating) {
                updating = true
                refreshButton.isEnabled = false
                message = "جارٍ الاتصال بالخادم…"
                render()
                // The result is handed to runOnUiThread before any views are touched, and the
                // isDestroyed check skips the update once the activity is gone. A null error
                // counts as success.
                SyncClient.flushAsync(applicationContext) { result ->
                    runOnUiThread {
                        if (!isDestroyed) {
                            updating = false
                            message = if (result.error == null) "اكتملت المزامنة مع الخادم"
                                else "تعذر التحديث: ${result.error}"
                            render()
                        }
                    }
                }
            }
        }
        Ui.text(
            this,
            header,
            "التحديث يجلب حالة الخادم والنتائج الجاهزة. لا يعيد استعلام الخلايا الصالحة ولا يضمن نتيجة فورية للخلايا المنتظرة.",
            12f,
            Ui.MUTED,
        )
        totals = Ui.text(this, Ui.card(this, root, title = "الخلايا المحفوظة محليًا"), "", 15f, Ui.INK, selectable = true)
        credits = Ui.text(this, Ui.card(this, root, title = "الرصيد وحدّ الاستعلام"), "", 14f, Ui.INK, selectable = true)
        cells = Ui.text(this, Ui.card(this, root, title = "المصدر والدقة والصلاحية"), "", 13f, Ui.INK, selectable = true)
        Ui.button(this, root, "عودة") { finish() }
        setContentView(scroll)
    }

    /**
     * render only queues the work and returns immediately; views change later in the runOnUiThread
     * block.
     */
    private fun render() = worker.execute {
        val store = SyncStore.get(applicationContext)
        val preferences = getSharedPreferences("combain-status", MODE_PRIVATE)
        // If the stored status is missing or not valid JSON, an empty object is used, so every
        // has/opt check below falls to its "not available" branch.
        val server = try {
            JSONObject(preferences.getString("status", "{}") ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        // The snapshot is sorted by expires_at in ascending order, so first() is the soonest
        // expiry and last() the latest.
        val items = CombainCache(applicationContext).snapshot().sortedBy { it.getLong("expires_at") }
        // Distinct cells are counted by radio, mcc, mnc, area and cell. Two saved references for
        // the same cell give localCells 1 and items.size 2.
        val localCells = items
            .map { listOf(it.getString("radio"), it.getInt("mcc"), it.getInt("mnc"), it.getInt("area"), it.getLong("cell")) }
            .distinct()
            .size
        val syncedAt = preferences.getLong("synced_at", 0L)
        // The first matching branch wins. For example, attempts_24h 20 with no daily_limit key
        // meets the default of 20 and reports the limit as reached.
        val serverState = when {
            !store.paired -> "الهاتف غير مرتبط بالخادم"
            !server.has("enabled") -> "حالة خدمة الخادم لم تصل بعد"
            !server.optBoolean("authorized", false) -> "خدمة Combain غير مفعّلة لهذا الهاتف"
            !server.optBoolean("enabled", false) -> "استعلام Combain متوقف على الخادم"
            // A pause_until value in the past falls through to the checks below it.
            server.optLong("pause_until") > System.currentTimeMillis() -> "الاستعلام متوقف مؤقتًا حتى ${date(server.optLong("pause_until"))}"
            server.optInt("attempts_24h") >= server.optInt("daily_limit", 20) -> "بلغ حد المحاولات خلال 24 ساعة"
            else -> "استعلام الخلايا الجديدة مفعّل"
        }
        val state = buildString {
            append(serverState)
            append("\nآخر مزامنة Combain: ").append(date(syncedAt))
            append("\nالمزامنة التلقائية: ").append(if (store.autoSend) "مفعّلة" else "متوقفة")
            append("\nطلبات الخادم المنتظرة: ").append(if (server.has("pending")) server.optInt("pending").toString() else "غير متاح")
            preferences.getString("error", null)?.let { append("\n").append(it) }
        }
        val totalText = buildString {
            append(localCells).append(" خلية صالحة • ").append(items.size).append(" مرجع محفوظ")
            if (items.isEmpty()) append("\nلا توجد نتائج Combain صالحة محليًا الآن.")
            else append("\nأقرب انتهاء: ").append(date(items.first().getLong("expires_at")))
                .append("\nآخر انتهاء: ").append(date(items.last().getLong("expires_at")))
        }
        // isNull is true for a missing key or a JSON null, so credits appear only when the server
        // sent them. The attempts line is added only when daily_limit exists.
        val balanceText = (if (server.isNull("credits")) {
            "الرصيد غير معروف؛ ينتظر ردًا من Combain يتضمن الرصيد."
        } else {
            "آخر رصيد أبلغه Combain: ${server.getDouble("credits")}" +
                "\nوقت رصد الرصيد: ${date(server.optLong("credits_observed_at"))}" +
                "\nهذه آخر قراءة معروفة، وليست استعلامًا مباشرًا عن الحساب."
        }) + if (server.has("daily_limit")) {
            "\nمحاولات آخر 24 ساعة: ${server.optInt("attempts_24h")} / ${server.optInt("daily_limit")}" +
                "\nحد المحاولات مختلف عن رصيد Combain."
        } else ""
        val detail = items.joinToString("\n\n────────────\n\n") {
            // Only mnc values 1, 3 and 77 get fixed labels; any other value gets the generic
            // label.
            val providerName = when (it.getInt("mnc")) {
                1 -> "زين"
                3 -> "أمنية"
                77 -> "أورنج"
                else -> "شبكة"
            }
            // An unrecognised fallback_type is shown raw after the generic prefix.
            val creationMethod = when (it.getString("fallback_type")) {
                "nbcidf" -> "معرّف خلية مشابه"
                "ratf" -> "تقنية اتصال أخرى"
                "direct_response" -> "رد دون علامة استدلال احتياطي"
                else -> "استدلال احتياطي: ${it.getString("fallback_type")}"
            }
            "$providerName • ${it.getString("radio")}\n" +
                "${it.getInt("mcc")}/${it.getInt("mnc")}/${it.getInt("area")}/${it.getLong("cell")}\n" +
                "المصدر: Combain • $creationMethod\n" +
                "نطاق المزود: ${it.getLong("range")} م — غير متحقق ميدانيًا\n" +
                "جُلب: ${date(Instant.parse(it.getString("retrieved_at")).toEpochMilli())}\n" +
                "ينتهي: ${date(it.getLong("expires_at"))}"
        }.ifEmpty { "البيانات القديمة من المصادر الأخرى باقية، ويمكن استخدامها عند توفر مطابقة." }
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            status.text = state + if (message.isEmpty()) "" else "\n$message"
            totals.text = totalText
            credits.text = balanceText
            // Times are formatted in the default zone, so that zone's id is shown above the list.
            cells.text = "الأوقات حسب ${TimeZone.getDefault().id}\n\n" + detail
            // The button is enabled only when the phone is paired and no sync is running.
            refreshButton.isEnabled = store.paired && !updating
        }
    }

    /**
     * Zero or negative values, including the 0 default for missing keys, show as not available.
     * Other values are formatted as a medium date-time in the default locale.
     */
    private fun date(ms: Long) =
        if (ms <= 0) "غير متاح" else DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(Date(ms))

    override fun onResume() { super.onResume(); handler.post(tick) }
    override fun onPause() { handler.removeCallbacks(tick); super.onPause() }
    override fun onDestroy() { worker.shutdown(); super.onDestroy() }
}
