/*
 * Checks that a slash-separated key has a listed radio type and numeric codes within range.
 */
package jo.offline.cells

object DiagramIdentity {
    fun valid(key:String):Boolean{
        val p = key.split('/')
        if(p.size != 5 || p[0] !in setOf("LTE","NR","GSM","UMTS","WCDMA")) return false
        val mcc=p[1].toIntOrNull()?:return false
        val mnc=p[2].toIntOrNull()?:return false
        val area=p[3].toLongOrNull()?:return false
        val cell=p[4].toLongOrNull()?:return false
        // Area fits 24 bits (at most 16,777,215), cell 36 bits.
        return mcc in 100..999 && mnc in 0..999 && area in 0..((1L shl 24)-1) && cell in 0..((1L shl 36)-1)
    }
}
