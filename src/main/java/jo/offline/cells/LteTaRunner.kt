/*
 * Runs a timed cellular test that takes a radio reading, requests a cellular data network, keeps
 * downloading over it, and takes two more LTE readings while the download runs. The network
 * callback, the delayed readings at 32 s and 64 s, and the 90 s timeout are all posted on the main
 * looper. The download runs on its own worker thread. The counters are atomics because that worker
 * writes them while readings and finish read them. Every path ends in finish, which runs once,
 * tears everything down and hands the accumulated report to done.
 */
package jo.offline.cells

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * progress receives status text as the run advances, and done receives the report exactly once,
 * from finish.
 */
class LteTaRunner(private val context: Context,
    private val progress: (String) -> Unit, private val done: (JSONObject) -> Unit) {
    private val main = Handler(Looper.getMainLooper()); private val cm = context.getSystemService(ConnectivityManager::class.java)
    /**
     * ended is the single stop flag: every callback, reading and download loop checks it, and
     * finish sets it first.
     */
    private val ended = AtomicBoolean(false); private val bytes = AtomicLong(); private val successes = AtomicInteger()
    private val errors = AtomicInteger(); private val lastSuccess = AtomicLong(); private val started = System.currentTimeMillis()
    /**
     * Each capture appends one object to "reads"; finish adds the final totals and status.
     */
    private val report = JSONObject().put("id", UUID.randomUUID().toString()).put("started_at", started).put("gps_used", false)
        .put("reads", JSONArray())
    private var callback: ConnectivityManager.NetworkCallback? = null; private var network: Network? = null
    /**
     * connection is volatile because the worker sets it and finish disconnects it from another
     * thread; completedReads counts finished captures.
     */
    @Volatile private var connection: HttpsURLConnection? = null; private var worker: Thread? = null; private var completedReads = 0

    fun start() {
        progress("قراءة قبل النقل…")
        try {
            // The baseline is stored and the network requested only if nothing ended the run while
            // the reading was pending.
            SurveyCapture.read(context) { before -> if (!ended.get()) { report.put("baseline_metrics", before.radioMetrics); request() } }
        } catch (error: Exception) { finish("FAILED", error.javaClass.simpleName) }
    }

    private fun request() {
        progress("طلب شبكة الجوال؛ لن نغيّر Wi-Fi أو الشريحة الافتراضية…")
        val callback = object: ConnectivityManager.NetworkCallback() {
            override fun onAvailable(candidate: Network) {
                // The network != null check ignores any later onAvailable for another network once
                // one has been chosen.
                if (ended.get() || network != null) return
                val capabilities = cm.getNetworkCapabilities(candidate)
                // Receiving a non-cellular network ends the whole run rather than waiting for
                // another.
                if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    finish("FAILED", "ليست شبكة جوال"); return
                }
                network = candidate; report.put("transport", "CELLULAR")
                // subscriptionIds is only queried on Android S and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) report.put("subscription_ids", JSONArray(capabilities.subscriptionIds.toList()))
                transfer(candidate)
                progress("ينقل بيانات عبر الجوال • القراءة الأولى بعد 32 ثانية • يمكنك الإيقاف")
                // Two readings while the transfer runs, then a hard timeout.
                main.postDelayed({ capture() }, 32_000); main.postDelayed({ capture() }, 64_000)
                // This fires two seconds after the worker's 88 s deadline, so both readings fall
                // inside the transfer window.
                main.postDelayed({ finish("PARTIAL", "انتهت المهلة") }, 90_000)
            }
            // Called when no matching network appears within the 25 s request timeout.
            override fun onUnavailable() = finish("NO_CELLULAR",
                "لم يوفر Android اتصال بيانات جوال؛ تحقق من الشريحة وتفعيل البيانات")
            // Only losing the chosen network ends the run.
            override fun onLost(lost: Network) { if (lost == network) finish("NETWORK_LOST", "انقطع اتصال بيانات الجوال") }
        }.also { this.callback = it }
        try {
            // Callbacks are delivered on the main handler, and the request gives up after 25 000
            // ms.
            cm.requestNetwork(NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback, main, 25_000)
        } catch (error: Exception) { finish("FAILED", error.javaClass.simpleName) }
    }

    // Downloads repeatedly over the given network until stopped, the deadline passes or the byte budget is spent.
    private fun transfer(net: Network) {
        worker = Thread {
            // The deadline is measured from when the worker starts, on the elapsed-realtime clock,
            // so wall-clock changes do not affect it.
            val deadline = SystemClock.elapsedRealtime() + 88_000
            // The budget is 2 MiB (2 097 152 bytes). It is checked before each 4096-byte read, so
            // the total can overshoot by up to 4095 bytes.
            while (!ended.get() && SystemClock.elapsedRealtime() < deadline && bytes.get() < 2_097_152) {
                try {
                    val target = net.openConnection(URL("https://cellular-probe.example/android.html")) as HttpsURLConnection
                    // The 4 s timeouts bound how long one attempt can block before the loop
                    // rechecks ended and the deadline.
                    connection = target; target.connectTimeout = 4_000; target.readTimeout = 4_000; target.useCaches = false
                    target.setRequestProperty("Cache-Control", "no-cache")
                    // A non-200 response counts as an error and its body is not read.
                    if (target.responseCode != 200) errors.incrementAndGet() else {
                        target.inputStream.use { input ->
                            val buffer = ByteArray(4096)
                            while (!ended.get() && bytes.get() < 2_097_152) {
                                val read = input.read(buffer); if (read < 0) break
                                bytes.addAndGet(read.toLong())
                            }
                        }
                        // lastSuccess feeds the recent_cellular_transfer flag that capture writes.
                        successes.incrementAndGet(); lastSuccess.set(SystemClock.elapsedRealtime())
                    }
                } catch (_: Exception) { if (!ended.get()) errors.incrementAndGet() } finally {
                    connection?.disconnect(); connection = null
                }
                // The 200 ms pause spaces attempts; an interrupt from finish exits the loop here.
                try { Thread.sleep(200) } catch (_: InterruptedException) { break }
            }
        }.apply { name = "athar-cellular-ta"; start() }
    }

    private fun capture() {
        if (ended.get()) return
        progress("قراءة LTE TA أثناء نقل البيانات…")
        SurveyCapture.read(context) { snapshot ->
            if (ended.get()) return@read
            // Missing radio metrics yield a read entry with an empty cells array.
            val observedAt = System.currentTimeMillis(); val metrics = snapshot.radioMetrics ?: JSONArray(); val cells = JSONArray()
            CellDatabase(context).use { db ->
                val registered = List(metrics.length(), metrics::getJSONObject)
                    .filter { it.optString("radio") == "LTE" && it.optBoolean("registered") }
                // Each cell key keeps only its newest metric by elapsed_nanos; the key becomes
                // "null" or blank when missing, which marks it as having no identity.
                registered.groupBy { it.optString("cell_key") }.forEach { (key, values) ->
                    val metric = values.maxBy { it.optLong("elapsed_nanos") }
                    // isNull is true both for an absent field and for an explicit JSON null.
                    val ta = if (metric.isNull("ta_index")) null else metric.getInt("ta_index")
                    val age = metric.optLong("age_seconds", -1)
                    val identity = key != "null" && key.isNotBlank()
                    val estimate = LteTimingRange.calculate(ta, true, age, identity)
                    val references = JSONArray()
                    // The key must split on '/' into five numeric-typed parts, such as
                    // "x/1/2/3/4". Any failure gives null, so no references are looked up and
                    // cell_key is written as JSON null.
                    val parsed = runCatching { val p = key.split('/'); CellKey(p[0],p[1].toInt(),p[2].toInt(),p[3].toInt(),p[4].toLong()) }.getOrNull()
                    // Learned matches are dropped, and each match is expanded to its own
                    // references, or itself if it has none. Duplicates are removed and at most 16
                    // rows are kept.
                    parsed?.let { cell -> db.referencesForPosition(cell).filterNot(Match::learned).flatMap { match -> match.references.ifEmpty { listOf(match) } }.distinct().take(16).forEach { row ->
                            references.put(JSONObject().put("source", row.source ?: "غير موثق")
                                .put("updated", row.updated).put("kind", if (row.areaFallback) "area_fallback" else if (row.inferredFromSectors > 0) "sector_inference" else "cell_reference")
                                .put("lat", row.lat).put("lon", row.lon).put("range_m", row.range)) } }
                    cells.put(JSONObject().put("cell_key", if (parsed == null) JSONObject.NULL else key)
                        .put("subscription_id", metric.opt("subscription_id") ?: JSONObject.NULL).put("registered", true)
                        .put("rsrp_dbm", metric.opt("rsrp_dbm") ?: JSONObject.NULL).put("ta_index", metric.opt("ta_index") ?: JSONObject.NULL)
                        .put("age_seconds", metric.optLong("age_seconds", -1)).put("elapsed_nanos", metric.optLong("elapsed_nanos"))
                        .put("distance_m", estimate.metres ?: JSONObject.NULL).put("status", estimate.status)
                        .put("references", references))
                }
            }
            // A read is marked recent_cellular_transfer only if a download completed less than 5 s
            // earlier.
            report.getJSONArray("reads").put(JSONObject().put("observed_at", observedAt).put("payload_bytes", bytes.get())
                .put("http_successes", successes.get()).put("recent_cellular_transfer", lastSuccess.get() > 0 &&
                    SystemClock.elapsedRealtime() - lastSuccess.get() < 5_000).put("cells", cells))
            // The second reading ends the run: COMPLETE if any download succeeded, otherwise
            // NO_TRANSFER.
            completedReads++
            if (completedReads >= 2) finish(if (successes.get() > 0) "COMPLETE" else "NO_TRANSFER",
                if (successes.get() > 0) "اكتمل الاختبار" else "لم ينجح نقل البيانات")
            else progress("اكتملت القراءة الأولى؛ بانتظار القراءة الثانية أثناء النقل…")
        }
    }

    /**
     * Stopping early still reports the readings collected so far.
     */
    fun cancel() = finish("CANCELLED", "أوقف الاختبار؛ القراءات السابقة محفوظة")

    private fun finish(state: String, message: String) {
        // compareAndSet makes later calls no-ops, and clearing the handler cancels any pending
        // readings and the timeout.
        if (!ended.compareAndSet(false,true)) return; main.removeCallbacksAndMessages(null)
        // The interrupt wakes the worker from its sleep; the open connection is disconnected to
        // unblock a pending read.
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }; connection?.disconnect(); worker?.interrupt()
        // transport is rewritten to NONE when no cellular network was ever accepted.
        report.put("finished_at",System.currentTimeMillis()).put("status",state).put("message",message)
            .put("payload_bytes",bytes.get()).put("http_successes",successes.get()).put("http_errors",errors.get())
            .put("transport",if (network != null) "CELLULAR" else "NONE").put("angle_measured",false)
            .put("position_from_ta",false); done(report)
    }
}
