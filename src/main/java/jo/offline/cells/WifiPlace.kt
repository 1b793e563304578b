/*
 * Holds a learned place: its fix position, accuracy, recorded time and per-network dBm readings.
 */
package jo.offline.cells

data class WifiPlace(val id: Long, val lat: Double, val lon: Double, val accuracy: Double, val recorded: Long, val signals: Map<String, Int>)
