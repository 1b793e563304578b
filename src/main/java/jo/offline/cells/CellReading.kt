/*
 * Turns Android cell records into CellKey identities and timing-advance distances. key picks the
 * identity fields for each radio type and passes them to makeKey, which rejects unusable values;
 * the timing helpers return null for any missing, wrong-type or out-of-range value.
 */
package jo.offline.cells

import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr

internal object CellReading {
    fun key(info: CellInfo): CellKey? = when (info) {
        is CellInfoLte -> info.cellIdentity.let { makeKey("LTE", it.mccString, it.mncString, it.tac, it.ci.toLong()) }
        is CellInfoGsm -> info.cellIdentity.let { makeKey("GSM", it.mccString, it.mncString, it.lac, it.cid.toLong()) }
        is CellInfoWcdma -> info.cellIdentity.let { makeKey("UMTS", it.mccString, it.mncString, it.lac, it.cid.toLong()) }
        is CellInfoNr -> (info.cellIdentity as CellIdentityNr).let { makeKey("NR", it.mccString, it.mncString, it.tac, it.nci) }
        else -> null
    }

    /**
     * Example: index 10 gives 10 × 78.12 = 781.2 metres, while a negative index or one above 1282
     * gives null.
     */
    fun taDistanceM(taIndex: Int): Double? = taIndex.takeIf { it in 0..1282 }?.times(LTE_TA_METERS)

    /**
     * Only NR records on API level 34 or later give a value, because timingAdvanceMicros is read
     * only on those versions.
     */
    fun nrTimingIndex(info: CellInfo): Int? = (info as? CellInfoNr)
        ?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE }
        ?.cellSignalStrength?.let { it as CellSignalStrengthNr }
        ?.timingAdvanceMicros?.takeIf { it in 0..3846 }

    fun timingAdvanceMeters(info: CellInfo): Double? = (info as? CellInfoLte)
        ?.cellSignalStrength?.timingAdvance
        ?.takeIf { it != CellInfo.UNAVAILABLE }?.let(::taDistanceM)

    const val LTE_TA_METERS = 78.12

    // Int.MAX_VALUE and Long.MAX_VALUE mark unavailable area and cell ids.
    private fun makeKey(r: String, mcc: String?, mnc: String?, area: Int, cell: Long): CellKey? {
        // MCC and MNC are parsed as integers, so "01" and "1" give the same network, and a null or
        // non-numeric string makes the key null.
        val country = mcc?.toIntOrNull() ?: return null
        val network = mnc?.toIntOrNull() ?: return null
        return if (area >= 0 && area != Int.MAX_VALUE &&
            cell >= 0L && cell != Long.MAX_VALUE && cell != Int.MAX_VALUE.toLong()
        ) {
            CellKey(r, country, network, area, cell)
        } else {
            null
        }
    }
}
