/*
 * Computes a route between two points, using one of two engines. If the BRouter profile file for
 * the chosen mode exists, it hands the work to BRouterEngine and converts the track it returns.
 * Otherwise it runs A* over a read-only SQLite graph of nodes and edges copied from the app
 * assets. Either way, the Route's offsets are the distances from the requested endpoints to the
 * first and last route points. Edges are filtered by a mode bit in their mask, and a search that
 * exceeds its time or step budget fails with an exception.
 */
package jo.offline.cells

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileOutputStream
import java.util.PriorityQueue

/** Routes with BRouter when its profile is installed, otherwise A* over the bundled SQLite road graph. */
class OfflineRouter(private val context: Context) {
    data class Point(val lat: Double, val lon: Double)
    data class Route(val points: List<Point>, val meters: Double, val minutes: Double, val roads: List<String>, val startOffset: Double, val endOffset: Double, val engine: String = "experimental")
    /**
     * Car mode selects the car profile and mask bit 2, and walking mode selects the walking
     * profile and bit 1. Only the BRouter branch accepts a non-zero alternative.
     */
    fun route(start: Point, end: Point, car: Boolean, alternative: Int = 0): Route {
        val navDir=File(context.getExternalFilesDir(null),"navigation")
        val profile=File(navDir,if(car)"profiles/car-vario.brf" else "profiles/walking.brf")
        if(profile.isFile){
            val track=BRouterEngine().calculate(File(navDir,"segments"),profile,start,end,alternative)
            // BRouter coordinates are offset integers scaled by a million, so an iLat of 121950000
            // becomes 121.95 - 90 = 31.95.
            val points=track.nodes.map { Point(it.iLat/1_000_000.0-90.0,it.iLon/1_000_000.0-180.0) }
            return Route(points,track.distance,track.totalSeconds/60.0,emptyList(),PositionEstimator.distanceM(start.lat,start.lon,points.first().lat,points.first().lon),PositionEstimator.distanceM(end.lat,end.lon,points.last().lat,points.last().lon),"BRouter")
        }
        if(alternative!=0) throw IllegalStateException("البدائل تحتاج حزمة BRouter المثبتة")
        // Fallback: the bundled SQLite graph, copied out of the assets on first use.
        val file=File(context.filesDir,"routes-v1.sqlite")
        /**
         * The copy goes to a temp file that is then renamed, so the database path only appears
         * once the copy is complete. The class-level lock stops concurrent callers from copying at
         * the same time.
         */
        synchronized(OfflineRouter::class.java){ if(!file.exists()){ val tmp=File(context.filesDir,"routes-v1.tmp"); context.assets.open("routes-v1.sqlite").use{i->tmp.outputStream().use{o->i.copyTo(o)}}; check(tmp.renameTo(file)) } }
        val db=SQLiteDatabase.openDatabase(file.path,null,SQLiteDatabase.OPEN_READONLY)
        try {
            val bit=if(car)2 else 1
            val s=snap(db,bit,start); val g=snap(db,bit,end)
            val open=PriorityQueue<Step>(compareBy{it.score})
            // dist holds the best known cost per node, prev holds the predecessor and edge name
            // used to reach each node, and nodeCoord holds the coordinates needed for the
            // heuristic and the final path.
            val dist=hashMapOf(s.first to 0.0); val prev=HashMap<Long,Pair<Long,String>>(); val nodeCoord=hashMapOf(s.first to s.second,g.first to g.second)
            // A queue entry's score is its cost plus the straight-line distance to the goal node.
            open.add(Step(s.first,0.0,dist(s.second,g.second))); var steps=0; val deadline=System.currentTimeMillis()+20_000
            while(open.isNotEmpty()){
                if(System.currentTimeMillis()>=deadline||steps++>=150_000) throw IllegalStateException("المسار كبير أو غير متصل؛ جرّب وجهة أقرب.")
                val cur=open.poll() ?: throw IllegalStateException("لا يوجد مسار متصل مسموح في الحزمة المحلية لهذا الوضع.")
                // Improved nodes are queued again rather than updated in place, so an entry whose
                // cost no longer matches dist is stale and is skipped.
                if(cur.cost!=dist[cur.node]) continue
                if(cur.node==g.first){
                    // Walk the predecessors back from the goal to rebuild the path and its road names.
                    val points=mutableListOf(g.second); val roads=ArrayList<String>(); var c=g.first
                    // Consecutive edges with the same name add one road entry, and blank names are
                    // dropped. Points are collected from goal to start and reversed afterwards.
                    while(c!=s.first){val p=prev.getValue(c); if(p.second.isNotBlank()&&roads.lastOrNull()!=p.second) roads.add(p.second); c=p.first; points.add(nodeCoord.getValue(c))}
                    // Duration divides the summed edge meters by a per-mode constant, so a cost of
                    // 1000 gives 4 minutes by car or about 13.3 on foot.
                    return Route(points.reversed(),cur.cost,cur.cost/(if(car)250.0 else 75.0),roads.reversed(),dist(start,s.second),dist(end,g.second))
                }
                db.rawQuery("SELECT e.b,e.meters,e.name,n.lat,n.lon FROM edges e JOIN nodes n ON n.id=e.b WHERE e.a=? AND (e.mask & ?) != 0",arrayOf(cur.node.toString(),bit.toString())).use{c->while(c.moveToNext()){
                    val next=c.getLong(0); val nc=cur.cost+c.getDouble(1)
                    if(nc<(dist[next]?:Double.POSITIVE_INFINITY)){dist[next]=nc; prev[next]=Pair(cur.node,c.getString(2)); nodeCoord[next]=Point(c.getDouble(3),c.getDouble(4)); open.add(Step(next,nc,nc+dist(nodeCoord.getValue(next),g.second)))}
                }}
            }
            throw IllegalStateException("لا يوجد مسار متصل مسموح في الحزمة المحلية لهذا الوضع.")
        } finally { db.close() }
    }

    private fun dist(a: Point, b: Point) = PositionEstimator.distanceM(a.lat,a.lon,b.lat,b.lon)

    private fun snap(db:SQLiteDatabase,bit:Int,p:Point):Pair<Long,Point>{
        val found=ArrayList<Pair<Long,Point>>()
        // Candidates come from a box extending 0.004 degrees on each side of the point, and each
        // must have an outgoing edge allowed for the mode.
        db.rawQuery("SELECT id,lat,lon FROM nodes WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ? AND EXISTS (SELECT 1 FROM edges WHERE a=nodes.id AND (mask & ?) != 0)",arrayOf((p.lat-0.004).toString(),(p.lat+0.004).toString(),(p.lon-0.004).toString(),(p.lon+0.004).toString(),bit.toString())).use{c->while(c.moveToNext()) found.add(Pair(c.getLong(0),Point(c.getDouble(1),c.getDouble(2))))}
        // The nearest candidate is accepted only if its distance is at most 300; otherwise routing
        // fails before any search starts.
        return found.minByOrNull { dist(p,it.second) }?.takeIf{dist(p,it.second)<=300.0} ?: throw IllegalStateException("لا يوجد طريق مناسب ضمن 300 م. التغطية الحالية عمّان ومدينة أبوظبي فقط.")
    }

    /**
     * cost is the summed edge length from the start node, and score adds the goal heuristic that
     * orders the queue.
     */
    private data class Step(val node:Long,val cost:Double,val score:Double)
}
