/*
 * Passes a Match only when the stored reading confirms it: newer modem time, seen within 90 s,
 * within 500 m; null or stale input clears the stored reading.
 */
package jo.offline.cells

class FingerprintGate {
    private var previous: Match? = null
    private var previousElapsedNanos = 0L
    private var previousSeenElapsedNanos = 0L
    fun accept(value: Match?, modemNanos: Long, nowNanos: Long): Match? {
        if (value == null || nowNanos - modemNanos !in 0..60_000_000_000L) {
            previous = null; return null
        }
        val confirmed = previous?.let {
            modemNanos > previousElapsedNanos &&
                nowNanos - previousSeenElapsedNanos in 0..90_000_000_000L &&
                PositionEstimator.distanceM(it.lat, it.lon, value.lat, value.lon) <= 500.0
        } ?: false
        // A repeated or older modem time neither confirms nor replaces the stored reading.
        if (modemNanos > previousElapsedNanos || previous == null) {
            previous = value; previousElapsedNanos = modemNanos; previousSeenElapsedNanos = nowNanos
        }
        return value.takeIf { confirmed }
    }
}
