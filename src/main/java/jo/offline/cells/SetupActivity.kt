/*
 * Runs the first-run setup screen: it builds a checklist of readiness conditions, prepares the
 * bundled local database on a single background thread, and gates a paged usage tour on that
 * readiness. prepareData sets the shared busy and databaseReady flags and posts its result back to
 * the UI thread. Every path that changes state ends in refresh, which redraws the checklist, the
 * progress text and the current tour slide from those flags and SetupGate. The tour page is kept
 * in preferences and in the saved instance state. Finishing the last page records the bundle and
 * tour versions before opening the sync or main screen.
 */
package jo.offline.cells

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors

/**
 * Setup screen: shows the readiness checklist, prepares the local data, offers shortcuts
 * to the needed permissions and settings, and walks through the usage tour.
 */
class SetupActivity : Activity() {

    private lateinit var root: LinearLayout
    private lateinit var checklist: TextView
    private lateinit var progress: TextView
    private lateinit var tourBox: LinearLayout
    private lateinit var next: Button

    /**
     * One thread, so data preparation jobs run one at a time; it is shut down in onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set only on the UI thread, and only when a preparation run ends with a positive record
     * count; passed to SetupGate.readiness as the database condition.
     */
    private var databaseReady = false
    /**
     * True while a preparation job is queued or running, so prepareData and the recheck button do
     * not start a second one.
     */
    private var busy = false
    /**
     * Text shown in the progress line; replaced by status updates and by the final result of
     * prepareData.
     */
    private var message = "جارٍ فحص بيانات الأردن والإمارات المحلية…"

    /**
     * Index into SetupTour.pages of the slide being shown.
     */
    private var page = 0

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val resumeTour = SetupGate.prefs(this).getInt("page", 0)
        // A stored page is clamped to the tour's range, so with five pages a stored 9 becomes 4.
        // Saved instance state then overrides it, and the review extra resets to the first page
        // only on a fresh start.
        page = resumeTour.coerceIn(0, SetupTour.pages.lastIndex)
        if (state != null) page = state.getInt("tourPage", page)
        else if (intent.getBooleanExtra("review", false)) page = 0

        val (scroll, content) = Ui.screen(this)
        root = content

        Ui.text(this, root, "إعداد أثر", 26f, Ui.INK, bold = true)
        Ui.text(this, root,
            "نجهّز المتطلبات الأساسية ثم نشرح الاستخدام خطوة بخطوة. لا يلزم SIM أو إنترنت أو حساب لإتمام الإعداد.",
            15f)

        checklist = Ui.text(this, Ui.card(this, root, title = "الجاهزية الفعلية"), "", 15f)
        progress = Ui.text(this, root, message, 13f)

