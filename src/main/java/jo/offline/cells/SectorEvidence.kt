/*
 * Holds a cell identifier together with its source label and updated value.
 */
package jo.offline.cells

data class SectorEvidence(
    val cell: Long,
    val source: String,
    val updated: Long
)
