package jo.offline.cells

import android.content.Context
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.security.MessageDigest
import org.json.JSONArray

/**
 * Builds a single survey observation out of the phone's current radio
 * conditions.
 *
 * What it does (read-only, nothing transmitted):
 *  - reads the cells reported for every subscription,
 *  - collapses them to the newest dBm per cell ([GeometricBearing.key]),
 *  - hashes the resulting cell keys and sample times into [Reading.scanKey],
 *  - captures the active-SIM count and the per-slot SIM states.
 */
object SurveyCapture {

    data class Reading(
        val features: Map<String, Double>,   // cell key → dBm
        val at: Long,                        // wall-clock time of the oldest kept cell sample
        val scanKey: String,                 // SHA-256 of the sorted cell keys and sample times
        val sims: Int?,                      // active-SIM count (null when it can't be read)
        val slots: List<Int>,                // per-slot SIM state (SimState constants)
        val raw: Int,                        // all reported cells before any filtering
        val detail: String,                  // distinct reader messages, joined
        val registered: Set<String> = emptySet(),
        val radioMetrics: JSONArray? = null  // per-cell radio measurements
    )

    /**
     * Requests the cells of every subscription and calls [done] once all
     * replies are in. Stale cells (see [CellReader.fresh]) are dropped before
     * the observation is built.
     */
    fun read(c: Context, done: (Reading) -> Unit) = CellReader.subscriptions(c, null).let { subs ->
        // Collect from every subscription, then build one observation once
        // the last reply has arrived.
        var pending = subs.size
        val all = mutableListOf<CellInfo>()
        val messages = mutableListOf<String>()
        val metricRows = JSONArray()
        subs.forEach { sub ->
            CellReader.request(c, sub) { r ->
                r.cells.forEach { info ->
                    metricRows.put(RadioMeasurements.read(info, sub))
                }
                // raw counts every reported cell, before the freshness and dBm filters. metricRows
                // likewise holds rows for stale cells too.
                all += r.cells
                r.message?.let { messages += it }
                // Counts down once per reply, so done fires only after the last subscription
                // answers. With an empty subscription list no request is made and done is never
                // called.
                if (--pending == 0) {
                    val fresh = all.filter { CellReader.fresh(it) }
                    // ── build the observation ────────────────────────────
                    val cellMax = fresh
                        .mapNotNull { info ->
                            CellReading.key(info)?.let { key ->
                                val dbm = when (info) {
                                    is CellInfoLte   -> info.cellSignalStrength.dbm
                                    is CellInfoNr    -> info.cellSignalStrength.dbm
                                    is CellInfoGsm   -> info.cellSignalStrength.dbm
                                    is CellInfoWcdma -> info.cellSignalStrength.dbm
                                    else -> return@mapNotNull null
                                }
                                // timeStamp is nanoseconds since boot. Later it becomes wall-clock
                                // time: with now = 1,000,000 ms, elapsedRealtimeNanos = 5e9 and ts
                                // = 3e9, the sample is 2,000 ms old, giving 998,000. Different
                                // cells that share a bearing key merge into one entry here.
                                Triple(GeometricBearing.key(key), dbm, info.timeStamp)
                            }
                        }
                        .filter { (_, dbm, _) -> dbm in -160..-20 } // sane only
                        .groupBy { (key, _, _) -> key }
                        // Keep the newest observation per cell.
                        .mapValues { (_, g) -> g.maxBy { (_, _, ts) -> ts } }
                    // Wall-clock time of the oldest surviving sample.
                    val sampleAt = (cellMax.values.minOfOrNull { (_, _, ts) ->
                        System.currentTimeMillis() -
                            (SystemClock.elapsedRealtimeNanos() - ts) / 1_000_000
                    } ?: System.currentTimeMillis())
                    // Sorting by key makes the stamp, such as "a:3000;b:4000", independent of the
                    // order the replies arrived in. Equal cells and times then give the same
                    // scanKey.
                    val stamp = cellMax.toSortedMap().values
                        .joinToString(";") { (key, _, ts) -> "$key:$ts" }
                    // The hex form is always 64 lowercase characters. An empty cellMax still
                    // hashes, using an empty stamp.
                    val scanKey = MessageDigest.getInstance("SHA-256")
                        .digest(stamp.toByteArray())
                        .joinToString("") { "%02x".format(it) }
                    val tm = c.getSystemService(TelephonyManager::class.java)
                    // A failure here yields null sims rather than aborting, so done is still
                    // called.
                    val sims = runCatching {
                        c.getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoCount
                    }.getOrNull()
                    // A failure here yields an empty list rather than aborting.
                    val slots = runCatching {
                        (0 until tm.phoneCount).map { tm.getSimState(it) }
                    }.getOrDefault(emptyList())
                    // features keeps only the dBm; the sample times survive only through scanKey
                    // and at.
                    done(Reading(
                        features = cellMax.mapValues { (_, v) -> v.second.toDouble() },
                        at = sampleAt,
                        scanKey = scanKey,
                        sims = sims,
                        slots = slots,
                        raw = all.size,
                        detail = messages.distinct().joinToString(" \u2022 "),
                        // bearing keys of the fresh cells the device is registered to
                        registered = fresh
                            .filter { it.isRegistered }
                            .mapNotNull { info ->
                                CellReading.key(info)?.let { GeometricBearing.key(it) }
                            }
                            .toSet(),
                        radioMetrics = metricRows,
                    ))
                }
            }
        }
    }
}