        Ui.button(this, root, "منح إذن الموقع الدقيق") {
            // Request codes are not checked on return; any result just triggers refresh.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 41)
        }
        Ui.button(this, root, "منح إذن الهاتف") {
            requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), 42)
        }
        Ui.button(this, root, "فتح إعدادات الموقع") { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
        Ui.button(this, root, "إعدادات أذونات التطبيق") {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
        Ui.button(this, root, "إعادة فحص الجاهزية") {
            // Data is re-prepared only when no job is running and the last run did not succeed.
            if (!busy && !databaseReady) prepareData()
            refresh()
        }

        tourBox = Ui.card(this, root, title = "جولة الاستخدام")
        next = Ui.button(this, root, "", Ui.Kind.PRIMARY) {
            // Readiness is checked again at click time; if anything is missing, the screen is only
            // redrawn.
            if (!SetupGate.readiness(this, databaseReady).ready) {
                refresh()
            } else if (page < SetupTour.pages.lastIndex) {
                page++
                SetupGate.prefs(this).edit().putInt("page", page).apply()
                refresh()
            } else {
                // commit writes synchronously, so the versions and the reset page are stored
                // before the next screen starts and this one finishes.
                SetupGate.prefs(this).edit().putInt("bundle", BundledJordan.BUNDLE_VERSION).putInt("tour", SetupTour.VERSION).putInt("page", 0).commit()
                // When next is sync, the pair_uri extra, if present, is forwarded as the intent
                // data of the sync screen.
                val target = if (intent.getStringExtra("next") == "sync") {
                    Intent(this, SyncActivity::class.java).also { forwarded ->
                        intent.getStringExtra("pair_uri")?.let { forwarded.data = Uri.parse(it) }
                    }
                } else {
                    Intent(this, MainActivity::class.java)
                }
                startActivity(target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            }
        }
        Ui.button(this, root, "الخطوة السابقة") {
            if (page > 0) {
                page--
                SetupGate.prefs(this).edit().putInt("page", page).apply()
                refresh()
            }
        }
        Ui.button(this, root, "إغلاق الآن والمتابعة لاحقًا") { finish() }

        setContentView(scroll)
        refresh()
        // Started after the first refresh, so the checklist is drawn before preparation begins.
        prepareData()
    }

    private fun prepareData() {
        if (busy) return
        busy = true
        // Clearing readiness first keeps Next disabled until this run ends.
        databaseReady = false
        message = "جارٍ تجهيز البيانات المحلية…"
        refresh()
        worker.execute {
            // Set on the worker thread, applied to databaseReady on the UI thread
            var ok = false
            val result = try {
                // use closes the database whether installation succeeds or throws.
                CellDatabase(applicationContext).use { database ->
                    val count = BundledJordan.ensureInstalled(applicationContext, database) { status ->
                        runOnUiThread {
                            // Status callbacks can arrive after the activity is gone, so views are
                            // touched only while it is alive.
                            if (!isDestroyed) {
                                message = if (AppLanguage.english(this)) "Preparing local reference data…" else status
                                refresh()
                            }
                        }
                    }
                    // A zero count throws here and lands in the catch, leaving ok false and
                    // showing the failure text.
                    require(count > 0)
                    ok = true
                    AppLanguage.pick(this,
                        "البيانات جاهزة: $count سجل محلي. وجود السجلات لا يضمن مطابقة كل خلية.",
                        "Data ready: $count local records. Records do not guarantee a match for every cell.")
                }
            } catch (e: Exception) {
                "تعذر تجهيز البيانات. تحقق من مساحة التخزين ثم أعد الفحص. لم نسمح بتجاوز هذه الخطوة."
            }
            runOnUiThread {
                // If the activity was destroyed, busy and databaseReady are left as they are.
                if (isDestroyed) return@runOnUiThread
                databaseReady = ok
                busy = false
                message = result
                refresh()
            }
        }
    }

    private fun refresh() {
        // Returns early until onCreate has built the views.
        if (!::checklist.isInitialized) return
        val state = SetupGate.readiness(this, databaseReady)
        checklist.text = listOf(
            checkLine(state.database, AppLanguage.text(this, "قاعدة البيانات المحلية").toString()),
            checkLine(state.preciseLocation, AppLanguage.text(this, "إذن الموقع الدقيق لقراءة الخلايا").toString()),
            checkLine(state.phonePermission, AppLanguage.text(this, "إذن الهاتف لمعرفة الشرائح وحالتها").toString()),
            checkLine(state.locationEnabled, AppLanguage.text(this, "إعداد الموقع مفعّل").toString())
        ).joinToString("\n")
        progress.text = AppLanguage.text(this, message)

        tourBox.removeAllViews()
        val slide = if (AppLanguage.english(this)) SetupTour.englishPages[page] else SetupTour.pages[page]
        // The counter is one-based, so the first slide reads as 1 of the total.
        Ui.text(this, tourBox, "${page + 1} / ${SetupTour.pages.size} — ${slide.first}", 19f, Ui.PRIMARY, bold = true)
        Ui.text(this, tourBox, slide.second, 16f)
        // Next stays disabled until every readiness condition holds.
        next.isEnabled = state.ready
        next.text = AppLanguage.text(this, if (page == SetupTour.pages.lastIndex) "فهمت، افتح أثر" else "التالي في الجولة")
    }

    private fun checkLine(ok: Boolean, label: String) = "${if (ok) "✓" else "○"} $label"

    /**
     * Saves the page so that a recreated activity, for example after rotation, keeps its slide.
     */
    override fun onSaveInstanceState(out: Bundle) {
        out.putInt("tourPage", page)
        super.onSaveInstanceState(out)
    }

    /**
     * Permissions or the location setting may have changed in system settings while the screen was
     * away.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        refresh()
    }

    override fun onDestroy() {
        // shutdown lets a running job finish but accepts no new ones; that job's UI callbacks
        // check isDestroyed.
        worker.shutdown()
        super.onDestroy()
    }
}
