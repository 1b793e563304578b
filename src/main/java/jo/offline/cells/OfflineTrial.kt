package jo.offline.cells

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock

import org.json.JSONArray
import org.json.JSONObject

/**
 * The measurement controller: it checks that localization worked with no
 * network of any kind. A default-network callback sets the "violated" flag
 * when a network appears mid-run. The outcome is decided in [finish].
 *
 * The report keeps only data sources and the range — never coordinates or
 * identifiers.
 */
object OfflineTrial {
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var manager: ConnectivityManager? = null
    // Reporting-only metadata, guarded by the same object monitor as
    // begin/finish/cancel.
    private var began = 0L

    @Volatile var active = false
        private set
    @Volatile var violated = false
        private set

    fun disconnected(context: Context): Boolean =
        context.getSystemService(ConnectivityManager::class.java)
            .activeNetwork == null

    /** Starts a trial; requires no active trial and no active network. */
    @Synchronized
    fun begin(context: Context) {
        // Both checks throw IllegalStateException before any state changes.
        check(!active)
        check(disconnected(context))
        violated = false
        active = true
        began = SystemClock.elapsedRealtime()
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Runs on a callback thread outside the monitor, so the volatile write is what
                // lets finish see it; only begin clears it.
                violated = true
            }
        }
        // Publish before registering; if registration throws, the state is
        // reset and the exception is passed on.
        manager = cm
        callback = cb
        try {
            cm.registerDefaultNetworkCallback(cb)
        } catch (e: Exception) {
            active = false
            manager = null
            callback = null
            throw e
        }
        // A network that appeared between the first check and registration
        // marks the run as violated immediately.
        if (!disconnected(context)) violated = true
    }

    /** Evaluates the win condition at end-of-measurement time. */
    @Synchronized
    fun finish(context: Context, estimate: Estimate?, cells: Int): String {
        // A trial counts as offline only if it was started, no network appeared during it, and
        // there is still no default network now.
        val offline = active && !violated && disconnected(context)
        val result = when {
            !offline -> "غير صالح: ظهر اتصال أثناء التجربة"
            estimate == null -> "دون إنترنت، لكن لم ينتج موقع"
            else -> "نجح حساب موقع محلي دون إنترنت"
        }
        val sources = if (estimate != null) {
            // Sources of each site's references, or of the site itself when
            // it has none; duplicates are collapsed.
            val codes = estimate.sites.flatMap { site ->
                site.location.references
                    .ifEmpty { listOf(site.location) }
                    .mapNotNull { it.source }
            }.distinct()
            JSONArray(codes)
        } else {
            JSONArray()
        }
        val report = JSONObject()
            .put("time", System.currentTimeMillis())
            .put("outcome", result)
            .put("offline", offline)
            .put("duration_ms", SystemClock.elapsedRealtime() - began)
            .put("cells", cells)
            .put("has_fix", estimate != null)
            .put("gps_used", false)
            .put("range_m", estimate?.illustrativeRadiusM ?: JSONObject.NULL)
            .put("sources", sources)
        // Overwrites the previous report; apply writes it to disk asynchronously.
        context.getSharedPreferences("automation", Context.MODE_PRIVATE)
            .edit().putString("trial_report", report.toString()).apply()
        // Reentrant on the same monitor; after this, active is false, so a second finish reports
        // the run as not offline.
        cancel()
        return result
    }

    /** Disarms and unregisters; idempotent. */
    @Synchronized
    fun cancel() {
        // A failed unregister is swallowed so the fields still reset, which keeps repeated calls
        // harmless.
        callback?.let { runCatching { manager?.unregisterNetworkCallback(it) } }
        callback = null
        manager = null
        active = false
    }
}
