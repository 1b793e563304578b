/*
 * Reads cell information from the modem for one subscription at a time, on the main thread, and
 * merges overlapping requests. request checks the location permission and setting, then either
 * joins a read already running, answers from the cache inside the throttle window, or starts a
 * read. A started read registers a cell-info listener, a 15-second timeout and a one-shot update
 * request. Whichever reaches complete first settles the read for every waiting callback. The
 * pending, lastRequest and cached maps are shared across requests and keyed by the resolved
 * subscription id.
 */
package jo.offline.cells

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.PhoneStateListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

object CellReader {
    /**
     * One read in progress: callbacks gathers every caller that joined it, and listener and
     * timeout are kept so complete can cancel both.
     */
    internal data class Pending(
        val callbacks: MutableList<(Result) -> Unit>,
        val manager: TelephonyManager,
        var listener: PhoneStateListener? = null,
        var timeout: Runnable? = null,
    )

    /**
     * message is null when the cells look usable; otherwise it explains the failure or why the
     * cells may not be trustworthy.
     */
    data class Result(val cells: List<CellInfo>, val message: String?)

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Entries exist only while a read is running; complete removes them.
     */
    private val pending = mutableMapOf<Int, Pending>()
    /**
     * Values are elapsedRealtime milliseconds of the last started read, and entries are never
     * removed.
     */
    private val lastRequest = mutableMapOf<Int, Long>()
    private val cached = mutableMapOf<Int, Result>()
    // Diagnostic counter: how many requestCellInfoUpdate() calls this process has made in total.
    internal var requestCount = 0
        private set

    /**
     * The subscription ids a cell-read cycle should target: the caller's
     * explicit choice when one exists, otherwise every distinct active
     * subscription id, or a single null (default context) when there is none.
     */
    internal fun subscriptionTargets(active: List<Int>, selected: Int?): List<Int?> {
        // A non-negative selection wins even when it is not among the active ids. Example: active
        // [3, 3, 5] with no selection gives [3, 5], and active [] gives [null].
        if (selected != null && selected >= 0) return listOf(selected)
        return active.distinct().ifEmpty { listOf(null) }
    }

    fun subscriptions(context: Context, selected: Int?): List<Int?> {
        if (selected != null && selected >= 0) return listOf(selected)
        // Without READ_PHONE_STATE, or when the subscription lookup throws, the active list is
        // empty, so the result is [null].
        val phonePermitted = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        val active = if (phonePermitted) {
            try {
                context.getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoList?.map { it.subscriptionId }.orEmpty()
            } catch (_: Exception) {
                emptyList()
            }
        } else emptyList()
        return subscriptionTargets(active, selected)
    }

    fun fresh(info: CellInfo, seconds: Long = 60L): Boolean {
        // CellInfo timestamps share the elapsedRealtimeNanos clock. A reading 61 s old gives false
        // with the default, and a timestamp ahead of now gives a negative age, which also counts
        // as not fresh.
        val age = SystemClock.elapsedRealtimeNanos() - info.timeStamp
        return age in 0..seconds * 1_000_000_000L
    }

