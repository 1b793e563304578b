/*
 * Tests the home flow. On first launch MainActivity finishes and hands off to setup; once the
 * tour's pages are stepped through, the home screen opens. With bundled data installed, a modem
 * reading is matched and filled into the calculation details, the SOS queue and the map intent. An
 * unknown cell gives no estimate and goes to the unmatched queue. The tests also cover timed
 * auto-reading, the offline trial that waits for the network to drop and then reports to the
 * automation screen, and the main menu entries. Each test calls finishSetup first where it needs
 * setup done.
 */
package jo.offline.cells

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : Host() {
    @Test
    fun firstLaunchGoesThroughSetupAndTourToTheHomeScreen() {
        val home = launch(MainActivity::class.java)
        // Before setup, MainActivity finishes at once and its only started activity is
        // SetupActivity.
        assertTrue(home.isFinishing)
        val setupIntent = nextStarted(home)!!
        assertEquals(SetupActivity::class.java.name, setupIntent.component!!.className)

        grantRadio()
        val setup = launch(SetupActivity::class.java, setupIntent)
        val next = button(setup, "التالي في الجولة")
        // The Next button starts disabled and is enabled later, so the test polls for it.
        until { next.isEnabled }
        assertTrue(screen(setup).contains("✓ قاعدة البيانات المحلية"))
        // pages.size - 1 clicks reach the last page, shown here as 6 / 6. One more click leaves
        // the tour for MainActivity.
        repeat(SetupTour.pages.size - 1) { next.performClick() }
        assertTrue(screen(setup).contains("6 / 6"))
        next.performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(setup)!!.component!!.className)
        assertTrue(SetupGate.canEnter(app))
        assertTrue(screen(launch(MainActivity::class.java)).contains("قراءة الخلايا ومطابقتها"))
    }

    private fun readCells(home: MainActivity) {
        tap(home, "قراءة الخلايا ومطابقتها")
        // A read is done once the loading text has left the screen.
        until { !screen(home).contains("جارٍ قراءة الخلايا…") }
    }

    /**
     * Counts rows in SyncStore's reading_history table; each completed read is expected to add
     * one.
     */
    private fun historyCount() = SyncStore.get(app).readableDatabase.rawQuery("SELECT COUNT(*) FROM reading_history", null).use { it.moveToFirst(); it.getLong(0) }

    @Test
    fun readingMatchesBundledCellsAndFillsCalculationAndMap() {
        finishSetup()
        // The registered cell is in the bundled references. The unregistered neighbour must still
        // be sent with the SOS, which carries two cells.
        modem(lte(416, 1, 60101, 3160321, -85), lte(416, 1, 60101, 3160322, -97, registered = false))
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        readCells(controller.get())
        // The language toggle recreates the screen; the reading stays on it.
        tap(controller.get(), "English")
        val shown = screen(controller.get())
        assertTrue(shown, shown.contains("31.95") && shown.contains("LTE/416/1/60101/3160321"))
        // Unpaired, the SOS stays queued with the session's last estimate and cells.
        tap(controller.get(), "Send SOS")
        assertTrue(screen(controller.get()).contains("SOS kept in the queue; this device is not paired."))
        // single() demands exactly one queued item of kind "sos".
        val sos = org.json.JSONObject(SyncStore.get(app).pending().single { it.kind == "sos" }.payload)
        assertEquals(31.95, sos.getDouble("lat"), 0.01)
        assertEquals(2, sos.getJSONArray("cells").length())
        // CalculationDetails.current still holds the Arabic text after the switch to English,
        // while the calculation screen shows the English wording.
        assertTrue(CalculationDetails.current!!.second.contains("مستخدم في المتوسط"))
        assertEquals(1, historyCount())
        assertEquals(0, SyncStore.get(app).unmatched().length())

        val calculation = launch(CalculationActivity::class.java)
        assertTrue(screen(calculation).contains("Used in centroid"))
        tap(calculation, "عرض خريطة الجهاز")
        val map = nextStarted(calculation)!!
        assertEquals(MapActivity::class.java.name, map.component!!.className)
        // The map intent carries the reference text under the "referenceDetails" extra.
        assertTrue(map.getStringExtra("referenceDetails")!!.contains("مركز خلية تقديري"))
    }

    @Test
    fun readingWithoutReferencesGivesNoEstimateAndQueuesTheUnmatchedCell() {
        finishSetup()
        // This TAC and cell id have no reference, so there is no estimate and no map snapshot, and
        // cell 777 is queued as unmatched.
        modem(lte(416, 1, 4242, 777, -90))
        val home = launch(MainActivity::class.java)
        readCells(home)
        assertTrue(screen(home).contains("لا يتوفر تقدير موقع"))
        assertNull(CalculationDetails.mapSnapshot)
        assertEquals(777L, SyncStore.get(app).unmatched().getJSONObject(0).getLong("cell"))
        assertEquals(1, historyCount())
    }

    @Test
    fun autoReadTakesReadingsWhileTheHomeScreenIsShown() {
        finishSetup()
        // The "read" flag is set before launch so the home screen starts reading on its own. A 31
        // s pass later brings the second reading.
        app.getSharedPreferences("automation", 0).edit().putBoolean("read", true).commit()
        modem(lte(416, 1, 60101, 3160321, -85))
        launch(MainActivity::class.java)
        until { historyCount() == 1L }
        modem(lte(416, 1, 60101, 3160321, -86))
        pass(31)
        until { historyCount() == 2L }
    }

    @Test
    fun offlineTrialWaitsForNoNetworkThenReportsToAutomation() {
        finishSetup()
        modem(lte(416, 1, 60101, 3160321, -85))
        network(up = true)
        val automation = launch(AutomationActivity::class.java)
        tap(automation, "بدء اختبار الأبراج دون إنترنت")
        val trialIntent = nextStarted(automation)!!
        assertTrue(trialIntent.getBooleanExtra("offline_trial", false))

        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java, trialIntent).setup()
        // While the network is up, the trial opens the system internet connectivity panel.
        assertEquals(android.provider.Settings.Panel.ACTION_INTERNET_CONNECTIVITY, nextStarted(controller.get())!!.action)
        network(up = false)
        // The activity sees the network is gone only after the pause/resume cycle.
        controller.pause().resume()
        var report: Intent? = null
        // until takes only a condition, so the intent is captured from inside the lambda.
        until { report = nextStarted(controller.get()); report != null }
        assertEquals(AutomationActivity::class.java.name, report!!.component!!.className)
        assertTrue(screen(launch(AutomationActivity::class.java)).contains("نجح حساب موقع محلي دون إنترنت"))
    }

    @Test
    fun menuReachesEveryScreenThatNothingElseOpens() {
        finishSetup()
        val home = launch(MainActivity::class.java)
        tap(home, "☰ القائمة الرئيسية")
        val entries = mapOf(
            "تعلّم بصمات الإشارات دون GPS" to SurveyActivity::class.java, "المسار المحلي وقوة الشبكة" to TrackActivity::class.java,
            "خرائط الشوارع • بدون إنترنت" to DetailedMapActivity::class.java, "التشغيل التلقائي والتجربة" to AutomationActivity::class.java,
            "ذكاء الموقع والتعلّم" to IntelligenceActivity::class.java, "المزامنة ومركز العمليات" to SyncActivity::class.java,
            "جاهزية البيانات" to ReadinessActivity::class.java, "المصادر والتغطية" to DataQualityActivity::class.java,
            "تفاصيل الاحتساب" to CalculationActivity::class.java)
        entries.forEach { (label, screen) ->
            tap(home, label)
            // The label is the failure message, so a wrong entry names itself.
            assertEquals(label, screen.name, nextStarted(home)!!.component!!.className)
        }
        tap(home, "الإعداد وجولة الاستخدام")
        // The setup entry opens setup in review mode via the "review" extra.
        assertTrue(nextStarted(home)!!.getBooleanExtra("review", false))
        tap(home, "إغلاق القائمة")
        // button throws if the menu button is gone, so this checks that closing the menu brings it
        // back.
        assertTrue(!button(home, "☰ القائمة الرئيسية").text.isEmpty())
    }
}
