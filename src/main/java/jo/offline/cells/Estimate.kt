/*
 * Result of a position estimate: coordinates, illustrative radius, contributing observations and
 * exclusion count.
 */
package jo.offline.cells

data class Estimate(
    val lat: Double,
    val lon: Double,
    val illustrativeRadiusM: Double,
    val sites: List<Observation>,
    val excluded: Int,
    val oldestAgeSeconds: Long,
    val confidence: String,
    val rangeCorrected: Boolean = false
)
