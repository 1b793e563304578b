/*
 * Carries one position prediction as an immutable value; only status is required.
 */
package jo.offline.cells

/**
 * Baseline nests another SurveyPrediction, and the generated equals compares that nested value
 * too.
 */
data class SurveyPrediction(
    val status: String,
    val point: String? = null,
    val name: String? = null,
    val frame: String? = null,
    val x: Double? = null,
    val y: Double? = null,
    val uncertainty: Double? = null,
    val score: Double? = null,
    val shared: Int = 0,
    val support: Int = 0,
    val model: String = "survey-fingerprint-v1",
    val scoreUnits: String = "dB",
    val baseline: SurveyPrediction? = null,
)
