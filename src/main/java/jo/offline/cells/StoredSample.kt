/*
 * One recorded cell observation with its position, accuracy, signal strength in dBm and recording
 * time, which serialises to flat JSON.
 */
package jo.offline.cells

import org.json.JSONException
import org.json.JSONObject

data class StoredSample(
    val id: Long,
    val key: CellKey,
    val lat: Double,
    val lon: Double,
    val accuracy: Double,
    val dbm: Int,
    val recorded: Long,
    // Timing-advance distance in meters, or null when unavailable.
    val taMeters: Double? = null
) {
    /**
     * The key is flattened into top-level fields. A null taMeters is written as JSONObject.NULL so
     * "ta_m" stays present. A NaN or infinite double makes put throw JSONException.
     */
    @Throws(JSONException::class)
    fun toJson() = JSONObject()
        .put("radio", key.radio)
        .put("mcc", key.mcc)
        .put("mnc", key.mnc)
        .put("area", key.area)
        .put("cell", key.cell)
        .put("lat", lat).put("lon", lon).put("accuracy", accuracy)
        .put("dbm", dbm).put("recorded", recorded)
        .put("ta_m", taMeters ?: JSONObject.NULL)
}
