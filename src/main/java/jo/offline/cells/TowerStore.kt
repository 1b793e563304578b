/*
 * Loads a list of sites from a CSV asset once per process and finds the closest one to a given
 * point. The shared instance is built on first use and reused after that. A nearest search first
 * skips sites outside a rough latitude and longitude box, then measures the true distance only for
 * the sites that remain.
 */
package jo.offline.cells

import android.content.Context

class TowerStore private constructor(private val sites: List<Site>) {
    data class Site(val country:String,val kind:String,val mobile:Boolean,val operator:String,val lat:Double,val lon:Double,val ref:String)
    val size get() = sites.size
    // Closest site within radiusM; non-mobile sites rank behind mobile ones by adding radiusM to their distance.
    fun nearest(lat:Double,lon:Double,radiusM:Double,mobileOnly:Boolean=false):Pair<Site,Double>? {
        var best:Pair<Site,Double>?=null
        // Bounding box in degrees (metres per degree of latitude / longitude at this latitude)
        val dLat=radiusM/110540.0; val dLon=radiusM/(111320.0*Math.cos(Math.toRadians(lat)).coerceAtLeast(0.1))
        // Example with radiusM 1000: a mobile site 900 m away ranks at 900, and a non-mobile site
        // 100 m away ranks at 1100, so the mobile site wins. The pair stores the real distance, so
        // the penalty for the current best is recomputed on each comparison. On a tie the earlier
        // site is kept.
        for(s in sites) if(!(mobileOnly&&!s.mobile||Math.abs(s.lat-lat)>dLat||Math.abs(s.lon-lon)>dLon)){val d=PositionEstimator.distanceM(lat,lon,s.lat,s.lon);val e=if(s.mobile)d else d+radiusM;if(!(d>radiusM)&&(best==null||e<(if(best.first.mobile)best.second else best.second+radiusM)))best=s to d}
        return best
    }
    companion object {
        @Volatile private var instance:TowerStore?=null
        /**
         * If the asset fails to open or read, the store is created empty and stays empty for the
         * life of the process.
         */
        fun get(context:Context): TowerStore= instance ?: synchronized(this){instance ?: TowerStore(try{context.assets.open("osm-towers.csv").bufferedReader().use{parse(it.lineSequence())}}catch(_:Exception){emptyList()}).also{instance=it}}
        /**
         * Drops the header line. Rows with fewer than seven fields, or with latitude or longitude
         * that is not a finite number, are skipped. A site counts as mobile only when its third
         * field is exactly "1".
         */
        fun parse(lines:Sequence<String>)=lines.drop(1).mapNotNull{val p=it.split(',');if(p.size<7)null else{val lat=p[4].toDoubleOrNull()?:return@mapNotNull null;val lon=p[5].toDoubleOrNull()?:return@mapNotNull null;if(!lat.isFinite()||!lon.isFinite())null else Site(p[0],p[1],p[2]=="1",p[3],lat,lon,p[6])}}.toList()
    }
}
