/*
 * Base class for the Robolectric tests. It resets static state before each test and offers helpers
 * for the shadowed device: permissions, location, connectivity, modem cells, and a looper that the
 * tests advance. Tests set up device state first, then launch screens and tap buttons by their
 * Arabic labels, then poll with until while worker threads finish. View lookup walks the whole
 * view tree, and screen text is the visible TextViews joined with newlines.
 */
package jo.offline.cells

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder

/**
 * The host's side of a run: the device's permissions, location setting and modem, and a fresh
 * process state for each test (Robolectric keeps one class loader, so objects keep their fields).
 */
open class Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() {
        // Clears three static maps on CellReader through reflection; the cast assumes each field
        // holds a MutableMap.
        for (name in listOf("pending", "lastRequest", "cached")) field(CellReader::class.java, name).let { (it.get(null) as MutableMap<*, *>).clear() }
        // The old SyncStore is closed before the field is set to null, so the next SyncStore.get
        // opens a new one.
        field(SyncStore::class.java, "instance").let { (it.get(null) as SyncStore?)?.close(); it.set(null, null) }
        field(AppLanguage::class.java, "installed").set(null, false)
        CalculationDetails.current = null; CalculationDetails.englishCurrent = null; CalculationDetails.mapSnapshot = null
        RadioIntelligence.sessionExplanation = null
        // MainActivity's static "previous" and "lastCells" are reset so no reading carries over
        // between tests.
        for (name in listOf("previous", "lastCells")) field(MainActivity::class.java, name).set(null, null)
        OfflineTrial.cancel()
        // No run here reaches SyncClient.DEFAULT_SERVER; automatic registration stays off.
        app.getSharedPreferences("auto-registration", 0).edit().putBoolean("blocked", true).commit()
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, and isAccessible opens
     * private ones.
     */
    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    fun grantRadio() {
        // Grants the location and phone-state permissions and turns the location setting on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    }

    /** What a finished setup leaves behind: permissions, the bundled data and the seen tour. */
    fun finishSetup() {
        grantRadio()
        // Installs the bundled reference data into the default CellDatabase.
        CellDatabase(app).use { BundledJordan.ensureInstalled(app, it) }
        // Stores the current bundle and tour version constants in SetupGate's preferences.
        SetupGate.prefs(app).edit().putInt("bundle", BundledJordan.BUNDLE_VERSION).putInt("tour", SetupTour.VERSION).commit()
    }

    /**
     * ta defaults to Int.MAX_VALUE, which Android uses for an unavailable timing advance. mnc is
     * zero-padded, so 1 becomes "01". The timestamp is the current device clock.
     */
    fun lte(mcc: Int, mnc: Int, tac: Int, ci: Int, rsrp: Int, registered: Boolean = true, ta: Int = Int.MAX_VALUE, pci: Int = 100, earfcn: Int = 1300): CellInfo =
        CellInfoLteBuilder.newBuilder().setRegistered(registered).setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("$mcc").setMnc("%02d".format(mnc)).setTac(tac).setCi(ci).setPci(pci).setEarfcn(earfcn).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-9).setRssnr(12).setTimingAdvance(ta).build())
            .build()

    /** Whether the device has a default network (Wi-Fi) from now on. */
    fun network(up: Boolean) {
        val connectivity = shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java))
        // Sets both the default-network flag and the active NetworkInfo, a connected Wi-Fi when up
        // and null when down.
        connectivity.setDefaultNetworkActive(up)
        connectivity.setActiveNetworkInfo(if (!up) null else org.robolectric.shadows.ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
    }

    /** The cells the modem reports from now on. */
    fun modem(vararg cells: CellInfo) {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Gives the same list to the callback-based cell request and to getAllCellInfo, so either
        // path sees the same cells.
        telephony.setCallbackCellInfos(cells.toList()); telephony.setAllCellInfo(cells.toList())
    }

    /** Runs the main looper until [done] holds, letting worker threads finish in between. */
    fun until(timeoutMs: Long = 15_000, shown: Activity? = null, done: () -> Boolean) {
        // The timeout uses the wall clock, not the device clock, so worker threads get real time
        // to run.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Runs everything already posted to the main looper before checking the condition.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        // When a screen is given, its text is added to the failure message.
        fail("condition not met in $timeoutMs ms" + (shown?.let { ":\n" + screen(it) } ?: ""))
    }

    /**
     * setup() takes the activity through create, start, resume and visible before returning it.
     */
    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Depth-first pre-order: each group comes before its children, so indexes follow layout order.
     */
    fun views(root: View): List<View> = if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /**
     * Buttons are TextViews too, so their labels appear in the screen text.
     */
    fun screen(activity: Activity): String =
        views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text }

    fun button(activity: Activity, label: String): Button =
        views(activity.window.decorView).filterIsInstance<Button>().firstOrNull { it.text.toString() == AppLanguage.text(activity, label).toString() }
            ?: throw AssertionError("no button $label in:\n${screen(activity)}")

    /**
     * Idles the main looper after the click so work posted by the click has run.
     */
    fun tap(activity: Activity, label: String) { button(activity, label).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /** Lets [seconds] pass on the device clock, running what falls due on the main looper. */
    fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Takes the intent off Robolectric's queue, so each call returns the next started activity or
     * null.
     */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
