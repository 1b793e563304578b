/*
 * Runs an Android screen that trains and tests a radio-fingerprint locator without GPS. The user
 * records reference points with plan coordinates, starts a train or test session on a selected
 * point, and captures readings that are either saved as samples or matched against stored training
 * scans. A single `busy` flag is checked first by the capture, session, dialog and sync entry
 * points, so only one of their reads or calls is started at a time. Radio reads arrive through
 * SurveyCapture.read callbacks, while tower matching, file writes and sync run on one
 * single-thread executor. refresh reloads the point list and summary after each change.
 */
package jo.offline.cells

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

class SurveyActivity : Activity() {
    /**
     * The executor has one thread, so tower matching, sync and the store close queued in onDestroy
     * run strictly one after another in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var store: SurveyStore
    private lateinit var root: LinearLayout
    private lateinit var points: Spinner
    private lateinit var status: TextView
    private lateinit var summary: TextView
    private lateinit var confirm: CheckBox
    /**
     * labels is kept in the same order as the spinner entries so selected() can index it by
     * position. session and sessionPoint are only set together in begin, and capture(true)
     * compares against sessionPoint.
     */
    private var labels: List<SurveyPoint> = emptyList(); private var session: String? = null; private var sessionPoint: SurveyPoint? = null; private var busy = false
    private var towerEstimate: Estimate? = null
    /**
     * Holds the observation time on the elapsedRealtime clock. For example, a reading stamped 5
     * 000 ms ago by wall clock, with elapsedRealtime at 200 000, gives 195 000. A wall-clock stamp
     * in the future is clamped to an offset of 0.
     */
    private var towerObservedAt = 0L
    private var towerDetail = ""
    /**
     * diagramMetrics and diagramAt keep the most recent metrics from either the diagram or the
     * tower read.
     */
    private var diagramMetrics: JSONArray? = null
    private var diagramAt = 0L
    override fun onCreate(b: Bundle?) {
        super.onCreate(b); store = SurveyStore(this)
        val pair = Ui.screen(this); root = pair.second
        Ui.text(this,root,"تعلّم بصمات الإشارات دون GPS",23f,Ui.INK,true)
        Ui.text(this,root,"نقطة مرجعية موثقة ← جلسات تدريب ← اختبار مستقل. لا نجمع GPS. النموذج يتعلم النقطة من الإشارات، ولا يقيس اتجاه استقبالها. توثيق النقطة إقرار بشري بمصدرها، وليس تحققًا آليًا.",13f)
        Ui.button(this,root,"اختبار LTE TA عبر بيانات الجوال"){ startActivity(Intent(this, LteTaActivity::class.java)) }
        Ui.button(this,root,"تقدير الموقع من بيانات الأبراج دون GPS"){ captureTowers() }
        Ui.button(this,root,"رسم الهاتف والخلايا"){ captureDiagram() }
        Ui.button(this,root,"خريطة تقدير الأبراج"){
            val e = towerEstimate
            // Only estimates read within the last minute are shown on the map
            val age = SystemClock.elapsedRealtime() - towerObservedAt
            // The range 0..60_000 also rejects negative ages. With towerObservedAt at 100 000, the
            // map opens at elapsed 130 000 (age 30 000) but not at 170 000 (age 70 000).
            if (e != null && age in 0..60_000) startActivity(MapActivity.intent(this,e,towerObservedAt).putExtra("referenceDetails", towerDetail))
            else { status.text = "اقرأ الأبراج أولًا؛ لا يوجد تقدير حديث لعرضه" }
        }
        Ui.button(this,root,"تسجيل نقطة مرجعية موثقة"){ pointDialog() }
        points = Spinner(this); root.addView(points)
        Ui.button(this,root,"بدء جلسة تدريب جديدة"){ begin("train") }
        Ui.button(this,root,"بدء اختبار مستقل — تجميد النموذج"){ begin("test") }
        confirm = CheckBox(this); confirm.text="أؤكد وجود الهاتف عند النقطة المختارة قبل حفظ العينة"; root.addView(confirm)
        Ui.button(this,root,"قراءة الإشارات وحفظ عينة"){ capture(true) }
        Ui.button(this,root,"تقدير النقطة من قراءة جديدة"){ capture(false) }
        status = Ui.text(this,root,"لا توجد جلسة. يلزم توثيق النقاط أولًا؛ لا نضع إحداثيات افتراضية تلقائيًا.",14f,selectable = true)
        val card = Ui.card(this,root,title = "نتائج التدريب والاختبار"); summary = Ui.text(this,card,"",14f,selectable = true)
        Ui.button(this,root,"مزامنة النقاط والبصمات مع المنصة"){ sync() }
        Ui.button(this,root,"عودة"){ finish() }
        setContentView(pair.first); refresh()
    }
    private fun captureDiagram(){
        if(busy)return; busy=true; status.text=AppLanguage.pick(this,"جارٍ قراءة الخلايا للرسم دون GPS…","Reading cells for the schematic without GPS…")
        // busy is cleared and the result stored before the diagram screen is launched with the
        // same metrics and timestamp.
        SurveyCapture.read(this){ r -> runOnUiThread{ if(isDestroyed)return@runOnUiThread; busy=false; diagramMetrics=r.radioMetrics; diagramAt=r.at; status.text=AppLanguage.pick(this,"اكتملت قراءة الرسم. "+r.detail,"Schematic reading completed. "+r.detail); startActivity(CellDiagramActivity.intent(this,r.radioMetrics,r.at).putExtra("reading_detail",r.detail)) } }
    }
    private fun captureTowers(){
        // The previous estimate is cleared first, so the map button cannot show an older estimate
        // while this read is in progress.
        if(busy)return; busy=true; towerEstimate=null; status.text="جارٍ قراءة الخلايا ومطابقتها دون GPS…"
        SurveyCapture.read(this){ r ->
            if(isDestroyed)return@read
            // The file write and the database lookups run on the worker thread. Only the final
            // assignments are posted back to the UI thread.
            worker.execute{
                // Any exception from the file write, database install or estimate calculation
                // clears busy and shows the message instead of an estimate.
                try{
                    // Overwrites one fixed file in filesDir on every tower read, with the metrics
                    // and gps_used=false, indented by 2 spaces.
                    File(filesDir,"latest-radio-measurements.json").writeText(JSONObject().put("observed_at",r.at).put("gps_used",false).put("metrics",r.radioMetrics)
                        .put("methodology","أبراج الجوال فقط، دون GPS أو تجهيزات إضافية: PCI مع رقم القناة يساعد على تمييز بصمة الجوار، لكنه ليس هوية برج عالمية أو زاوية. RSRQ وSINR يصفان جودة القياس ولا يتحولان إلى مسافة. LTE TA يعطي قيد مسافة تقريبيًا عند توفره للخلية المتصلة؛ لا نرسم دائرة حول مركز استقبال باعتباره برجًا موثقًا. 5G TA الخام لا يحول إلى أمتار دون معلمات موثقة. تحسين تعلّم البصمات يحتاج نقاطًا موثقة بمخطط/مسح دون GPS، جلسات متعددة واختبارًا مستقلًا. لا توجد دقة ميدانية مثبتة.").toString(2))
                    // use closes the database even when calculate throws. The bundled data is
                    // installed before calculate, which gets referencesForPosition as its lookup
                    // function.
                    val estimate=CellDatabase(this).use{
                        BundledJordan.ensureInstalled(applicationContext,it)
                        SurveyTowerEstimate.calculate(r,it::referencesForPosition)
                    }
                    // The observation time is moved from wall-clock time onto the elapsed-realtime clock
                    runOnUiThread{ if(!isDestroyed){ busy=false; towerEstimate=estimate.estimate; towerDetail=estimate.detail; diagramMetrics=r.radioMetrics; diagramAt=r.at; towerObservedAt=SystemClock.elapsedRealtime()-(System.currentTimeMillis()-r.at).coerceAtLeast(0L); status.text=estimate.detail } }
                } catch(error:Exception){ runOnUiThread{ if(!isDestroyed){busy=false;status.text="تعذرت مطابقة المراجع: ${error.message}"} } }
            }
        }
    }
    /**
     * When there are no points the spinner shows one placeholder entry, but labels stays empty, so
     * selected() returns null for it.
     */
    private fun refresh(){ labels=store.points(); points.adapter=ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,labels.map{"${it.name} • ${if(it.synthetic)"اصطناعي" else "مرجع مدخل"}"}.ifEmpty{listOf("لا توجد نقاط موثقة")}); summary.text=store.summary() }
    /**
     * getOrNull returns null for the placeholder and for a spinner position of -1 (nothing
     * selected).
     */
    private fun selected() = labels.getOrNull(points.selectedItemPosition)
    /**
     * store.begin returns the session id used by later saves. The confirmation box is cleared so
     * each new session needs a fresh confirmation.
     */
    private fun begin(purpose:String){ if(busy)return; val p=selected()?:run{status.text="سجّل نقطة موثقة أولًا";return}; session=store.begin(p.frame,purpose,p.synthetic); sessionPoint=p; status.text = if(purpose=="test") "جلسة اختبار جديدة: جُمدت بيانات التدريب السابقة. لا تُضاف هذه القراءات للتدريب؛ لا ترى الخوارزمية النقطة المرجعية أثناء التقدير." else "جلسة تدريب جديدة؛ قف عند كل نقطة مختارة وأكدها قبل الحفظ. يلزم تحديث مودم جديد لكل عينة."; confirm.isChecked=false }
    /**
     * Saving needs an open session, a ticked confirmation, and a point whose frame and synthetic
     * flag match the session's point. Estimating skips all three checks.
     */
    private fun capture(save:Boolean){ if(busy)return; val p=selected()?:run{status.text="لا يوجد إطار مكاني ونقاط موثقة";return}; if(save){ if(session==null||!confirm.isChecked){status.text="ابدأ جلسة وأكد الوقوف عند النقطة قبل الحفظ";return}; if(p.frame!=sessionPoint?.frame||p.synthetic!=sessionPoint?.synthetic){status.text="النقطة في إطار أو نوع بيانات مختلف؛ ابدأ جلسة جديدة";return} }; busy=true; status.text="جارٍ قراءة جميع واجهات الشرائح المتاحة، دون GPS…"
        SurveyCapture.read(this){ capture ->
            if(isDestroyed)return@read
            // busy is cleared as soon as the reading arrives, before the sample is stored or
            // matched.
            busy=false
            // A null SIM count is shown as unknown. The feature count is the number of cells kept
            // with a valid identity and signal.
            val evidence="SIM=${capture.sims ?: "غير معروف"} • حالات المنافذ=${capture.slots} • قراءات=${capture.raw} • خلايا بهوية وإشارة صالحتين=${capture.features.size}\n${capture.detail}"
            try{
                // The save path unticks the confirmation after each stored sample and uses the
                // prediction returned by record, which may be null; a null yields the plain
                // saved-sample message. The estimate path passes only scans whose purpose is
                // "train", so test scans never feed a prediction. Missing metrics are passed as
                // "[]".
                val text=(if(save){store.record(session!!,p.id,capture.features,capture.at,capture.scanKey,capture.sims,capture.radioMetrics?.toString() ?: "[]").let{confirm.isChecked=false;summary.text=store.summary();it.prediction}}
                else SurveyMetrics.predict(store.points(),store.scans().filter{it.purpose=="train"},capture.features,p.frame,p.synthetic,capture.radioMetrics?.toString() ?: "[]"))
                    ?.let{"${SurveyModel.reason(it.status)}\nالخوارزمية: ${it.model} • الحساب السابق: ${it.baseline?.status ?: "غير متاح"}${if(it.point!=null)"\n${it.name} • x=${it.x}, y=${it.y} م في ${it.frame}\nعدم يقين المرجع: ${it.uncertainty} م. فرق البصمة=${it.score} ${it.scoreUnits}؛ ليس نسبة دقة أو هامش خطأ." else ""}"} ?: "حُفظت عينة تدريب، ولا تُحسب منها دقة اختبار"
                // Readings tied to a synthetic point always carry the extra note that they prove
                // no field accuracy.
                status.text="$evidence\n$text${if(p.synthetic)"\nبيانات اصطناعية — لا تثبت دقة ميدانية" else ""}"
            }catch(error:Exception){status.text="$evidence\nلم تُحفظ العينة: ${error.message}"}
        }
    }
    private fun pointDialog(){
        if(busy)return
        val form=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setPadding(24,12,24,12)}
        // Each call creates a field and adds it to the form, so fields appear in the order they
        // are created.
        fun f(h:String)=EditText(this).apply{hint=h;form.addView(this)}
        val name=f("اسم النقطة: مدخل / غرفة"); val frame=f("معرّف المخطط / الإطار بالإنجليزية دون مسافات"); val x=f("X بالمتر في المخطط"); val y=f("Y بالمتر في المخطط"); val uncertainty=f("عدم يقين الإحداثيات بالمتر — ليس دقة النموذج")
        val method=Spinner(this).apply{adapter=ArrayAdapter(this@SurveyActivity,android.R.layout.simple_spinner_dropdown_item,listOf("survey_plan","total_station","control_point"));form.addView(this)}
        val evidence=f("مرجع وثيقة المسح / المخطط ورقم النقطة"); val by=f("اسم موثق النقطة"); val syn=CheckBox(this).apply{text="نقطة اصطناعية لاختبار الوظائف فقط — لا تدخل نتائج الميدان"; form.addView(this)}
        val attest=CheckBox(this).apply{text="أقر أن البيانات من المرجع المذكور وليست GPS أو تقديرًا من الهاتف"; form.addView(this)}
        // The buttons are given null listeners here, and the save behaviour is attached once the
        // dialog is shown.
        val d=AlertDialog.Builder(this).setTitle("نقطة مستقلة عن GPS").setView(ScrollView(this).apply{addView(form)}).setPositiveButton("حفظ",null).setNegativeButton("إلغاء",null).create()
        // The save button is wired after showing so that invalid input keeps the dialog open
        d.setOnShowListener{d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener{try{
            store.putPoint(SurveyPoint(UUID.randomUUID().toString(),name.text.toString(),frame.text.toString(),x.text.toString().toDouble(),y.text.toString().toDouble(),uncertainty.text.toString().toDouble(),method.selectedItem.toString(),evidence.text.toString(),by.text.toString(),System.currentTimeMillis(),attest.isChecked,syn.isChecked)); refresh(); d.dismiss()
        }catch(_:Exception){Toast.makeText(this,"أكمل الحقول والتوثيق؛ الإحداثيات بالمتر ضمن مخطط معروف",Toast.LENGTH_LONG).show()}}}
        d.show()
    }
    /**
     * Sync is refused until the app is paired. Local data stays in the store either way.
     */
    private fun sync(){ if(busy)return; val c=SyncStore.get(this); if(!c.paired){status.text="اربط التطبيق بالمنصة أولًا. البيانات محفوظة محليًا؛ لا يشترط إنترنت للتعلّم.";return}; busy=true; status.text="جارٍ مزامنة بيانات المسح فقط…"
        // Posts the store export, merges the points array from the response into the store, then
        // refreshes the list. Any failure, including a response without points, clears busy and
        // reports the message.
        worker.execute{try{val r=SyncClient.post(c.serverUrl!!+"/api/device/radio-survey",c.deviceToken,store.export()); store.mergePoints(r.getJSONArray("points")); runOnUiThread{if(!isDestroyed){busy=false;refresh();status.text="تمت المزامنة. يحتفظ الخادم بنتائج اختبار مستقلة؛ لا تُستخدم بيانات GPS القديمة."}}}catch(e:Exception){runOnUiThread{if(!isDestroyed){busy=false;status.text="لم تتم المزامنة؛ البيانات المحلية محفوظة: ${e.message}"}}}}
    }
    /**
     * The store close is queued before shutdown. Because shutdown still runs queued tasks, the
     * close comes after any pending matching or sync job.
     */
    override fun onDestroy(){super.onDestroy();worker.execute{store.close()};worker.shutdown()}
}
