/*
 * Drives the activities through Robolectric and checks what each screen shows: the language toggle
 * and its layout direction, pairing, sending and pair links on the sync screen, installed-data
 * counts, readiness with SOS and region download, and the learning and intelligence screens before
 * and after data exists. Tests that need a server start a SyncStub in a use block, so its process
 * stops when the block ends. The direction helper measures the content view before it reads the
 * layout direction.
 */
package jo.offline.cells

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest : Host() {
    @Test
    fun languageToggleRebuildsTheScreenInEnglishLeftToRight() {
        finishSetup()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Tapping the English button switches the app language, and the activity is then read
        // again from the controller.
        tap(controller.get(), "English")
        assertTrue(AppLanguage.english(app))
        val english = controller.get()
        val shown = screen(english)
        assertTrue(shown, shown.contains("Read and match cells") && shown.contains("Home • Read cells"))
        // English content lays out left to right, and switching back to Arabic restores right to
        // left.
        assertEquals(View.LAYOUT_DIRECTION_LTR, direction(english))
        tap(english, "العربية")
        assertTrue(screen(controller.get()).contains("قراءة الخلايا ومطابقتها"))
        assertEquals(View.LAYOUT_DIRECTION_RTL, direction(controller.get()))
    }

    private fun direction(activity: android.app.Activity): Int {
        // Takes the view inside the ScrollView that is the activity's content root; the cast fails
        // if that root is anything else.
        val content = (activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0)
        // measure resolves RTL properties, so layoutDirection gives the inherited direction rather
        // than an unresolved default.
        content.measure(0, 0)
        return content.layoutDirection
    }

    @Test
    fun syncScreenPairsByCodeSendsAndChecksPairLinks() {
        finishSetup()
        SyncStub().use { stub ->
            val sync = launch(SyncActivity::class.java)
            until { screen(sync).contains("غير مرتبط.") }
            val fields = views(sync.window.decorView).filterIsInstance<EditText>()
            // The first field takes the server address and the second the pairing code.
            fields[0].setText(stub.url); fields[1].setText(stub.code)
            tap(sync, "ربط الجهاز")
            until { screen(sync).contains("مرتبط • الجهاز رقم 1 • الحساب: مشغّل محلي") }
            tap(sync, "إرسال الآن")
            // Sending gets a longer wait of 30,000 ms.
            until(30_000) { screen(sync).contains("آخر إرسال: 0 تقرير") }
            tap(sync, "تحديث قاعدة الخلايا من الخادم (OpenCelliD + MLS)")
            until { screen(sync).contains("حُدّثت قاعدة الخلايا من الخادم") }
            // The Combain status button leads to CombainActivity, which reports that the service
            // is not enabled for this phone.
            tap(sync, "حالة Combain والرصيد والصلاحية")
            val combain = launch(CombainActivity::class.java)
            until { screen(combain).contains("خدمة Combain غير مفعّلة لهذا الهاتف") }
        }
        // The device is still paired from the steps above, so a link for another server leaves
        // device 1 shown as paired and no dialog is left showing.
        val link = launch(SyncActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("celllocator://pair?server=https://other.example&code=ABCD-1234")))
        until { screen(link).contains("مرتبط • الجهاز رقم 1") }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing })
        SyncClient.unpair(app, notifyServer = false)
        // After unpairing, an HTTPS link asks for confirmation in a dialog that names the server.
        launch(SyncActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("celllocator://pair?server=https://ops.example&code=ABCD-1234")))
        assertTrue(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("https://ops.example"))
        // An http link is refused: the screen stays unpaired and states that an HTTPS server and a
        // valid code are needed.
        val refused = launch(SyncActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("celllocator://pair?server=http://ops.example&code=ABCD-1234")))
        until { screen(refused).contains("غير مرتبط") }
        assertTrue(screen(refused).contains("فشل الربط: رابط الربط غير صالح؛ يلزم خادم HTTPS ورمز صالح."))
    }

    @Test
    fun dataQualityCountsTheInstalledDataByCountryAndSource() {
        finishSetup()
        val quality = launch(DataQualityActivity::class.java)
        until { screen(quality).contains("المخزون المحلي") }
        val shown = screen(quality)
        // 16 unique cells, split by MCC into 10 under 416 and 6 under 424.
        assertTrue(shown, shown.contains("16 خلية فريدة") && shown.contains("MCC 416: 10 خلية") && shown.contains("MCC 424: 6 خلية"))
        // The source name line is followed directly by its count of 7 references.
        assertTrue(shown, shown.contains("(Jordan-416-current)\n7 مرجع"))
    }

    @Test
    fun readinessShowsLocalStateThenTheServersLookupAndSosStatus() {
        finishSetup()
        val readiness = launch(ReadinessActivity::class.java)
        // Before pairing, readiness says the record is kept locally and that no lookup status has
        // arrived.
        until { screen(readiness).contains("غير مرتبط؛ السجل محفوظ محليًا") }
        assertTrue(screen(readiness).contains("لم تصل حالة البحث بعد"))
        SyncStub().use { stub ->
            SyncClient.pair(app, stub.url, stub.code, "")
            // Queues an unmatched reading for cell 3160324, so the next sync brings back a lookup
            // result for it.
            SyncStore.get(app).addUnmatched(org.json.JSONArray().put(SyncClient.cellJson(CellKey("LTE", 416, 1, 60101, 3160324), -90, true, "none")))
            val home = launch(MainActivity::class.java)
            views(home.window.decorView).filterIsInstance<EditText>().single().setText("بحاجة إلى مساعدة")
            // The text typed on the home screen is sent with the SOS report.
            tap(home, "إرسال بلاغ SOS")
            until(30_000) { screen(home).contains("أُرسل بلاغ SOS إلى الخادم.") }
            tap(readiness, "مزامنة وفحص الحالة الآن")
            // After the sync, readiness lists the SOS as #1, active on the server, with the typed
            // text, and an empty SOS queue.
            until(30_000) { screen(readiness).contains("#1 • نشط لدى الخادم • بحاجة إلى مساعدة") }
            assertTrue(screen(readiness).contains("SOS في الطابور: 0") && !screen(readiness).contains("آخر تأكيد استلام من الخادم: غير متاح"))
            assertTrue(screen(readiness).contains("OpenCelliD: عُثر على مرجع"))
            tap(readiness, "تنزيل / تحديث عمّان والمحيط")
            // The region download first asks for confirmation in a dialog.
            until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            pass(5)
            // The wait ends once three processed records are shown.
            until { screen(readiness).contains("سجلات عولجت: 3") }
            // Leaving while a sync runs: its answer comes back to a closed screen.
            val leaving = Robolectric.buildActivity(ReadinessActivity::class.java).setup()
            tap(leaving.get(), "مزامنة وفحص الحالة الآن")
            // The activity is destroyed while the sync it started may still be running.
            leaving.pause().stop().destroy()
            var after = false
            SyncClient.flushAsync(app) { after = true }
            until(30_000) { after }
            // Idling the main looper runs any result posted back to the destroyed screen, and the
            // test only requires that nothing throws.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun intelligenceAndLearningScreensOnEmptyAndFilledStores() {
        finishSetup()
        val empty = launch(LearningActivity::class.java)
        // With empty stores, the learning screen shows no measurements and the intelligence screen
        // reports 0 rows examined.
        until { screen(empty).contains("لا توجد قياسات بعد") }
        val intelligence = launch(IntelligenceActivity::class.java)
        until { screen(intelligence).contains("0 صف مفحوص") }
        assertTrue(screen(intelligence).contains("اقرأ الخلايا أولًا لعرض تفسير آخر نتيجة."))

        val nanos = android.os.SystemClock.elapsedRealtimeNanos()
        // Saves one fix with one cell heard at -80 dBm, both stamped with the same
        // elapsed-realtime nanos.
        LearningStore(app).use { it.save(TrainingFix(31.956, 35.911, 8.0, nanos, false), listOf(TrainingCell(CellKey("LTE", 416, 1, 60101, 3160321), -80, nanos)), nanos, System.currentTimeMillis() / 1000) }
        val filled = launch(LearningActivity::class.java)
        until { screen(filled).contains("الإجمالي: 1 خلية • 1 نقطة قياس") }
        modem(lte(416, 1, 60101, 3160321, -85))
        tap(launch(MainActivity::class.java), "قراءة الخلايا ومطابقتها")
        // Reading cells on the home screen sets the session explanation, which the intelligence
        // screen then shows.
        until { RadioIntelligence.sessionExplanation != null }
        val explained = launch(IntelligenceActivity::class.java)
        until { screen(explained).contains("خلية واحدة: الموقع تقريبي") }
    }
}
