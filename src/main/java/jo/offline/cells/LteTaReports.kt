/*
 * Saves JSON records as one file per "id" field under filesDir/lte-ta-tests, and lists them with
 * the latest "started_at" first.
 */
package jo.offline.cells

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

object LteTaReports {
    @Synchronized
    fun save(c:Context,it:JSONObject){val d=File(c.filesDir,"lte-ta-tests").apply{mkdirs()};val f=AtomicFile(File(d,"${it.getString("id")}.json"));val out=f.startWrite();try{out.write(it.toString().toByteArray(Charsets.UTF_8));f.finishWrite(out)}catch(e:Exception){f.failWrite(out);throw e}}
    /**
     * Files that fail to parse are skipped, and a missing directory gives an empty list.
     */
    fun all(c:Context)=File(c.filesDir,"lte-ta-tests").listFiles()?.filter{it.extension=="json"}?.mapNotNull{runCatching{JSONObject(it.readText())}.getOrNull()}?.sortedByDescending{it.optLong("started_at")}?:emptyList()
}
