/*
 * Turns stored radio-measurement JSON into SurveyModelV2.Metric records and supplies them to
 * SurveyModelV2.predict. Every training scan's metrics text and the query's text go through the
 * same lenient parser before the model is called.
 */
package jo.offline.cells

import org.json.JSONArray
import org.json.JSONObject

/** Parses radio metrics from JSON and delegates prediction to [SurveyModelV2]. */
object SurveyMetrics {
    /**
     * Unparseable text gives an empty list, and array entries that are not objects are skipped.
     */
    fun parse(raw: String): List<SurveyModelV2.Metric> {
        val a = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val out = ArrayList<SurveyModelV2.Metric>()
        // An absent key also counts as null, and NaN or infinite values are dropped.
        fun finite(o: JSONObject, k: String): Double? =
            if (o.isNull(k)) null else o.optDouble(k).takeIf { it.isFinite() }
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val radio = o.optString("radio")
            // LTE reads rsrp_dbm, NR reads ss_rsrp_dbm, and any other radio reads dbm. Quality
            // uses rsrq_db only for LTE, so "GSM" reads ss_rsrq_db. A missing age becomes -1.0 and
            // a missing stamp becomes 0.
            out += SurveyModelV2.Metric(
                radio = radio,
                key = o.optString("cell_key").takeIf { it != "null" && it.isNotBlank() },
                sub = finite(o, "subscription_id")?.toInt(),
                registered = o.optBoolean("registered"),
                age = finite(o, "age_seconds") ?: -1.0,
                stamp = finite(o, "elapsed_nanos")?.toLong() ?: 0,
                power = finite(o, if (radio == "LTE") "rsrp_dbm" else if (radio == "NR") "ss_rsrp_dbm" else "dbm"),
                quality = finite(o, if (radio == "LTE") "rsrq_db" else "ss_rsrq_db"),
                ta = finite(o, "ta_index"),
                pci = finite(o, "pci")?.toInt(), channel = finite(o, "arfcn")?.toInt(),
            )
        }
        return out
    }

    /**
     * Training metrics are parsed again on every call.
     */
    fun predict(points: List<SurveyPoint>, training: List<SurveyScan>, query: Map<String, Double>, frame: String, synthetic: Boolean, raw: String) =
        SurveyModelV2.predict(points, training.map { SurveyModelV2.Row(it, parse(it.radioMetrics)) }, query, frame, synthetic, parse(raw))
}
