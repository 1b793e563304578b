/*
 * Holds one located cell estimate (coordinates, range, samples, update time) plus optional
 * provenance, references and fallback markers.
 */
package jo.offline.cells

data class Match(val lat:Double,val lon:Double,val range:Long,val samples:Long,val updated:Long,val inferredFromSectors:Int=0,val source:String?=null,val learned:Boolean=false,val areaFallback:Boolean=false,val references:List<Match> = emptyList(),val sectorEvidence:List<SectorEvidence> =emptyList(),val cacheExpiresAt:Long=0L,val fallbackType:String?=null)
