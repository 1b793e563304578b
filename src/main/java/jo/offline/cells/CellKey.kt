/*
 * Holds one cell's identity: radio type, MCC, MNC, area and cell number.
 */
package jo.offline.cells

data class CellKey(
    val radio: String,
    val mcc: Int,
    val mnc: Int,
    val area: Int,
    val cell: Long
)
