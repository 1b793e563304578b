/*
 * Builds a settings screen backed by the "automation" shared preferences. Two checkboxes store the
 * "read" and "download" flags, and every toggle calls BackgroundSyncJob.schedule so the background
 * jobs are registered. The screen also shows the last saved "download_result" text and a summary
 * parsed from the JSON stored under "trial_report". Its buttons open SyncActivity or relaunch
 * MainActivity with the "offline_trial" extra. All views are added through Ui helpers to one
 * scrolling root, which becomes the content view at the end.
 */
package jo.offline.cells

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import org.json.JSONObject
import java.util.Date

class AutomationActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val prefs = getSharedPreferences("automation", MODE_PRIVATE)
        val (scroll, root) = Ui.screen(this)
        Ui.text(this, root, "التشغيل التلقائي والتجربة", 25f, Ui.INK, true)

        val options = Ui.card(this, root, null, "التشغيل التلقائي")
        // Local helper that binds one checkbox to one preference key; a key that was never written
        // starts unchecked.
        fun addOption(key: String, label: String) {
            val box = CheckBox(this).apply {
                text = label
                isChecked = prefs.getBoolean(key, false)
                setOnCheckedChangeListener { _, checked ->
                    prefs.edit().putBoolean(key, checked).apply()
                    // Runs on every change, on or off; schedule checks for pending jobs before
                    // adding any.
                    BackgroundSyncJob.schedule(applicationContext)
                }
            }
            options.addView(box)
        }
        addOption("read", "قراءة وحفظ الخلايا كل 30 ثانية أثناء ظهور الشاشة الرئيسية")
        addOption("download", "فحص وتنزيل قاعدة الأبراج يوميًا على شبكة غير محدودة")
        Ui.text(this, options, "التسجيل محلي ولا يستخدم GPS. الإرسال يخضع لإعداد المزامنة. Android يحدد وقت عمل التنزيل بالخلفية، ويلزم ربط الجهاز بالخادم. البيانات الحالية تبقى محفوظة أثناء الدمج.", 13f)
        Ui.text(this, options, prefs.getString("download_result", "لا توجد نتيجة تنزيل تلقائي بعد.") ?: "", 13f)
        Ui.button(this, options, "ربط الجهاز والمزامنة") { startActivity(Intent(this, SyncActivity::class.java)) }

        val trial = Ui.card(this, root, null, "اختبار حقيقي دون إنترنت")
        Ui.text(this, trial, "أوقف التعلّم أولًا. سيفتح زر التجربة لوحة الإنترنت: أوقف بيانات الهاتف وWi-Fi ثم عد للتطبيق. أبقِ شبكة الهاتف وإعداد الموقع مفعّلين؛ لا تستخدم وضع الطيران. يبدأ الاختبار عند انقطاع الاتصال، ولا يطلب GPS. تعطيل Wi-Fi يستبعد مساهمته من هذه التجربة.", 14f)
        Ui.button(this, trial, "بدء اختبار الأبراج دون إنترنت", Ui.Kind.PRIMARY) {
            // CLEAR_TOP removes activities above an existing MainActivity in the task, and finish
            // keeps this screen off the back stack.
            startActivity(Intent(this, MainActivity::class.java).putExtra("offline_trial", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
        // Expects JSON with "time" in epoch milliseconds, "outcome" and "cells". A missing
        // required key or malformed JSON falls into the failure branch and shows the read-error
        // text. A missing "range_m" is shown as null. When no report is stored at all, the
        // no-trial message is shown instead.
        val report = prefs.getString("trial_report", null)
            ?.let { runCatching {
                val j = JSONObject(it)
                "${Date(j.getLong("time"))}\n${j.getString("outcome")}\nالخلايا: ${j.getInt("cells")}\nالنطاق التقديري: ${j.opt("range_m")} م\nالمصادر: ${j.optJSONArray("sources")}\nلم يُستخدم GPS؛ هذا اختبار تشغيل وليس قياس دقة مستقلاً."
            }.fold({ it }, { "تعذر قراءة التقرير السابق." }) }
            ?: "لا توجد تجربة مكتملة بعد."
        Ui.text(this, Ui.card(this, root, null, "آخر تقرير محلي"), report, 14f, selectable = true)
        Ui.button(this, root, "عودة") { finish() }
        setContentView(scroll)
    }
}
