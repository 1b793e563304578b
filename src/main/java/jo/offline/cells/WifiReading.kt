/*
 * One Wi-Fi reading built by WifiRadio.read: hashed BSSID, dBm level, elapsed-realtime scan
 * nanoseconds.
 */
package jo.offline.cells

data class WifiReading(val id: String, val dbm: Int, val elapsedNanos: Long)
