/*
 * Builds an English, human-readable report of a cell-based location calculation from raw cell
 * JSON, candidate observations, the centroid-stage estimate, the refined estimate and
 * per-observation decision strings. It returns a fixed notice instead of a report when any
 * temporary reference is present. Otherwise it reports SIM state from Android telephony services,
 * timing-advance ranges from RadioDistance, and centroid weights from PositionEstimator.weight,
 * followed by each reference's provenance. Decision strings are Arabic keys translated through a
 * fixed map.
 */
package jo.offline.cells

import android.content.Context
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.util.Date
import java.util.Locale
import org.json.JSONArray

object EnglishCalculation {
    /**
     * base is the centroid-stage result whose sites decide "Used" and the weight total; estimate
     * is the refined result; either may be null and then prints as unavailable.
     */
    fun describe(
        c: Context,
        cells: JSONArray,
        input: List<Observation>,
        base: Estimate?,
        estimate: Estimate?,
        decisions: Map<Observation,String>
    ): String {
        // Temporary (licensed) references must not be retained in the snapshot text
        if (input.any { it.location.cacheExpiresAt>0 || it.location.references.any { r->r.cacheExpiresAt>0 } }) {
            // Any positive cacheExpiresAt, on the observation's own location or on any of its
            // references, triggers this early return, so none of the details below are emitted.
            return "A licensed temporary reference was used. Its details remain on the reading screen and are not retained in this snapshot."
        }
        // runCatching turns a missing service or permission failure into null, printed as
        // "Unknown" instead of throwing.
        val subscriptions = runCatching {
            c.getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoCount
        }.getOrNull()
        return buildString {
            append("Captured: ${Date()}\nActive SIM subscriptions: ${subscriptions ?: "Unknown"}\n")
        val manager = c.getSystemService(TelephonyManager::class.java)
        // Slots are labelled from 1, so two slots, one ready and one empty, give "1: Ready; 2:
        // Absent". Any exception inside the loop replaces the whole string with "Unavailable".
        val simStates = runCatching {
            (0 until manager.phoneCount).joinToString("; ") { index ->
                val state = when(manager.getSimState(index)) {
                    TelephonyManager.SIM_STATE_READY -> "Ready"
                    TelephonyManager.SIM_STATE_ABSENT -> "Absent"
                    else -> "Undetermined"
                }
                "${index + 1}: $state"
            }
        }.getOrElse { "Unavailable" }
            append("SIM slots: $simStates\nModem registration does not prove voice/data service. No forced operator selection or emergency call is performed.\n")
            append("Observations: ${cells.length()} • Candidate references: ${input.size}\n")
            if (estimate != null) {
                append("Estimate: ${estimate.lat}, ${estimate.lon}\n")
                append("Illustrative envelope: ${estimate.illustrativeRadiusM.toInt()} m; not a measured error bound. Contributing groups: ${estimate.sites.size}; excluded/grouped: ${estimate.excluded}.\n")
            } else append("No valid location estimate.\n")
            // The one-reference warning only appears when exactly one site contributed; a null
            // estimate compares null to 1 and adds nothing.
            append("Confidence: uncalibrated${if(estimate?.sites?.size==1)"; very low with one contributing reference" else ""}. No GPS coordinates or historical GPS fingerprints enter this calculation.\n\n")
            append("TIMING ADVANCE\n")
            for (i in 0 until cells.length()) {
                // Entries that are not JSON objects are skipped here but still counted in the
                // observation total above.
                val cell = cells.optJSONObject(i) ?: continue
                // isNull is true for missing keys and JSON nulls, so both reach RadioDistance as
                // Kotlin null rather than optLong/optDouble fallback values.
                val radius = RadioDistance.meters(
                    cell.optString("radio"), cell.optBoolean("registered"),
                    if(cell.isNull("age_seconds")) null else cell.optLong("age_seconds"),
                    if(cell.isNull("ta_m")) null else cell.optDouble("ta_m")
                )
                append("${cell.optString("radio")} ${cell.optString("cell")}: ${radius?.let{"approximately ${it.toInt()} m"} ?: "Unavailable (missing, stale, unregistered or unsupported timing data)"}\n")
            }
            append("LTE range ≈ TA × 78.12 m. Raw NR timing is not treated as physical microseconds. Signal arrival angle is not measured. Sector bearing is a different property.\n")
            // The formula is printed as fixed text. As a worked example, -85 dBm gives
            // clip(40/40)=1 and factor 5, while -105 dBm gives 0.5 and factor 3.
            append("\nWEIGHTED REFERENCE CENTROID\nSignal factor = 1 + 4 × clip((dBm + 125) / 40, 0, 1); valid signal level + 1 is the fallback.\nw = signal factor × serving factor (1.5 or 1) × area factor (0.05 or 1) × quality factor / sqrt(max(range,1000)/1000).\nCoordinate = sum(reference coordinate × w) / sum(w).\n")
            // Only base sites are summed; a null base gives 0.0, which also zeroes every
            // contribution below.
            val weightSum = base?.sites?.sumOf(PositionEstimator::weight) ?: 0.0
            append("Total weight: ${"%.4f".format(Locale.US, weightSum)}\n")
            val reasons = mapOf(
                "مرجع مؤقت منتهي" to "Temporary reference expired",
                "بلد غير مدعوم" to "Unsupported country",
                "عمر القراءة غير صالح" to "Invalid observation age",
                "إحداثيات غير صالحة" to "Invalid coordinates",
                "إحداثيات خارج البلد" to "Coordinates outside country",
                "معرّف خلية مكرر" to "Duplicate cell identity",
                "تجميع مراجع ضمن 200 متر" to "References grouped within 200 m",
                "مستخدم في المتوسط" to "Used in centroid",
                "بعيد عن مجموعة المرجع" to "Outside the reference group"
            )
            for (observation in input) {
                val used = base?.sites?.contains(observation) == true
                // Percentage of the centroid weight total, e.g. weights 2 and 6 give 25% and 75%;
                // observations outside base.sites get 0.
                val contribution = if (used && weightSum > 0.0) 100 * PositionEstimator.weight(observation) / weightSum else 0.0
                // A missing decision or text absent from the map both fall back to "Decision not
                // recorded".
                val reason = decisions[observation]?.let { reasons[it] } ?: "Decision not recorded"
                append("\n${GeometricBearing.key(observation.key)} • ${if(used)"Used" else "Excluded/grouped"} • ${reason}\nObservation age: ${observation.ageSeconds} s • Signal: ${observation.dbm ?: "Unavailable"} dBm\n")
                // With no listed references, the observation's own location is shown as the single
                // reference.
                for (reference in observation.location.references.ifEmpty { listOf(observation.location) }) {
                    val origin = reference.source ?: ""
                    // Checks run in order, so Mozilla/MLS wins over later matches. Only the
                    // OpenCell check ignores case, and a null source counts as blank.
                    val source = when {
                        origin.contains("Mozilla") || origin.contains("MLS") -> "Mozilla MLS archive"
                        origin.contains("OpenCell", ignoreCase=true) -> "OpenCelliD"
                        origin.contains("Mylnikov") -> "Mylnikov Open Data"
                        origin.contains("Combain") -> "Combain"
                        origin.isBlank() -> "Undocumented"
                        else -> origin
                    }
                    // updated is treated as epoch seconds and divided down to whole days, so
                    // 172,800 s ago prints "2 days". Zero, negative or future values print
                    // "Unknown".
                    val age = if (reference.updated>0 && reference.updated<=System.currentTimeMillis()/1000) "${(System.currentTimeMillis()/1000-reference.updated)/86_400} days" else "Unknown"
                    // An area fallback takes precedence over sector inference.
                    val nature = if (reference.areaFallback) "Network-area estimate" else if (reference.inferredFromSectors>0) "Sector inference" else "Cell reference; physical antenna unverified"
                    append("Source: $source • Reference age: $age\nType: $nature\nCoordinates: ${reference.lat}, ${reference.lon} • Recorded range: ${reference.range} m\n")
                }
                append("Weight ${"%.4f".format(Locale.US, PositionEstimator.weight(observation))} • Contribution ${"%.2f".format(Locale.US, contribution)}% (not confidence)\n")
            }
            if (base == null) append("No eligible centroid inputs; no location is invented.\n")
            append("\nBefore refinement: ${base?.let{"${it.lat}, ${it.lon}"}?:"Unavailable"}\nAfter refinement: ${estimate?.let{"${it.lat}, ${it.lon}"}?:"Unavailable"}\nWeights describe the centroid stage, not an inferred attribution to later refinement.\nRequired: verified antenna-to-cell mapping, source date and coordinate uncertainty; independent non-GPS plan points for fingerprint training and field evaluation.")
        }
    }
}
