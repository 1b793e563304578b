/*
 * Pairs a neighbour observation with the position where it was recorded, and turns both into one
 * flat JSON object.
 */
package jo.offline.cells

import org.json.JSONObject

// A neighbour observation together with the position it was recorded at.
data class FingerprintRow(
    val id: Long,
    val n: Neighbour,
    val lat: Double,
    val lon: Double,
    val accuracy: Double,
    val recorded: Long,
) {
    /**
     * The neighbour's fields and the position are written side by side in one object; id is left
     * out.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("radio", n.radio)
            .put("mcc", n.mcc)
            .put("mnc", n.mnc)
            .put("arfcn", n.arfcn)
            .put("pci", n.pci)
            .put("dbm", n.dbm)
            .put("registered", n.registered)
            .put("operator_scope", n.operatorScope)
            .put("lat", lat)
            .put("lon", lon)
            .put("accuracy", accuracy)
            .put("recorded", recorded)
}
