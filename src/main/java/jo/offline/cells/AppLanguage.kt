/*
 * Stores the app's Arabic or English choice in a private SharedPreferences file and applies it to
 * the UI through paired-string picks, table lookups and layout direction. Each tracked activity is
 * kept in a weak map with the language it was built in. One lifecycle callback, registered on the
 * first track call, compares that value with the stored one on every resume and recreates the
 * activity when they differ. switch writes the flipped choice synchronously and then recreates the
 * calling activity. When nothing is stored, Arabic is the default.
 */
package jo.offline.cells

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import java.util.WeakHashMap

object AppLanguage {
    /**
     * Makes sure the lifecycle callback is registered on the application only once, however many
     * activities call track.
     */
    private var installed = false
    /**
     * Weak keys let destroyed activities be collected even if onActivityDestroyed never removes
     * them. Each value is true when the activity was built in English.
     */
    internal val languages = WeakHashMap<Activity, Boolean>()

    /**
     * Only activities passed here get rechecked on resume. For an untracked activity the map
     * lookup returns null, so it is never recreated.
     */
    fun track(activity: Activity) {
        // This runs before the installed check, so every call refreshes the baseline for this
        // activity, not just the first one.
        languages[activity] = english(activity)
        if (installed) return
        installed = true
        // Registering on the Application rather than the activity lets the callback outlive the
        // first tracked activity and see all later ones.
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                val old = languages[activity]
                val current = english(activity)
                // Example: an activity is tracked as false (Arabic) and English is chosen on
                // another screen. On resume, old=false and current=true, so the entry becomes true
                // and the activity recreates. Storing the new value first means a second resume
                // before teardown won't trigger another recreate.
                if (old != null && old != current) { languages[activity] = current; activity.recreate() }
            }
            // Drops the entry right away instead of waiting for the weak reference to be cleared.
            override fun onActivityDestroyed(activity: Activity) { languages.remove(activity) }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /**
     * Only the exact value "en" means English. A missing key falls back to "ar", and any other
     * stored string also counts as Arabic.
     */
    fun english(context: Context): Boolean =
        context.getSharedPreferences("athar-language", Context.MODE_PRIVATE).getString("language", "ar") == "en"

    fun set(context: Context, english: Boolean) {
        // commit writes synchronously, so an english() call or recreate that follows sees the new
        // value at once.
        context.getSharedPreferences("athar-language", Context.MODE_PRIVATE).edit()
            .putString("language", if (english) "en" else "ar").commit()
    }

    /**
     * Reads the preference on every call, so callers always get the currently stored language.
     */
    fun pick(context: Context, ar: String, en: String): String = if (english(context)) en else ar

    /**
     * Arabic gives right-to-left layout and English gives left-to-right, matching how each script
     * is read.
     */
    fun direction(context: Context): Int = if (english(context)) View.LAYOUT_DIRECTION_LTR else View.LAYOUT_DIRECTION_RTL

    /**
     * In Arabic mode the input is returned unchanged. In English mode it is translated only if the
     * whole string exactly matches a key, and anything else stays Arabic.
     */
    fun text(context: Context, s: CharSequence): CharSequence {
        if (!english(context)) return s
        return translations[s.toString()] ?: s
    }

    /**
     * Only this activity recreates right away. Other tracked activities still hold the old value
     * and recreate on their next resume through the callback.
     */
    fun switch(activity: Activity) { set(activity, !english(activity)); activity.recreate() }

