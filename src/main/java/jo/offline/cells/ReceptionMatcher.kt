package jo.offline.cells

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

object ReceptionMatcher {
    data class Sample(val lat:Double,val lon:Double,val accuracy:Double,val time:Long,val dbm:Int)
    fun estimate(input:List<Sample>,now:Long,dbm:Int?):Match?{
        // Keep only samples from the last 90 days with finite coordinates and accuracy up to 30 m
        val s=input.filter{it.time in (now-90L*86400)..now && it.lat.isFinite() && it.lon.isFinite() && it.accuracy.isFinite() && it.accuracy in 0.0..30.0}
        if(s.size<3)return null
        val nearby=if(dbm!=null && dbm in -160..-20)s.filter{it.dbm in -160..-20 && abs(it.dbm-dbm)<=12} else emptyList()
        val used=if(nearby.size>=3)nearby else s
        // Samples whose signal strength is closer to the current one weigh more
        fun weight(x:Sample):Double=if(nearby.size>=3){val d=(x.dbm-dbm!!)/6.0;1/(1+d*d)}else 1.0
        val w=used.sumOf{weight(it)}
        val lat=used.sumOf{it.lat*weight(it)}/w
        val lon=used.sumOf{it.lon*weight(it)}/w
        /**
         * Worst-case radius: the farthest sample's distance plus that sample's own accuracy.
         */
        val error=used.maxOf { PositionEstimator.distanceM(lat,lon,it.lat,it.lon)+it.accuracy }
        if(error>10_000.0)return null
        /**
         * Rounded up and never below 1000 m, so 420.3 becomes 1000.
         */
        val acc=ceil(max(1_000.0,error)).toLong()
        return Match(lat,lon,acc,used.size.toLong(),used.maxOf{it.time},0,"تعلّم محلي — أماكن استقبال سابقة"+if(nearby.size>=3)" • ترجيح تشابه قوة الإشارة؛ غير معايرة" else " • عينات الإشارة غير كافية للترجيح",true,false)
    }
}
