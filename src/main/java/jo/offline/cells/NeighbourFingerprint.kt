package jo.offline.cells

import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import java.util.IdentityHashMap
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Estimates an approximate position from neighbour cells.
 *
 * Each neighbour cell is identified by its radio, carrier, frequency channel
 * and PCI. Cells heard *together* at recorded places form a fingerprint, and a
 * fingerprint gives an approximate position — that of the places where it was
 * *received*, which is not the transmitter's position.
 *
 * Kept pure — it matches against the rows it is given, it measures nothing of
 * its own.
 */
object NeighbourFingerprint {

    /** Farthest, in metres, a contributing place may stand from the best match. */
    const val OUTLIER_M = 1500.0

    /** Source line of a fingerprint match: not the position of the tower. */
    const val SOURCE = "بصمة الجوار — تطابق PCI والتردد مع أماكن استقبال سابقة؛ ليست موقع البرج"

    /**
     * Android reports an unavailable cell field as Int.MAX_VALUE, so that value marks an
     * unreported channel, PCI or level.
     */
    private const val UNAVAILABLE = Int.MAX_VALUE

    /** (radio, channel, pci) of one neighbour cell, or null when a field is unreported or out of range. */
    fun descriptor(info: CellInfo): Triple<String, Int, Int>? {
        val (radio, channel, pci) = when (info) {
            is CellInfoLte -> Triple("LTE", info.cellIdentity.earfcn, info.cellIdentity.pci)
            is CellInfoNr -> {
                // The cast reaches nrarfcn and pci, which the base identity type returned by
                // cellIdentity does not expose.
                val nr = info.cellIdentity as CellIdentityNr
                Triple("NR", nr.nrarfcn, nr.pci)
            }
            is CellInfoWcdma -> Triple("UMTS", info.cellIdentity.uarfcn, info.cellIdentity.psc)
            is CellInfoGsm -> Triple("GSM", info.cellIdentity.arfcn, info.cellIdentity.bsic)
            else -> return null
        }
        if (channel == UNAVAILABLE || channel < 0 || pci == UNAVAILABLE || pci < 0 || pci > 65535) {
            return null
        }
        return Triple(radio, channel, pci)
    }

    private fun plmnOf(info: CellInfo): Pair<Int, Int>? {
        val (mcc, mnc) = when (info) {
            is CellInfoLte -> info.cellIdentity.mccString to info.cellIdentity.mncString
            is CellInfoNr -> {
                val nr = info.cellIdentity as CellIdentityNr
                nr.mccString to nr.mncString
            }
            is CellInfoWcdma -> info.cellIdentity.mccString to info.cellIdentity.mncString
            is CellInfoGsm -> info.cellIdentity.mccString to info.cellIdentity.mncString
            else -> return null
        }
        // MCC and MNC are compared as numbers, so "05" and "5" give the same pair. A missing or
        // non-numeric field yields null.
        val m = mcc?.toIntOrNull() ?: return null
        val n = mnc?.toIntOrNull() ?: return null
        return m to n
    }

    private fun dbmOf(info: CellInfo): Int = when (info) {
        is CellInfoLte -> info.cellSignalStrength.dbm
        is CellInfoNr -> info.cellSignalStrength.dbm
        is CellInfoWcdma -> info.cellSignalStrength.dbm
        is CellInfoGsm -> info.cellSignalStrength.dbm
        else -> UNAVAILABLE
    }

    fun fromCells(cells: List<CellInfo>): Map<CellInfo, Neighbour> {
        // Null when no cell is registered or the registered cell has no plmn. Neighbours without
        // their own plmn are then skipped.
        val plmn = cells.firstOrNull { it.isRegistered }?.let { plmnOf(it) }
        // Keyed by instance, so cells that compare equal still get separate entries.
        val out = IdentityHashMap<CellInfo, Neighbour>()
        for (c in cells) {
            val (radio, channel, pci) = descriptor(c) ?: continue
            val dbm = dbmOf(c)
            // Levels outside this range (including unavailable) are not a received signal.
            if (dbm !in -160..-20) continue
            // A neighbour reported without a plmn borrows the registered cell's;
            // the flag records whether the plmn was its own.
            val own = plmnOf(c)
            val (mcc, mnc) = own ?: plmn ?: continue
            out[c] = Neighbour(radio, mcc, mnc, channel, pci, dbm, c.isRegistered, if (own != null) 1 else 0)
        }
        return out
    }

    /** Coarse signal strength for the screen, 0 = nothing to 4 = close. */
    fun level(dbm: Int): Int = when {
        dbm >= -95 -> 4
        dbm >= -105 -> 3
        dbm >= -115 -> 2
        dbm >= -125 -> 1
        else -> 0
    }

