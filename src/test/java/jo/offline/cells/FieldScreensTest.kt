/*
 * Drives the field screens through Robolectric. The screens are the indoor survey, the cell
 * diagram, the LTE timing-advance test, track recording and the detailed offline map. The survey
 * test documents reference points through a dialog and trains on modem readings in two sessions.
 * It then freezes the model for a held-out test, asks for a GPS-free estimate, opens the map and
 * syncs through a stub. Readings change only through Host.modem and Host.pass. pass advances the
 * device clock so timed work falls due. Map packages are written as small mapsforge-layout files
 * into the app's navigation folder.
 */
package jo.offline.cells

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import java.io.DataOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class FieldScreensTest : Host() {
    /**
     * The dialog's EditTexts are filled in order: name, floor, x, y (always "4"), 0.5, a plan note
     * and a surveyor. The last CheckBox is the attestation, and without it the dialog stays open
     * and nothing is saved.
     */
    private fun documentPoint(survey: SurveyActivity, name: String, x: String, attest: Boolean) {
        tap(survey, "تسجيل نقطة مرجعية موثقة")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val fields = views(dialog.window!!.decorView).filterIsInstance<EditText>()
        listOf(name, "floor_2", x, "4", "0.5", "مخطط الطابق الثاني، نقطة 7", "مهندس المساحة").forEachIndexed { i, v -> fields[i].setText(v) }
        views(dialog.window!!.decorView).filterIsInstance<CheckBox>().last().isChecked = attest
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun capture(survey: SurveyActivity, point: Int, strong: Boolean, label: String, done: String) {
        // Chooses the documented point in the spinner before the capture.
        survey.findSpinner().setSelection(point)
        // Moves the device clock 31 s forward before the new modem state is set.
        pass(31)
        // With strong set, serving cell 3160321 reads -70 dBm and neighbour 3160322 reads -100.
        // Without it the two values swap, so the two points get different fingerprints.
        modem(lte(416, 1, 60101, 3160321, if (strong) -70 else -100), lte(416, 1, 60101, 3160322, if (strong) -100 else -70, registered = false))
        // The first CheckBox is ticked before each capture; the test expects this to allow the
        // capture.
        views(survey.window.decorView).filterIsInstance<CheckBox>().first().isChecked = true
        tap(survey, label)
        // Passing the survey activity makes a timeout print its screen text.
        until(shown = survey) { screen(survey).contains(done) }
    }

    private fun SurveyActivity.findSpinner() = views(window.decorView).filterIsInstance<Spinner>().first()

    @Test
    fun surveyTrainsOnDocumentedPointsThenPredictsInAHeldOutTest() {
        finishSetup()
        val survey = launch(SurveyActivity::class.java)
        documentPoint(survey, "مدخل", "1", attest = false)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(0, SurveyStore(app).use { it.points().size })
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        documentPoint(survey, "مدخل", "1", attest = true)
        documentPoint(survey, "غرفة", "20", attest = true)
        assertEquals(2, SurveyStore(app).use { it.points().size })

        // Two training sessions, points 0,0,1,1 and then 0,1. That gives 6 samples over 2 points,
        // which the summary line below must report with 0 test samples.
        for (points in listOf(listOf(0, 0, 1, 1), listOf(0, 1))) {
            survey.findSpinner().setSelection(0)
            tap(survey, "بدء جلسة تدريب جديدة")
            for (point in points) capture(survey, point, point == 0, "قراءة الإشارات وحفظ عينة", "حُفظت عينة تدريب")
        }
        assertTrue(screen(survey).contains("2 نقاط • 6 تدريب • 0 اختبار"))
        survey.findSpinner().setSelection(0)
        // After the model is frozen, a single strong capture at point 0 must be predicted as the
        // entrance point at x=1, y=4 on floor_2. The counts must read one attempt, one result and
        // no abstention.
        tap(survey, "بدء اختبار مستقل — تجميد النموذج")
        capture(survey, 0, true, "قراءة الإشارات وحفظ عينة", "نقطة مرجحة غير معايرة")
        assertTrue(screen(survey).contains("مدخل • x=1.0, y=4.0 م في floor_2"))
        assertTrue(screen(survey).contains("1 محاولات / 1 نتائج / 0 امتناع"))

        // Another 31 s pass before the GPS-free estimate from cell data, which must start 31.95.
        pass(31)
        tap(survey, "تقدير الموقع من بيانات الأبراج دون GPS")
        until { screen(survey).contains("تقدير مرجعي دون GPS: 31.95") }
        tap(survey, "خريطة تقدير الأبراج")
        assertEquals(MapActivity::class.java.name, nextStarted(survey)!!.component!!.className)

        // Syncing needs a pairing first, and the stub serves as the platform.
        SyncStub().use { stub ->
            SyncClient.pair(app, stub.url, stub.code, "")
            tap(survey, "مزامنة النقاط والبصمات مع المنصة")
            until { screen(survey).contains("تمت المزامنة") }
        }
    }

    @Test
    fun cellDiagramDrawsTheRegisteredCellsOfAReading() {
        grantRadio()
        // Only the registered cell, with TA 7, must appear in the diagram. The unregistered
        // neighbour 3160322 must not.
        modem(lte(416, 1, 60101, 3160321, -85, ta = 7), lte(416, 1, 60101, 3160322, -97, registered = false))
        val survey = launch(SurveyActivity::class.java)
        tap(survey, "رسم الهاتف والخلايا")
        until { screen(survey).contains("اكتملت قراءة الرسم") }
        val diagram = launch(CellDiagramActivity::class.java, nextStarted(survey)!!)
        val shown = screen(diagram)
        assertTrue(shown, shown.contains("1 • LTE/416/1/60101/3160321") && shown.contains("RSRP: -85 dBm • TA: 7"))
        assertTrue(!shown.contains("3160322"))
        // An intent with null and 0 gives the empty diagram and its no-cells message.
        val empty = launch(CellDiagramActivity::class.java, CellDiagramActivity.intent(app, null, 0))
        assertTrue(screen(empty).contains("لا توجد خلايا متصلة بهوية كاملة"))
    }

    /**
     * Gives a fake network id 7 cellular transport capabilities, then calls onAvailable on the one
     * callback the activity registered. single() fails if there are none or more than one.
     */
    private fun cellularNetwork(): ConnectivityManager.NetworkCallback {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(7)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        connectivity.setNetworkCapabilities(network, capabilities)
        return connectivity.networkCallbacks.single().also { it.onAvailable(network) }
    }

    @Test
    fun lteTaRunSavesAndShowsItsReportAndACancelledRunIsKept() {
        finishSetup()
        modem(lte(416, 1, 60101, 3160321, -85, ta = 10))
        val controller = Robolectric.buildActivity(LteTaActivity::class.java).setup()
        val screenTa = controller.get()
        tap(screenTa, "بدء اختبار LTE TA")
        // The simulated network can only be delivered after the activity has registered its
        // callback.
        until { shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isNotEmpty() }
        cellularNetwork()
        // Two readings separated by device-clock passes: TA 10 at -85 dBm, then TA 11 at -86 dBm.
        modem(lte(416, 1, 60101, 3160321, -85, ta = 10))
        pass(33)
        modem(lte(416, 1, 60101, 3160321, -86, ta = 11))
        pass(32)
        until { screen(screenTa).contains("القراءة 2") }
        val shown = screen(screenTa)
        // An LTE TA step is about 78 m, so TA=10 shows as ≈781 m. The cell's reference must come
        // from the bundled Jordan-416-current source.
        assertTrue(shown, shown.contains("لم ينجح النقل") && shown.contains("TA=10 • المسافة=≈ 781 م") && shown.contains("(Jordan-416-current) • مرجع خلية"))
        assertEquals("NO_TRANSFER", LteTaReports.all(app).single().getString("status"))
        tap(screenTa, "رسم الهاتف والخلايا")
        assertEquals(CellDiagramActivity::class.java.name, nextStarted(screenTa)!!.component!!.className)

        // The second run is stopped by the user. Both runs must stay saved, and sorting makes the
        // check independent of report order.
        pass(31)
        tap(screenTa, "بدء اختبار LTE TA")
        until { shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isNotEmpty() }
        tap(screenTa, "إيقاف الاختبار")
        until { screen(screenTa).contains("متوقف بطلب المستخدم") }
        assertEquals(listOf("CANCELLED", "NO_TRANSFER"), LteTaReports.all(app).map { it.getString("status") }.sorted())
    }

    @Test
    fun trackRecordingStoresAPointEachScanAndStops() {
        finishSetup()
        // Grants notification permission and makes Wi-Fi startScan report failure before recording
        // starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(android.net.wifi.WifiManager::class.java)).setStartScanSucceeds(false)
        val track = launch(TrackActivity::class.java)
        tap(track, "بدء تسجيل المسار دون GPS")
        // Robolectric only records the service start, so the test builds TrackService from that
        // intent and delivers startCommand itself.
        val start = shadowOf(app).nextStartedService
        assertEquals(TrackService::class.java.name, start.component!!.className)
        modem(lte(416, 1, 60101, 3160321, -85))
        val service = Robolectric.buildService(TrackService::class.java, start).create().startCommand(0, 1)
        until { TrackStore(app).use { it.total() } == 1L }
        // Switches to a cell with no bundled reference and lets 35 s pass, so the next record is
        // made. The screen must later show it as a gap with no valid estimate.
        modem(lte(416, 1, 4242, 777, -90))
        pass(35)
        until { TrackStore(app).use { it.total() } == 2L }
        tap(track, "إيقاف التسجيل")
        // Destroying the service must clear TrackService.running.
        service.destroy()
        assertTrue(!TrackService.running)
        pass(5)
        val shown = screen(track)
        assertTrue(shown, shown.contains("التسجيل متوقف؛ المسار محفوظ • السجلات: 2") && shown.contains("فجوة؛ لا تقدير صالح") && shown.contains("31.95"))
    }

    /** A map package with one empty tile, written to the mapsforge binary layout. */
    private fun writeMapPackage(file: File) {
        // Writes a single length byte and then the UTF-8 bytes, so only short strings fit.
        fun DataOutputStream.text(s: String) { val b = s.toByteArray(); writeByte(b.size); write(b) }
        val header = java.io.ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).apply {
                writeInt(5); writeLong(0); writeLong(1_700_000_000_000)
                writeInt(31_950_000); writeInt(35_920_000); writeInt(31_951_000); writeInt(35_921_000)
                writeShort(256); text("Mercator"); writeByte(0); writeShort(0); writeShort(0)
                writeByte(1); writeByte(14); writeByte(12); writeByte(21); writeLong(0); writeLong(5)
            }
        }.toByteArray()
        // The file starts with the 20-byte magic text and a 4-byte header length; the five-byte
        // tail comes right after the header.
        val start = 20 + 4 + header.size
        val total = start + 5L
        // Patches two longs written as 0: bytes 4–11 get the total file size, and the long 16
        // bytes from the header's end gets the tail offset. The header has to be built first so
        // its size is known.
        val fixed = java.nio.ByteBuffer.wrap(header).apply { putLong(4, total); putLong(header.size - 16, start.toLong()) }.array()
        DataOutputStream(file.outputStream()).use { out ->
            out.write("mapsforge binary OSM".toByteArray()); out.writeInt(fixed.size); out.write(fixed)
            out.write(byteArrayOf(0, 0, 0, 0, 5))
        }
    }

    @Test
    fun detailedMapOpensAnInstalledPackageAndSaysWhenNoneIs() {
        // No package is installed yet, so the screen must name the missing file.
        val missing = launch(DetailedMapActivity::class.java)
        assertTrue(screen(missing).contains("حزمة jordan.map غير مثبتة على هذا الجهاز."))
        val navigation = File(app.getExternalFilesDir(null), "navigation").apply { mkdirs() }
        writeMapPackage(File(navigation, "jordan.map"))
        val opened = launch(DetailedMapActivity::class.java)
        // The written file is only a few bytes, so its size shows as 0 MB.
        assertTrue(screen(opened), screen(opened).contains("jordan.map • 0 MB • محلية بالكامل"))
        // Switching region looks for a different package, which is not installed.
        tap(opened, "الإمارات")
        assertTrue(screen(opened).contains("حزمة gcc-states.map غير مثبتة"))
    }
}
