/*
 * Converts survey points, predictions and scans to and from org.json objects for storage or
 * exchange. Each model type has a writer and a reader, and the scan form nests a prediction, which
 * can in turn nest a baseline prediction through the same pair. Nullable fields are written as
 * JSONObject.NULL so their keys stay present, and the readers check isNull before reading them.
 */
package jo.offline.cells

import org.json.JSONArray
import org.json.JSONObject

object SurveyJson {
    fun point(p: SurveyPoint): JSONObject = JSONObject()
        .put("id", p.id).put("name", p.name).put("frame", p.frame).put("x", p.x).put("y", p.y)
        .put("uncertainty_m", p.uncertainty).put("method", p.method).put("evidence", p.evidence)
        .put("verifier", p.verifier).put("verified_at", p.verifiedAt).put("attested", p.attested)
        .put("synthetic", p.synthetic)

    /**
     * Every field is read with a get call, so a missing key or a value of the wrong type throws
     * JSONException instead of falling back to a default.
     */
    fun point(j: JSONObject) = SurveyPoint(
        j.getString("id"), j.getString("name"), j.getString("frame"), j.getDouble("x"),
        j.getDouble("y"), j.getDouble("uncertainty_m"), j.getString("method"),
        j.getString("evidence"), j.getString("verifier"), j.getLong("verified_at"),
        j.getBoolean("attested"), j.getBoolean("synthetic"),
    )
    /**
     * The baseline is written by calling this method on itself, so each nesting level repeats
     * every key. score_db copies score only when scoreUnits is "dB". For example, score 7.5 in "m"
     * gives score 7.5 and score_db null.
     */
    fun prediction(p: SurveyPrediction): JSONObject = JSONObject()
        .put("status", p.status).put("model", p.model).put("score_units", p.scoreUnits)
        .put("score", p.score ?: JSONObject.NULL)
        .put("baseline", p.baseline?.let(::prediction) ?: JSONObject.NULL)
        .put("point_id", p.point ?: JSONObject.NULL)
        .put("name", p.name ?: JSONObject.NULL)
        .put("frame", p.frame ?: JSONObject.NULL)
        .put("x", p.x ?: JSONObject.NULL)
        .put("y", p.y ?: JSONObject.NULL)
        .put("reference_uncertainty_m", p.uncertainty ?: JSONObject.NULL)
        .put("score_db", if (p.scoreUnits == "dB") p.score ?: JSONObject.NULL else JSONObject.NULL)
        .put("shared", p.shared).put("support", p.support)
        // Always written as null.
        .put("accuracy_m", JSONObject.NULL)

    /** Reads a prediction, falling back to `score_db` when `score` is null or absent. */
    fun prediction(j: JSONObject): SurveyPrediction = SurveyPrediction(
        j.getString("status"), j.optString("point_id").takeIf { it != "null" && it.isNotEmpty() },
        if (j.isNull("name")) null else j.optString("name"), if (j.isNull("frame")) null else j.optString("frame"),
        if (j.isNull("x")) null else j.optDouble("x"),
        if (j.isNull("y")) null else j.optDouble("y"),
        if (j.isNull("reference_uncertainty_m")) null else j.optDouble("reference_uncertainty_m"),
        (if (j.isNull("score")) "score_db" else "score").let { if (j.isNull(it)) null else j.optDouble(it) },
        j.optInt("shared"), j.optInt("support"), j.optString("model", "survey-fingerprint-v1"),
        j.optString("score_units", "dB"), j.optJSONObject("baseline")?.let(::prediction),
    )

    /**
     * Any value that is not numeric makes getDouble throw, so one bad feature rejects the whole
     * scan.
     */
    fun features(j: JSONObject): Map<String, Double> = buildMap {
        // Keys come in the order JSONObject's iterator gives them, so the map's order may differ
        // from the source text.
        for (k in j.keys()) put(k, j.getDouble(k))
    }

    /**
     * radioMetrics is held as JSON text and parsed here into a nested array, so malformed text
     * throws JSONException.
     */
    fun scan(s: SurveyScan): JSONObject = JSONObject()
        .put("radio_metrics", JSONArray(s.radioMetrics))
        .put("id", s.id).put("session_id", s.session).put("point_id", s.point)
        .put("observed_at", s.at).put("scan_key", s.scanKey)
        .put("features", JSONObject(s.features)).put("sim_count", s.sims ?: JSONObject.NULL)
        .put("purpose", s.purpose).put("synthetic", s.synthetic)
        .put("prediction", s.prediction?.let(::prediction) ?: JSONObject.NULL)

    /**
     * An absent or null prediction becomes null, because optJSONObject returns null for
     * JSONObject.NULL. Absent radio_metrics becomes "[]".
     */
    fun scan(j: JSONObject) = SurveyScan(
        j.getString("id"), j.getString("session_id"), j.getString("point_id"),
        j.getLong("observed_at"), j.getString("scan_key"), features(j.getJSONObject("features")),
        if (j.isNull("sim_count")) null else j.getInt("sim_count"), j.getString("purpose"),
        j.getBoolean("synthetic"), j.optJSONObject("prediction")?.let(::prediction),
        j.optJSONArray("radio_metrics")?.toString() ?: "[]",
    )

    /**
     * Rows are appended in list order.
     */
    fun array(rows: List<JSONObject>): JSONArray = JSONArray().also { out -> rows.forEach { out.put(it) } }
}