    fun request(context: Context, subscription: Int?, callback: (Result) -> Unit) {
        // The maps are unsynchronized, so any call off the main thread throws
        // IllegalStateException here.
        check(Looper.myLooper() == Looper.getMainLooper())
        val app = context.applicationContext
        val info = ActivityManager.RunningAppProcessInfo(); ActivityManager.getMyMemoryState(info)
        // Lower importance values mean more visible, so both foreground and foreground-service
        // states count.
        val foreground = info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
        if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return callback(Result(emptyList(), "إذن الموقع الدقيق غير متاح"))
        if (!app.getSystemService(LocationManager::class.java).isLocationEnabled) return callback(Result(emptyList(), "إعداد الموقع غير مفعّل"))
        // A null subscription resolves to the default id; when that id is invalid, the base
        // manager is used below.
        val id = subscription ?: SubscriptionManager.getDefaultSubscriptionId()
        // A caller that joins does not restart the throttle or add another timeout.
        pending[id]?.let { it.callbacks.add(callback); return }
        val now = SystemClock.elapsedRealtime()
        // Single flight per target, and at most one refresh request per
        // subscription every 30 seconds; within that window the stored result
        // is handed back instead.
        if (now - (lastRequest[id] ?: -30_000L) < 30_000L) return callback(Result(cached[id]?.cells.orEmpty(), listOf("قراءة مشتركة محفوظة؛ طلب تحديث واحد لكل شريحة كل 30 ثانية", cached[id]?.message).filterNotNull().joinToString(" • ")))
        val base = app.getSystemService(TelephonyManager::class.java)
        val manager = if (SubscriptionManager.isValidSubscriptionId(id)) base.createForSubscriptionId(id) else base
        // Snapshot taken before the update, kept as a later fallback.
        val initial = available(manager)
        val current = mutableListOf(callback)
        val job = Pending(current, manager)
        // The window is counted from the start of the read, not from its completion.
        pending[id] = job; lastRequest[id] = now
        // The listener only settles the request with readings stamped at or
        // after this moment, so cached readings from before the request are ignored.
        val cutoff = SystemClock.elapsedRealtimeNanos()
        val responder = object : PhoneStateListener() { @Suppress("OVERRIDE_DEPRECATION") override fun onCellInfoChanged(cells: List<CellInfo>?) {
            if (!cells.isNullOrEmpty() && cells.any { it.timeStamp >= cutoff }) complete(id, job, foreground, manager, initial, cells, null)
        } }
        job.listener = responder
        // The timeout supplies the previous read's cells; if those are empty, complete's fallbacks
        // apply.
        job.timeout = Runnable { complete(id, job, foreground, manager, initial, cached[id]?.cells.orEmpty(), "لم يصل تحديث خلال 15 ثانية؛ المتاح محفوظ بتوقيته الأصلي") }
        handler.postDelayed(job.timeout!!, 15_000L)
        // A failed listen is ignored, because the update request and the timeout can still settle
        // the read.
        try { @Suppress("DEPRECATION") manager.listen(responder, PhoneStateListener.LISTEN_CELL_INFO) } catch (_: Exception) {}
        try {
            requestCount++
            manager.requestCellInfoUpdate(app.mainExecutor, object : TelephonyManager.CellInfoCallback() {
                override fun onCellInfo(cells: List<CellInfo>) { complete(id, job, foreground, manager, initial, cells, null) }
                override fun onError(error: Int, detail: Throwable?) { complete(id, job, foreground, manager, initial, emptyList(), "تعذر تحديث المودم (رمز $error)") }
            })
        } catch (_: SecurityException) { complete(id, job, foreground, manager, initial, emptyList(), "المودم رفض الأذونات المطلوبة") } catch (error: Exception) { complete(id, job, foreground, manager, initial, emptyList(), "تعذرت قراءة الشريحة: ${error.javaClass.simpleName}") }
    }

    private fun available(manager: TelephonyManager): List<CellInfo> = try { manager.allCellInfo.orEmpty() } catch (_: Exception) { emptyList() }

    private fun complete(id: Int, job: Pending, foreground: Boolean, manager: TelephonyManager, initial: List<CellInfo>, raw: List<CellInfo>, failure: String?) {
        // Only the first of listener, update callback or timeout settles a job; later calls, or
        // calls for a replaced job, return here.
        if (pending[id] !== job) return
        pending.remove(id); job.timeout?.let(handler::removeCallbacks)
        try { @Suppress("DEPRECATION") job.listener?.let { manager.listen(it, PhoneStateListener.LISTEN_NONE) } } catch (_: Exception) {}
        // Fallback order: raw cells, a new allCellInfo read, the initial snapshot, then the cached
        // cells. A failure message overrides the diagnostic messages below.
        val cells = raw.ifEmpty { available(manager).ifEmpty { initial.ifEmpty { cached[id]?.cells.orEmpty() } } }.toList(); val message = failure ?: when {
            // An empty result while the app is in the background is
            // inconclusive; the user is asked to open the app and read again.
            cells.isEmpty() && !foreground -> "لم تُرجع القراءة خلايا والتطبيق في الخلفية؛ افتح شاشة التطبيق وأعد القراءة، فقد يكون إذن الموقع مقيدًا بأثناء الاستخدام"
            cells.isEmpty() -> "لم يُرجع Android خلايا في هذا الطلب؛ لا يعني ذلك عدم وجود أبراج. تحقق من الأذونات وحالة الشبكة وأعد القراءة"
            cells.none { fresh(it) } -> "المودم أعاد قراءات قديمة؛ لن تُستخدم للتقدير"
            // Reached only when at least one cell is fresh but no cell yields a key from
            // CellReading.key.
            cells.all { CellReading.key(it) == null } -> "المودم أخفى الهوية الكاملة؛ بصمة الجوار فقط إن توفرت"
            else -> null
        }
        // The cache is stored before callbacks run, so a callback that calls request again inside
        // the 30-second window receives this same result.
        val result = Result(cells, message); cached[id] = result; job.callbacks.toList().forEach { it(result) }
    }
}