    /**
     * Estimates a map position from the neighbour cells observed now and the
     * places where neighbour cells were recorded within the last 90 days.
     *
     * Places sharing enough of the observed cells are ranked by the RMS level
     * difference plus a penalty per observed cell they did not hear. Two places
     * can show the same cells and be kilometres apart, so when a close-ranked
     * place lies farther than [OUTLIER_M] from the best one the match is
     * ambiguous and null is returned. Otherwise up to [k] agreeing places are
     * averaged, weighted by their score.
     */
    fun estimate(
        observed: List<Neighbour>,
        rows: List<FingerprintRow>,
        wallSeconds: Long,
        k: Int = 3,
    ): Match? {
        /** A recorded place: where a set of neighbour cells was received together. */
        data class Place(
            val lat: Double,
            val lon: Double,
            val accuracy: Double,
            val recorded: Long,
            val heard: MutableMap<String, Int> = HashMap(),
        )

        data class Scored(val place: Place, val distance: Double, val shared: Int)

        // Observed cells keyed by identity, the strongest kept where one identity
        // is carried by several decoded cells.
        val keyed = observed
            .filter { it.dbm in -160..-20 }
            .groupBy { it.token }
            .mapValues { (_, group) -> group.maxBy { it.dbm } }
        // k < 1 would leave nothing to average and make the weight sum zero.
        if (keyed.isEmpty() || k < 1) return null
        val singleCell = keyed.size == 1

        // Rows of the last 90 days grouped into places by position and time of recording.
        val places = HashMap<Triple<Long, Long, Long>, Place>()
        for (r in rows) {
            // 7776000 s is 90 days. Rows recorded after wallSeconds are skipped too.
            if (r.recorded !in (wallSeconds - 7776000L)..wallSeconds) continue
            // Coordinates truncated to microdegrees together with the recording time identify one
            // place. Rows sharing all three merge into it.
            val place = places.getOrPut(
                Triple((r.lat * 1e6).toLong(), (r.lon * 1e6).toLong(), r.recorded),
            ) { Place(r.lat, r.lon, r.accuracy, r.recorded) }
            // If a place holds the same token twice, the later row's level wins.
            place.heard[r.n.token] = r.n.dbm
        }

        // A single observed cell needs one match; a longer list needs at least
        // 60 % of it, and no fewer than two.
        val minShared = if (singleCell) 1 else maxOf(2, ceil(keyed.size * 0.6).toInt())

        // Places whose RMS level difference exceeds this are dropped.
        val maxRmsDbm = 12.0
        // Added per observed cell the place did not hear.
        val missingPenalty = 8.0

        // Lower distance is better. For example, 5 observed cells of which 4 are shared with an
        // RMS of 5 dB give 5 + 8 × 1 = 13.
        val candidates = places.values.mapNotNull { place ->
            val shared = keyed.keys.filter { it in place.heard }
            if (shared.size < minShared) return@mapNotNull null
            // Root-mean-square level difference over the shared cells.
            val diff = shared.sumOf { t ->
                val d = keyed.getValue(t).dbm - place.heard.getValue(t)
                d.toDouble() * d
            }
            val rms = sqrt(diff / shared.size)
            if (rms > maxRmsDbm) return@mapNotNull null
            Scored(place, rms + missingPenalty * (keyed.size - shared.size), shared.size)
        }.sortedWith(compareBy({ it.distance }, { -it.shared }))
        // Null when no place shares enough cells or every place differs by more than 12 dB RMS.
        if (candidates.isEmpty()) return null

        // Two recorded places can match the same cells and be kilometres apart.
        fun spread(a: Scored, b: Scored) =
            PositionEstimator.distanceM(a.place.lat, a.place.lon, b.place.lat, b.place.lon)

        // Only places scoring within 6 of the best can make the match ambiguous. Farther ones are
        // just left out of the average.
        val cutoff = 6.0 // dB within which another place still competes with the best

        // Ambiguous when a competing place lies too far from the best one.
        val head = candidates.first()
        // The head compares with itself at zero metres, so it never triggers this.
        if (candidates.any { it.distance <= head.distance + cutoff && spread(head, it) > OUTLIER_M }) {
            return null
        }

        // Up to k of the best places that lie near the best one.
        val top = candidates.take(k * 3)
        // Only the best 3k candidates are considered, so a near place ranked lower is never
        // averaged.
        val agreed = top
            .filter { spread(candidates.first(), it) <= OUTLIER_M }
            .take(k)

        // The +3 keeps a perfect fit finite. A score of 0 weighs 1/3, and a score of 9 weighs
        // 1/12, a quarter as much.
        val weights = agreed.map { 1 / (it.distance + 3) }
        val lat = agreed.indices.sumOf { agreed[it].place.lat * weights[it] } / weights.sum()
        val lon = agreed.indices.sumOf { agreed[it].place.lon * weights[it] } / weights.sum()
        // Farthest contributor plus its own accuracy, not a weighted spread:
        // weighting hides how far the coarsest contributor stands from the answer.
        val accuracy = agreed.maxOf { PositionEstimator.distanceM(lat, lon, it.place.lat, it.place.lon) + it.place.accuracy }

        // agreed always holds the head, since it lies zero metres from itself, so it is never
        // empty here.
        val best = agreed.first()
        // Doubled when the best fit is weak or shares fewer than three cells.
        val spreadFactor = if (best.distance > maxRmsDbm || best.shared < 3) 2.0 else 1.0
        // At least 3 km for a single cell, 1 km otherwise; a weak best fit adds 300 m.
        val radius = max(
            if (singleCell) 3000.0 else 1000.0,
            accuracy * spreadFactor + if (best.distance > maxRmsDbm) 300.0 else 0.0,
        )

        // nearby counts a cell once for each agreeing place that heard it.
        return Match(
            lat = lat,
            lon = lon,
            range = ceil(radius).toLong(),
            samples = agreed.sumOf { it.shared }.toLong(),
            updated = agreed.maxOf { it.place.recorded },
            source = if (singleCell) "$SOURCE • بصمة خلية واحدة بلا هوية كاملة" else SOURCE,
            learned = true,
        )
    }
}
