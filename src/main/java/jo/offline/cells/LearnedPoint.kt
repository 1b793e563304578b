/*
 * Holds one location sample for a cell key, with signal strength and accuracy.
 */
package jo.offline.cells

data class LearnedPoint(
    val key: CellKey,
    val lat: Double,
    val lon: Double,
    val recorded: Long,
    val dbm: Int,
    val accuracy: Double,
    val taMeters: Double? = null,
) { fun recent(now: Long) = recorded in (now - 90L * 24 * 3600)..now }
