/*
 * Converts an Android CellInfo into a flat JSON record of radio measurements, and formats an array
 * of such records as readable text. read() fills the fields every cell shares, then adds fields
 * for LTE, NR, GSM or WCDMA, passing each raw integer through value() so sentinel or out-of-range
 * readings are stored as null. describe() reads those records back and tells apart keys that are
 * absent from keys that are present but null.
 */
package jo.offline.cells

import android.os.Build
import android.os.SystemClock
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr

import org.json.JSONArray
import org.json.JSONObject

// Non-GPS radio measurements read from CellInfo; out-of-range or unavailable values become JSON null.
object RadioMeasurements {
    const val GUIDANCE = "أبراج الجوال فقط، دون GPS أو تجهيزات إضافية: PCI مع رقم القناة يساعد على تمييز بصمة الجوار، لكنه ليس هوية برج عالمية أو زاوية. RSRQ وSINR يصفان جودة القياس ولا يتحولان إلى مسافة. LTE TA يعطي قيد مسافة تقريبيًا عند توفره للخلية المتصلة؛ لا نرسم دائرة حول مركز استقبال باعتباره برجًا موثقًا. 5G TA الخام لا يحول إلى أمتار دون معلمات موثقة. تحسين تعلّم البصمات يحتاج نقاطًا موثقة بمخطط/مسح دون GPS، جلسات متعددة واختبارًا مستقلًا. لا توجد دقة ميدانية مثبتة."
    /**
     * Both bounds are inclusive, and Int.MAX_VALUE is the platform's UNAVAILABLE sentinel, so
     * value(-95,-140,-43) gives -95 while value(-150,-140,-43) gives null.
     */
    fun value(v: Int, min: Int, max: Int): Int? = if (v == Int.MAX_VALUE || v !in min..max) null else v
    fun read(c: CellInfo, subscription: Int? = null): JSONObject {
        // Without a subscription the id is JSON null; schema is fixed at 1.
        val m = JSONObject().put("schema", 1).put("subscription_id", subscription ?: JSONObject.NULL)
            .put("registered", c.isRegistered).put("elapsed_nanos", c.timeStamp)
            .put("age_seconds", (SystemClock.elapsedRealtimeNanos() - c.timeStamp) / 1_000_000_000)
            .put("cell_key", CellReading.key(c)?.let(GeometricBearing::key) ?: JSONObject.NULL)
        // The when has no else branch, so any other CellInfo subtype gets only the common fields
        // and no "radio" key.
        when (c) {
            is CellInfoLte -> {
                val s = c.cellSignalStrength; val id = c.cellIdentity
                // This local helper, repeated in each branch, writes either the range-checked
                // value or JSON null under the given name.
                m.put("radio","LTE"); fun put(name:String,v:Int,min:Int,max:Int)=m.put(name,value(v,min,max)?:JSONObject.NULL)
                put("rsrp_dbm", s.rsrp,-140,-43); put("rsrq_db", s.rsrq,-34,3); put("rssnr_db", s.rssnr,-20,30)
                put("rssi_dbm", s.rssi,-113,-51); put("cqi", s.cqi,0,15); put("ta_index", s.timingAdvance,0,1282)
                put("pci", id.pci,0,503); put("arfcn", id.earfcn,0,262_143); put("bandwidth_khz", id.bandwidth,1400,20000)
                // Before API 30 the "bands" key is left out entirely rather than set to null, so
                // describe() skips it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) m.put("bands", JSONArray(id.bands.toList()))
                // A distance is derived only for the registered cell; neighbour cells always get
                // null.
                m.put("ta_distance_m", if (c.isRegistered) s.timingAdvance.let(CellReading::taDistanceM) ?: JSONObject.NULL else JSONObject.NULL)
            }
            is CellInfoNr -> {
                // The casts are needed because CellInfoNr exposes only the base signal and
                // identity types.
                val s = c.cellSignalStrength as CellSignalStrengthNr
                val id = c.cellIdentity as CellIdentityNr; m.put("radio","NR")
                fun put(name:String,v:Int,min:Int,max:Int)=m.put(name,value(v,min,max)?:JSONObject.NULL)
                put("ss_rsrp_dbm", s.ssRsrp,-156,-31); put("ss_rsrq_db", s.ssRsrq,-43,20); put("ss_sinr_db", s.ssSinr,-23,40)
                put("csi_rsrp_dbm", s.csiRsrp,-156,-31); put("csi_rsrq_db", s.csiRsrq,-43,20); put("csi_sinr_db", s.csiSinr,-23,40)
                put("pci", id.pci,0,1007); put("arfcn", id.nrarfcn,0,3_279_165); m.put("nr_ta_index", CellReading.nrTimingIndex(c) ?: JSONObject.NULL)
                // The NR timing index is kept raw and never turned into metres.
                m.put("ta_distance_m", JSONObject.NULL)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) m.put("bands", JSONArray(id.bands.toList()))
            }
            is CellInfoGsm -> {
                m.put("radio","GSM");fun put(name:String,v:Int,min:Int,max:Int)=m.put(name,value(v,min,max)?:JSONObject.NULL)
                put("dbm", c.cellSignalStrength.dbm,-160,-20); put("arfcn", c.cellIdentity.arfcn,0,1023); put("bsic", c.cellIdentity.bsic,0,63)
            }
            is CellInfoWcdma -> {
                m.put("radio","UMTS");fun put(name:String,v:Int,min:Int,max:Int)=m.put(name,value(v,min,max)?:JSONObject.NULL)
                put("dbm", c.cellSignalStrength.dbm,-160,-20); put("arfcn", c.cellIdentity.uarfcn,0,16_383); put("psc", c.cellIdentity.psc,0,511)
            }
        }
        return m
    }
    /**
     * A null array gives an empty string, while a non-null array, even an empty one, still ends
     * with GUIDANCE.
     */
    fun describe(a: JSONArray?): String = buildString {
        if (a == null) return@buildString
        append("\nقياسات راديوية إضافية — القيم غير المتاحة ليست صفرًا\n")
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            append("${o.optString("radio")} • ${if (o.optBoolean("registered")) "متصلة" else "مجاورة"} • ${o.optString("cell_key")}\n")
            // Keys print in this fixed order: a missing key is skipped, and a null one shows the
            // "unavailable" text instead of a number.
            for (k in listOf("dbm","bsic","psc","pci","arfcn","rsrp_dbm","rsrq_db","rssnr_db","rssi_dbm","cqi","ta_index","ta_distance_m","ss_rsrp_dbm","ss_rsrq_db","ss_sinr_db","csi_rsrp_dbm","csi_rsrq_db","csi_sinr_db","nr_ta_index","bandwidth_khz","bands")) if (o.has(k)) append("$k=${if (o.isNull(k)) "غير متاح" else o.get(k)} • ")
            append("\n")
        }
        append(GUIDANCE)
    }
}
