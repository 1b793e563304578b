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
        assertTrue(home.isFinishing)
        val setupIntent = nextStarted(home)!!
        assertEquals(SetupActivity::class.java.name, setupIntent.component!!.className)

        grantRadio()
        val setup = launch(SetupActivity::class.java, setupIntent)
        val next = button(setup, "التالي في الجولة")
        until { next.isEnabled }
        assertTrue(screen(setup).contains("✓ قاعدة البيانات المحلية"))
        repeat(SetupTour.pages.size - 1) { next.performClick() }
        assertTrue(screen(setup).contains("6 / 6"))
        next.performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(setup)!!.component!!.className)
        assertTrue(SetupGate.canEnter(app))
        assertTrue(screen(launch(MainActivity::class.java)).contains("قراءة الخلايا ومطابقتها"))
    }
}
