/*
 * Shows a screen that starts and stops TrackService and turns on sending of the log when recording
 * starts. It draws the recorded track on an offline map and lists the latest records. While the
 * activity is resumed, it rereads the track store every five seconds.
 */
package jo.offline.cells

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Date

class TrackActivity : Activity() {
    private val h = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    private lateinit var details: TextView
    private lateinit var map: OfflineMapView
    /**
     * Reposts itself after each refresh. The loop ends only when onPause removes it.
     */
    private val tick = object : Runnable { override fun run() { refresh(); h.postDelayed(this, 5000) } }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (scroll, root) = Ui.screen(this)
        Ui.text(this, root, "المسار المحلي وقوة الشبكة", 24f, Ui.INK, true)
        status = Ui.text(this, root, "", 14f)
        Ui.button(this, root, "بدء تسجيل المسار دون GPS", Ui.Kind.PRIMARY) {
            // Each permission check requests the permission and returns, so the user must tap the
            // button again once it is granted.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED) { requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),40); return@button }
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS),41); return@button }
            // The upload flag and auto-send are both set before the service starts.
            getSharedPreferences("automation",MODE_PRIVATE).edit().putBoolean("track_upload",true).apply(); SyncStore.get(this).autoSend = true
            // If the foreground service cannot start, the error message is shown in the status
            // line.
            try { startForegroundService(Intent(this, TrackService::class.java)) } catch (e:Exception) { status.text = "تعذر البدء: ${e.message}" }
        }
        // Refreshes right away so the display does not wait for the next tick.
        Ui.button(this, root, "إيقاف التسجيل") { stopService(Intent(this, TrackService::class.java)); refresh() }
        Ui.text(this, root, "يسجل محليًا كل نحو 35 ثانية حتى إطفاء الشاشة. لا يطلب GPS. بدء التسجيل يفعّل إرسال السجل عند عودة الإنترنت بعد ربط الجهاز. Android قد يؤخر الإرسال بالخلفية. الفجوات تبقى ظاهرة؛ الخط بين النقاط تقديري وليس الطريق الفعلي.", 13f)
        Ui.button(this, root, "الربط وإعدادات المزامنة") { startActivity(Intent(this, SyncActivity::class.java)) }
        // The map fills the width and is 600 pixels tall.
        map = OfflineMapView(this); map.loadRegion("jordan"); root.addView(map, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,600))
        Ui.button(this, root, "توسيط آخر المسار") { map.focusTrack() }
        details = Ui.text(this, root, "", 14f, selectable=true)
        Ui.text(this, root, "قوة الإشارة تصف الاستقبال وليست المسافة أو سرعة الإنترنت. اتجاه الهاتف وقوة إشارة واحدة لا يثبتان اتجاه برج. حتى مطابقة قاعدة البيانات قد تمثل مركز استقبال أو قطاعًا، وليس موضع برج مادي مؤكدًا.", 13f)
        Ui.button(this, root, "عودة") { finish() }
        setContentView(scroll)
    }
    private fun refresh() {
        // The store is opened for this read and closed by use. The total count and the recent rows
        // are both read from that one open store. The status shows the send queue size only when
        // the device is paired.
        val rows = TrackStore(this).use { s -> status.text="${TrackService.status} • السجلات: ${s.total()} • ${if(SyncStore.get(this).paired)"طابور الإرسال: ${SyncStore.get(this).pendingCount()}" else "محفوظ محليًا؛ يلزم ربط الجهاز للإرسال"}"; s.recent() }
        map.setTrack(rows)
        // Newest five rows first, each with its position estimate and cell signals
        details.text=rows.takeLast(5).reversed().joinToString("\n\n"){p->val c=p.optJSONArray("cells");val s=if(c==null)"" else (0 until c.length()).map{c.getJSONObject(it)}.joinToString("\n"){o->val dbm=if(o.isNull("dbm"))"غير متاحة" else "${o.opt("dbm")} dBm";"${o.optString("radio")} ${o.opt("mcc")}/${o.opt("mnc")} • $dbm"};val pos=if(p.optBoolean("gap"))"فجوة؛ لا تقدير صالح" else "${p.optDouble("lat")}, ${p.optDouble("lon")} • نطاق ${p.optDouble("range").toInt()} م\n${p.optJSONArray("sources")}";"${Date(p.getLong("time"))} • $pos\n$s"}
    }
    /**
     * Posts the tick at once, so the screen refreshes as soon as the activity resumes.
     */
    override fun onResume() { super.onResume(); h.post(tick) }
    override fun onPause() { h.removeCallbacks(tick); super.onPause() }
}
