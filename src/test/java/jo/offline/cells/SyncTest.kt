/*
 * Checks the sync client against a live SyncStub server: pairing and unpairing, the queue being
 * dropped on unpair, a send that brings back the server's state, and cell database updates. JUnit
 * builds a new instance for each test method, so each test starts its own stub through the field
 * initializer and the @After method stops it.
 */
package jo.offline.cells

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest : Host() {
    private val stub = SyncStub()
    /**
     * A getter, so every use calls SyncStore.get(app) again.
     */
    private val store get() = SyncStore.get(app)

    @After
    fun stop() = stub.close()

    @Test
    fun pairingChecksTheCodeAndUnpairingRevokesTheToken() {
        // A wrong code returns the error text and leaves the device unpaired.
        assertEquals("رمز الربط غير صحيح", SyncClient.pair(app, stub.url, "WRONG-CODE", ""))
        assertFalse(store.paired)
        // An address typed without a scheme is taken as HTTPS, so the code never goes out in clear.
        assertEquals(stub.url.replace("http://", "https://"), SyncClient.normalizeUrl(stub.url.removePrefix("http://")))
        // pair returns null on success and stores the owner name that the server gave.
        assertNull(SyncClient.pair(app, stub.url, stub.code, "هاتف الاختبار"))
        assertTrue(store.paired)
        assertEquals("مشغّل محلي", store.owner)
        val token = store.deviceToken!!
        SyncClient.unpair(app, notifyServer = true)
        assertFalse(store.paired)
        // The old token is refused now; a flush with it drops it as the server asks.
        store.deviceToken = token
        assertTrue(SyncClient.flush(app).error!!.contains("ألغى الخادم ربط هذا الجهاز"))
        assertNull(store.deviceToken)
    }

    @Test
    fun unpairingDropsWhatWasQueuedSoTheNextPairingGetsNothingFromBefore() {
        finishSetup()
        // Pairs with a server that is closed straight after, so the later send cannot reach it.
        SyncStub().use { gone -> assertNull(SyncClient.pair(app, gone.url, gone.code, "")) }
        modem(lte(416, 1, 60101, 3160321, -85))
        tap(launch(MainActivity::class.java), "قراءة الخلايا ومطابقتها")
        until(30_000) { store.lastError?.startsWith("تعذر الوصول للخادم") == true }
        // Both readings from the failed send stay queued.
        assertEquals(2L, store.pendingCount())
        // Unpairing empties the queue, so the new pairing's heartbeat counts 0 readings and 0
        // reports.
        SyncClient.unpair(app, notifyServer = true)
        assertNull(SyncClient.pair(app, stub.url, stub.code, ""))
        assertNull(SyncClient.flush(app).error)
        val received = SyncClient.post("${stub.url}/api/device/heartbeat", store.deviceToken, org.json.JSONObject())
        assertEquals(0, received.getInt("readings") + received.getInt("reports"))
    }

    @Test
    fun readingQueuedWhilePairedIsSentWithTheServersStateBroughtBack() {
        finishSetup()
        assertNull(SyncClient.pair(app, stub.url, stub.code, ""))
        // A known serving cell plus an unregistered cell 777 in area 4242, which the server's
        // lookup reports as missing.
        modem(lte(416, 1, 60101, 3160321, -85), lte(416, 1, 4242, 777, -99, registered = false))
        val home = launch(MainActivity::class.java)
        tap(home, "قراءة الخلايا ومطابقتها")
        until(30_000) { store.lastSyncAt > 0 }
        assertEquals(0L, store.pendingCount())
        // One reading and one report are sent with no error.
        assertEquals(SyncClient.Outcome(1, 1, null), SyncClient.lastOutcome)
        assertEquals(0, store.unmatched().length())
        val lookup = app.getSharedPreferences("diagnostics", 0).getString("lookup-status", "")!!
        assertTrue(lookup, lookup.contains("\"cell\":777") && lookup.contains("missing"))
        assertEquals(9, PlacesRepository.read(app).getJSONArray("places").length())
        // The same sync also brings back places, a one-cell delta and a Combain status that
        // mentions a daily limit.
        assertEquals(1L, store.deltaCells)
        assertNotNull(store.deltaVersion)
        assertTrue(app.getSharedPreferences("combain-status", 0).getString("status", "")!!.contains("daily_limit"))
    }

    @Test
    fun cellDatabaseUpdateImportsThenAnswersNotModified() {
        finishSetup()
        // While unpaired, the update is refused with a message.
        assertEquals("الجهاز غير مرتبط بالخادم", SyncClient.updateCellDatabase(app))
        assertNull(SyncClient.pair(app, stub.url, stub.code, ""))
        val before = CellDatabase(app).use { it.count() }
        assertTrue(SyncClient.updateCellDatabase(app).startsWith("حُدّثت قاعدة الخلايا من الخادم: 5 سجل"))
        // The message reports 5 records, while the local count grows by 4.
        assertEquals(before + 4, CellDatabase(app).use { it.count() })
        assertNotNull(store.celldbVersion)
        // The second call finds the same version and downloads nothing.
        assertEquals("البيانات مطابقة لنسخة الخادم؛ لا حاجة لتنزيل جديد.", SyncClient.updateCellDatabase(app))
        // A named region is imported separately, and its count of 2 is kept in the regions
        // preferences.
        assertTrue(SyncClient.updateCellDatabase(app, "abudhabi").contains("2 سجل"))
        assertEquals(2L, app.getSharedPreferences("regions", 0).getLong("abudhabi_records", 0))
    }
}