    /**
     * Keys are full Arabic UI strings and must match character for character, punctuation and
     * spacing included, or text() returns the Arabic original.
     */
    private val translations = mapOf(
        "اختبار نحو دقيقة عبر شريحة البيانات الافتراضية، حتى 2 MiB من محتوى التنزيل إضافة إلى كلفة البروتوكول. لا يغيّر Wi-Fi أو اختيار الشريحة ولا يطلب GPS. يتوقف عند مغادرة الشاشة." to
                "Approximately one minute on the default data SIM, up to 2 MiB payload plus protocol overhead. Does not change Wi-Fi or SIM selection and does not request GPS. Stops when leaving this screen.",
        "المسافة تقديرية من التوقيت، لا تحدد زاوية أو نقطة الهاتف. مصدر الخلية قد يكون منطقة استقبال وليس موقع برج فعليًا." to
                "Timing range is approximate, not an angle or unique handset location. A cell reference may be a reception area rather than a physical antenna site.",
        "أثر | العمل الميداني" to "Athar | Field operations",
        "أثر | الموقع الميداني" to "Athar | Field location",
        "رسم الهاتف والخلايا" to "Phone and cells schematic",
        "رسم توضيحي للقراءات الحالية" to "Illustration of current readings",
        "التفاصيل التقنية" to "Technical details",
        "عودة" to "Back",
        "غير متاح" to "Unavailable",
        "إعداد أثر" to "Set up Athar",
        "الجاهزية الفعلية" to "Readiness checks",
        "جولة الاستخدام" to "Guided tour",
        "منح إذن الموقع الدقيق" to "Grant precise location permission",
        "منح إذن الهاتف" to "Grant phone permission",
        "فتح إعدادات الموقع" to "Open Location settings",
        "إعدادات أذونات التطبيق" to "App permission settings",
        "إعادة فحص الجاهزية" to "Recheck readiness",
        "الخطوة السابقة" to "Previous step",
        "إغلاق الآن والمتابعة لاحقًا" to "Close and continue later",
        "نجهّز المتطلبات الأساسية ثم نشرح الاستخدام خطوة بخطوة. لا يلزم SIM أو إنترنت أو حساب لإتمام الإعداد." to
                "Prepare the requirements, then follow the guided tour. Setup does not require a SIM, Internet connection or account.",
        "قاعدة البيانات المحلية" to "Local reference database",
        "إذن الموقع الدقيق لقراءة الخلايا" to "Precise location permission for cellular observations",
        "إذن الهاتف لمعرفة الشرائح وحالتها" to "Phone permission for SIM status",
        "إعداد الموقع مفعّل" to "Android Location setting enabled",
        "فهمت، افتح أثر" to "Understood — open Athar",
        "التالي في الجولة" to "Next tour step",
        "جارٍ فحص بيانات الأردن والإمارات المحلية…" to "Checking local Jordan and UAE data…",
        "جارٍ تجهيز البيانات المحلية…" to "Preparing local data…",
        "تعذر تجهيز البيانات. تحقق من مساحة التخزين ثم أعد الفحص. لم نسمح بتجاوز هذه الخطوة." to
                "Could not prepare data. Check storage and retry. This requirement cannot be skipped.",
        "تفاصيل الاحتساب" to "Calculation details",
        "أدلة النتيجة" to "Calculation evidence",
        "عرض خريطة الجهاز" to "Open device map",
        "عودة لقراءة جديدة" to "Back to take a new reading",
        "لا توجد قراءة في هذه الجلسة. ارجع واضغط قراءة الخلايا أولًا." to
                "No reading in this session. Return and read cells first.",
        "لا توجد أوزان أو نتيجة مسجلة." to "No recorded weights or result.",
        "تعلّم بصمات الإشارات دون GPS" to "Radio fingerprint learning — no GPS",
        "بصمات الإشارات دون GPS" to "Radio fingerprints — no GPS",
        "تقدير الموقع من بيانات الأبراج دون GPS" to "Estimate from cell references — no GPS",
        "خريطة تقدير الأبراج" to "Cell-reference estimate map",
        "اختبار LTE TA عبر بيانات الجوال" to "LTE TA test over cellular data",
        "تسجيل نقطة مرجعية موثقة" to "Register documented reference point",
        "بدء جلسة تدريب جديدة" to "Start training session",
        "بدء اختبار مستقل — تجميد النموذج" to "Start held-out test — freeze model",
        "قراءة الإشارات وحفظ عينة" to "Read signals and save sample",
        "تقدير النقطة من قراءة جديدة" to "Predict point from fresh reading",
        "لا توجد نقاط موثقة" to "No documented points",
        "قراءة الخلايا ومطابقتها" to "Read and match cells",
        "الإعداد وجولة الاستخدام" to "Setup and guided tour",
        "☰ القائمة الرئيسية" to "☰ Main menu",
        "إغلاق القائمة" to "Close menu",
        "الرئيسية • قراءة الأبراج" to "Home • Read cells",
        "الموقع والعمليات" to "Location and operations",
        "الذكاء والتعلّم" to "Intelligence and learning",
        "البيانات والمزامنة" to "Data and synchronization",
        "المزامنة ومركز العمليات" to "Sync and operations centre",
        "تحديث التطبيق من الموقع" to "Download app update",
        "المصادر والتغطية" to "Sources and coverage",
        "جاهزية البيانات" to "Data readiness",
        "الأردن" to "Jordan",
        "الإمارات" to "UAE",
        "توسيط" to "Centre",
        "اختبار الدقة" to "Accuracy evaluation",
        "تفاصيل الخلايا والتعلّم والإعدادات" to "Cells, learning and settings",
        "موقع تقديري بالأبراج • الخريطة محلية • دون استخدام GPS" to "Estimated cell-based location • Local map • No GPS",
        "بدء اختبار LTE TA" to "Start LTE TA test",
        "إيقاف الاختبار" to "Stop test",
        "جاهز للاختبار" to "Ready to test",
        "نتيجة الاختبار ومراجع الخلايا" to "Test result and cell references",
        "مزامنة اختبارات TA مع المنصة" to "Sync TA tests to platform",
        "نقطة مرجعية موثقة ← جلسات تدريب ← اختبار مستقل. لا نجمع GPS. النموذج يتعلم النقطة من الإشارات، ولا يقيس اتجاه استقبالها. توثيق النقطة إقرار بشري بمصدرها، وليس تحققًا آليًا." to
                "Documented reference points → training sessions → held-out testing. No GPS collection. The model learns signal fingerprints, not arrival direction. Reference verification is a human attestation.",
        "لا توجد خلايا متصلة بهوية كاملة؛ لن نرسم خلايا افتراضية." to "No registered cells with full identity; no placeholder cells are drawn.",
    )
}
