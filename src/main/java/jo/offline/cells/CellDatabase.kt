/*
 * Stores cell-tower positions in SQLite, keyed by radio, MCC, MNC, area and cell. Each CSV import
 * runs in one transaction and writes every accepted row to three tables: the one-row-per-cell
 * table used for positioning, a per-source reference table, and a history of raw lines with a
 * usable flag and reason. Lookups try this database first, then an external store, and for LTE an
 * inference from other cells in the same 256-cell block. referencesForPosition merges all of these
 * sources, plus a cache, into one list.
 */
package jo.offline.cells

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream

/**
 * Opens schema version 5; the stored context is used to open the external store and cache on each
 * lookup.
 */
class CellDatabase(private val context: Context,name:String="jordan-cells.db"):SQLiteOpenHelper(context,name,null,5){
 /**
  * A fresh install builds the version-5 layout directly, so onUpgrade runs only for older files.
  */
 override fun onCreate(db:SQLiteDatabase){db.execSQL("CREATE TABLE cells (radio TEXT NOT NULL,mcc INTEGER NOT NULL,mnc INTEGER NOT NULL,area INTEGER NOT NULL,cell INTEGER NOT NULL,lat REAL NOT NULL,lon REAL NOT NULL,range INTEGER,samples INTEGER,updated INTEGER,source TEXT NOT NULL DEFAULT 'مرجع قديم — المصدر غير محفوظ',PRIMARY KEY(radio,mcc,mnc,area,cell))");db.execSQL("CREATE TABLE bundled (version INTEGER PRIMARY KEY)");createReferences(db);createHistory(db)}
 /**
  * Unlike cells, the key includes source, so one cell reported by two sources keeps two rows here.
  */
 private fun createReferences(db:SQLiteDatabase){db.execSQL("CREATE TABLE IF NOT EXISTS public_refs(radio TEXT,mcc INTEGER,mnc INTEGER,area INTEGER,cell INTEGER,lat REAL,lon REAL,range INTEGER,samples INTEGER,updated INTEGER,source TEXT NOT NULL,PRIMARY KEY(radio,mcc,mnc,area,cell,source))")}
 /**
  * Keyed by source and raw line, so INSERT OR IGNORE records a repeated line from the same source
  * once.
  */
 private fun createHistory(db:SQLiteDatabase){db.execSQL("CREATE TABLE IF NOT EXISTS reference_history(source TEXT NOT NULL,raw TEXT NOT NULL,usable INTEGER NOT NULL,reason TEXT NOT NULL,PRIMARY KEY(source,raw))")}
 /**
  * Each step is guarded by the old version, so a jump from 2 to 5 runs all of them. History is
  * filled first with rebuilt 14-field lines (lon before lat, zeros for unstored fields), and
  * public_refs is copied only when it already existed. Only after that is public_refs created and
  * filled from cells, whose eleven columns match it in order.
  */
 override fun onUpgrade(db:SQLiteDatabase,old:Int,new:Int){db.execSQL("CREATE TABLE IF NOT EXISTS bundled (version INTEGER PRIMARY KEY)");if(old<3)db.execSQL("ALTER TABLE cells ADD COLUMN source TEXT NOT NULL DEFAULT 'مرجع قديم — المصدر غير محفوظ'");if(old<5){createHistory(db);db.execSQL("INSERT OR IGNORE INTO reference_history SELECT source,radio||','||mcc||','||mnc||','||area||','||cell||',0,'||lon||','||lat||','||range||','||samples||',0,0,'||updated||',0',1,'legacy reduced record; fields not previously retained are unknown' FROM cells");if(old>=4)db.execSQL("INSERT OR IGNORE INTO reference_history SELECT source,radio||','||mcc||','||mnc||','||area||','||cell||',0,'||lon||','||lat||','||range||','||samples||',0,0,'||updated||',0',1,'legacy reduced record; fields not previously retained are unknown' FROM public_refs")};if(old<4){createReferences(db);db.execSQL("INSERT OR IGNORE INTO public_refs SELECT * FROM cells")} }
 /**
  * COUNT(*) always yields one row, so moveToFirst needs no check.
  */
 fun count()=readableDatabase.rawQuery("SELECT COUNT(*) FROM cells",null).use{it.moveToFirst();it.getLong(0)}
 /**
  * Returns null when the exact key is absent; there is no fallback here.
  */
 fun find(k:CellKey)=readableDatabase.rawQuery("SELECT lat,lon,range,samples,updated,source FROM cells WHERE radio=? AND mcc=? AND mnc=? AND area=? AND cell=?",arrayOf(k.radio,"${k.mcc}","${k.mnc}","${k.area}","${k.cell}")).use{if(it.moveToFirst())Match(it.getDouble(0),it.getDouble(1),it.getLong(2),it.getLong(3),it.getLong(4),source=it.getString(5)) else null}
 /**
  * Only a findForPosition result that came from sector inference is added, and only when cells has
  * no exact row. Its other results (the external hit) are already in the list. Nulls are then
  * dropped and duplicates removed by equality.
  */
 fun referencesForPosition(k:CellKey):List<Match>{val public=readableDatabase.rawQuery("SELECT lat,lon,range,samples,updated,source FROM public_refs WHERE radio=? AND mcc=? AND mnc=? AND area=? AND cell=?",arrayOf(k.radio,"${k.mcc}","${k.mnc}","${k.area}","${k.cell}")).use{c->buildList{while(c.moveToNext())add(Match(c.getDouble(0),c.getDouble(1),c.getLong(2),c.getLong(3),c.getLong(4),source=c.getString(5)))}};val combain=CombainCache(context).find(k);return(public+combain+find(k)+ExternalCellStore(context).use{it.find(k)}+(if(find(k)==null)findForPosition(k)?.takeIf{it.inferredFromSectors>0} else null)).filterNotNull().distinct()}
 // Falls back to the external store, then for LTE to inference from sibling sectors of the same eNodeB (cell/256).
 fun findForPosition(k:CellKey):Match?{find(k)?.let{return it};val area=ExternalCellStore(context).use{it.find(k)};if(area!=null&&!area.areaFallback)return area;if(k.radio!="LTE"||k.cell !in 256..268435455L)return null;val start=(k.cell/256)*256;val siblings=readableDatabase.rawQuery("SELECT cell,lat,lon,range,samples,updated,source FROM cells WHERE radio='LTE' AND mcc=? AND mnc=? AND area=? AND cell BETWEEN ? AND ?",arrayOf("${k.mcc}","${k.mnc}","${k.area}","$start","${start+255}")).use{c->buildList{while(c.moveToNext())add(k.copy(cell=c.getLong(0))to Match(c.getDouble(1),c.getDouble(2),c.getLong(3),c.getLong(4),c.getLong(5),source=c.getString(6)))}};return SectorInference.infer(k,siblings)?:area}
 // Accepts plain or gzip-compressed CSV (detected by the 0x1f 0x8b magic bytes); rows are checked against Jordan bounds for MCC 416 and UAE bounds otherwise.
 fun importCsv(source:InputStream,replace:Boolean=true,upsertNewer:Boolean=false,provenance:String="CSV مستورد — المصدر غير موثق",onProgress:((Long)->Unit)?=null):ImportResult{val raw=source as? BufferedInputStream ?: BufferedInputStream(source,8192);raw.mark(2);val gzip=raw.read()==31&&raw.read()==139;raw.reset();val input=if(gzip)GZIPInputStream(raw)else raw;val db=writableDatabase;var n=0L;var s=0L;var lines=0L;db.beginTransaction()
// If the require finds no accepted row, or anything else throws, setTransactionSuccessful is
// skipped and endTransaction rolls back cells, public_refs and history together. With replace or
// upsertNewer, a conflicting row overwrites position fields when its updated value is newer.
// Otherwise, and also on a tie, only the source is refreshed, and only if lat and lon are
// identical. Example: with stored updated 100, an incoming 120 overwrites, while an incoming 90,
// or 100 with different coordinates, changes nothing. public_refs accepts ties, because its
// condition is >=.
try{val clause=if(replace||upsertNewer)"lat=excluded.lat,lon=excluded.lon,range=excluded.range,samples=excluded.samples,updated=excluded.updated," else "";val update=if(replace||upsertNewer)"WHERE excluded.updated>cells.updated OR (excluded.updated=cells.updated AND excluded.lat=cells.lat AND excluded.lon=cells.lon)" else "WHERE excluded.updated=cells.updated AND excluded.lat=cells.lat AND excluded.lon=cells.lon";
// Rows that CellCsv.parse rejects, and rows outside the country bounds, are skipped and counted in
// s. Blank and header lines do not advance the progress count.
db.compileStatement("INSERT INTO cells VALUES (?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(radio,mcc,mnc,area,cell) DO UPDATE SET $clause source=excluded.source $update").use{st->input.bufferedReader().useLines{rows->rows.forEach{l->val c=l.removePrefix("\uFEFF").split(',').map{it.trim().trim('"')};if(l.isBlank()||c[0].equals("radio",true))return@forEach;lines++;if(lines%5000L==0L)onProgress?.invoke(lines);val prov=if(c.size>=15&&c[14].isNotBlank())c[14].take(300)else provenance;val parsed=CellCsv.parse(c);val valid=parsed?.let{(k,v)->if(k.mcc==416)v.lat in 29.0..33.6&&v.lon in 34.8..39.5 else v.lat in 22.3..26.6&&v.lon in 50.6..56.8}==true;if(c.size>=14)db.execSQL("INSERT OR IGNORE INTO reference_history VALUES(?,?,?,?)",arrayOf(prov,c.take(14).joinToString(","),if(parsed==null||!valid)0 else 1,if(parsed==null)"invalid or unsupported identity/coordinates" else if(!valid)"coordinates outside country bounds; retained but excluded from positioning" else ""));val p=parsed?.takeIf{valid}?:run{s++;return@forEach};st.clearBindings();st.bindString(1,p.first.radio);st.bindLong(2,p.first.mcc.toLong());st.bindLong(3,p.first.mnc.toLong());st.bindLong(4,p.first.area.toLong());st.bindLong(5,p.first.cell);st.bindDouble(6,p.second.lat);st.bindDouble(7,p.second.lon);st.bindLong(8,p.second.range);st.bindLong(9,p.second.samples);st.bindLong(10,p.second.updated);st.bindString(11,prov);db.execSQL("INSERT INTO public_refs VALUES(?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(radio,mcc,mnc,area,cell,source) DO UPDATE SET lat=excluded.lat,lon=excluded.lon,range=excluded.range,samples=excluded.samples,updated=excluded.updated WHERE excluded.updated>=public_refs.updated",arrayOf(p.first.radio,p.first.mcc,p.first.mnc,p.first.area,p.first.cell,p.second.lat,p.second.lon,p.second.range,p.second.samples,p.second.updated,prov));st.executeInsert();n++}}};require(n>0){"لا توجد سجلات صالحة للأردن أو الإمارات. بقيت القاعدة السابقة محفوظة."};db.setTransactionSuccessful()}finally{db.endTransaction()};return ImportResult(n,s)}}
