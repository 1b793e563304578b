package jo.offline.cells

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * [request] asks Android to refresh its Wi-Fi scan list. [read] keeps only recent readings with a
 * plausible signal level and a globally administered BSSID, stores the BSSID only as a SHA-256
 * hash, and keeps the newest reading per BSSID.
 */
object WifiRadio {
    fun request(context: Context): Boolean {
        return try {
            @Suppress("DEPRECATION")
            context.applicationContext.getSystemService(WifiManager::class.java).startScan()
        } catch (_: Exception) { false }
    }

    fun read(context: Context, maxAgeSeconds: Long = 30): List<WifiReading> {
        return try {
            val now = SystemClock.elapsedRealtimeNanos()
            context.applicationContext.getSystemService(WifiManager::class.java)
                .scanResults
                .mapNotNull { scan ->
                    val bssid = scan.BSSID?.lowercase() ?: return@mapNotNull null
                    val first = bssid.substringBefore(":").toIntOrNull(16) ?: return@mapNotNull null
                    // Drops the fixed placeholder address, multicast and locally administered
                    // BSSIDs (low two bits of the first octet, e.g. 0x02 or 0x03), and levels
                    // outside -100..-20 dBm.
                    if (bssid == "02:00:00:00:00:00" || first and 0b11 != 0 || scan.level !in -100..-20) return@mapNotNull null
                    // Scan timestamps are microseconds since boot, so times 1,000 matches
                    // elapsedRealtimeNanos. The default keeps ages 0 to 30,000,000,000 ns.
                    val age = now - scan.timestamp * 1_000L
                    if (age !in 0..maxAgeSeconds * 1_000_000_000L) return@mapNotNull null
                    // Hashing the lowercased text gives case variants of one BSSID the same
                    // 64-character hex id.
                    val id = MessageDigest.getInstance("SHA-256")
                        .digest(bssid.toByteArray())
                        .joinToString("") { "%02x".format(it) }
                    WifiReading(id, scan.level, scan.timestamp * 1_000L)
                }
                .groupBy { it.id }
                .map { (_, values) -> values.reduce { a, b -> if (a.elapsedNanos >= b.elapsedNanos) a else b } }
        } catch (_: SecurityException) {
            // Without permission to read scan results there are no readings.
            emptyList()
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Blocks the calling thread until the first scan-results broadcast or 8 seconds, then reads
     * whatever results exist.
     */
    fun scan(context: Context): List<WifiReading> {
        val done = CountDownLatch(1)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                done.countDown()
            }
        }
        try {
            val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }
            // If no scan could be started, the cached results are read right away.
            if (request(context)) done.await(8, TimeUnit.SECONDS)
            return read(context)
        } finally {
            // Unregister errors are swallowed so they cannot replace the returned result.
            try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
        }
    }
}
