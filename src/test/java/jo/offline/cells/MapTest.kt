/*
 * Tests the offline map features on fixed coordinates in Amman. MapActivity shows an estimate's
 * range, the reading's age and its address, and searches places and routes by car or on foot.
 * OfflineRouter uses the routing engine once a profile and a segment file sit in the navigation
 * folder. OfflineMapView draws a recorded track at a visible size when centred on it. A tap near a
 * learned point hands over that point alone.
 */
package jo.offline.cells

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MapTest : Host() {
    /**
     * The 1200.0 is expected on screen as the 1200 m range.
     */
    private val downtown = Estimate(31.9560, 35.9110, 1200.0, emptyList(), 0, 3, "منخفضة — غير معايرة")

    private fun search(map: MapActivity, query: String) {
        views(map.window.decorView).filterIsInstance<EditText>().single().setText(query)
        tap(map, "بحث")
    }

    @Test
    fun mapShowsEstimateAddressSearchAndRoutes() {
        finishSetup()
        // The reading time is 5 s before now, so its age shows as 5 seconds.
        val map = launch(MapActivity::class.java, MapActivity.intent(app, downtown, SystemClock.elapsedRealtime() - 5_000).putExtra("referenceDetails", "مرجع تجريبي"))
        assertTrue(screen(map).contains("النطاق التوضيحي: 1200 م"))
        assertTrue(screen(map).contains("عمر القراءة: 5 ثانية"))
        assertTrue(screen(map).contains("مرجع تجريبي"))
        // The address appears later, so the test polls for the street line.
        until { screen(map).contains("12 شارع الأمير محمد") }
        assertTrue(screen(map).contains("الدولة: الأردن") && screen(map).contains("الحي/المنطقة المحلية: جبل عمّان"))

        search(map, "المدرج")
        assertTrue(screen(map).contains("المدرج الروماني"))
        tap(map, "بالسيارة")
        until { screen(map).contains("المحرك") }
        val route = screen(map)
        // The car route must list its streets in order and note that it lies within 2 km of a
        // known cell.
        assertTrue(route, route.contains("شارع الأمير محمد ← شارع الملك فيصل ← شارع الهاشمي") && route.contains("ضمن 2 كم من خلية معروفة"))

        search(map, "القلعة")
        tap(map, "مشيًا")
        until { screen(map).contains("درج القلعة") }
        tap(map, "بالسيارة")
        until { screen(map).contains("طريق القلعة") }

        search(map, "مطار الملكة")
        tap(map, "بالسيارة")
        // For this destination no suitable road lies within 300 m, so routing must give that
        // message.
        until { screen(map).contains("تعذر المسار: لا يوجد طريق مناسب ضمن 300 م") }
    }

    @Test
    fun installedRoutingPackageRoutesThroughTheEngine() {
        // The test needs only a minimal profile and a 4-byte segment file to be present.
        val navigation = File(app.getExternalFilesDir(null), "navigation").apply { File(this, "profiles").mkdirs(); File(this, "segments").mkdirs() }
        File(navigation, "profiles/walking.brf").writeText("---context:global\n")
        File(navigation, "segments/E35_N30.rd5").writeBytes(ByteArray(4))
        val route = OfflineRouter(app).route(OfflineRouter.Point(31.9560, 35.9110), OfflineRouter.Point(31.9518, 35.9390), car = false)
        assertEquals("BRouter", route.engine)
        assertEquals(31.9560, route.points.first().lat, 1e-6)
        // The ranges fit a walking pace: about 2700 m in about 36 min is about 4.5 km/h.
        assertTrue(route.meters in 2600.0..2800.0 && route.minutes in 34.0..38.0)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun centringTheTrackDrawsItsLastPartLargeEnoughToSee() {
        val view = OfflineMapView(app)
        view.layout(0, 0, 400, 600)
        view.loadRegion("jordan")
        // Two points 200 m apart, as a track records them 35 s apart.
        view.setTrack(listOf(org.json.JSONObject().put("lat", 31.9560).put("lon", 35.9110), org.json.JSONObject().put("gap", true),
            org.json.JSONObject().put("lat", 31.9560).put("lon", 35.9110), org.json.JSONObject().put("lat", 31.9560).put("lon", 35.91312)))
        view.focusTrack()
        val picture = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val drawn = (0 until 400).filter { x -> (0 until 600).any { y -> picture.getPixel(x, y) == Ui.GPS } }
        // More than 40 columns must hold the GPS colour, and none may be in the first or last
        // column, so the track is both large and inside the view.
        assertTrue("${drawn.size} columns", drawn.size > 40 && drawn.first() > 0 && drawn.last() < 399)
    }

    @Test
    fun tapOnTheMapHandsOverTheLearnedPointsNearIt() {
        val view = OfflineMapView(app)
        view.layout(0, 0, 400, 400)
        view.loadRegion("jordan")
        val now = System.currentTimeMillis() / 1000
        val here = LearnedPoint(CellKey("LTE", 416, 1, 60101, 3160321), 31.95, 35.91, now - 60, -80, 8.0)
        val far = here.copy(lat = 32.5, lon = 36.5)
        view.setLearnedPoints(listOf(here), now)
        // focusLearning runs while `here` is the only point. The distant point is added afterwards
        // and the view is zoomed by 4.
        view.focusLearning()
        view.setLearnedPoints(listOf(here, far), now)
        view.zoomBy(4.0)
        var handed: List<LearnedPoint>? = null
        view.setOnLearningTap { handed = it }
        fun tapAt(x: Float, y: Float) {
            // A down and an up at the same spot 10 ms apart make a single tap.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
        }
        // A tap in the corner must hand over nothing. A tap near the middle of the 400×400 view
        // must hand over `here` alone.
        tapAt(5f, 5f)
        assertEquals(null, handed)
        tapAt(203f, 198f)
        assertEquals(listOf(here), handed)
    }
}
