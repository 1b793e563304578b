/*
 * Records one survey scan as an immutable value, with an optional attached prediction.
 */
package jo.offline.cells

/**
 * Features maps string keys to Double values, and radioMetrics defaults to the text "[]".
 */
data class SurveyScan(
    val id: String,
    val session: String,
    val point: String,
    val at: Long,
    val scanKey: String,
    val features: Map<String, Double>,
    val sims: Int?,
    val purpose: String,
    val synthetic: Boolean,
    val prediction: SurveyPrediction? = null,
    val radioMetrics: String = "[]",
)
