/*
 * Holds one surveyed location with its frame, coordinates, uncertainty and verification record, as
 * checked by SurveyModel.valid.
 */
package jo.offline.cells

data class SurveyPoint(
    val id: String,
    val name: String,
    val frame: String,
    val x: Double,
    val y: Double,
    val uncertainty: Double,
    val method: String,
    val evidence: String,
    val verifier: String,
    val verifiedAt: Long,
    val attested: Boolean,
    val synthetic: Boolean,
)
