/*
 * Exercises the positioning rules under Robolectric: survey metrics and the second survey model,
 * neighbour and Wi-Fi fingerprints, quality weighting, timing-range correction, the estimator's
 * per-reading decisions, reference fusion, provider, external and shared caches, sector inference,
 * offline addresses, modem requests and the offline trial. Each test builds its inputs in memory
 * or in app stores and checks the values that come back. The match and seen helpers give every
 * observation the same defaults, so a test changes only the field it is probing.
 */
package jo.offline.cells

import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder

@RunWith(RobolectricTestRunner::class)
class RulesTest : Host() {
    /**
     * Epoch seconds, not milliseconds; the match timestamps and the updated values checked below
     * use the same unit.
     */
    private val now = System.currentTimeMillis() / 1000
    /**
     * k1 and k2 differ only in the last cell number, so they share MCC 416, MNC 1 and area 60101.
     */
    private val k1 = CellKey("LTE", 416, 1, 60101, 3160321)
    private val k2 = CellKey("LTE", 416, 1, 60101, 3160322)
    /**
     * Defaults give a reference 1000 m wide, updated one day (86,400 s) ago, so only an overridden
     * argument makes two references differ.
     */
    private fun match(lat: Double, lon: Double, range: Long = 1000, source: String = "مرجع", updated: Long = now - 86_400) = Match(lat, lon, range, 5, updated, source = source)
    /**
     * Defaults are age 5 s, unregistered and -85 dBm, so a case changes just the field it tests.
     */
    private fun seen(key: CellKey, m: Match, age: Long = 5, registered: Boolean = false, dbm: Int = -85) = Observation(key, m, 3, registered, age, dbm = dbm)

    @Test
    fun surveyMetricsFeedTheSecondModelWhichNamesTheMatchedPoint() {
        // Two LTE cells as the modem JSON carries them: the registered one has a full cell_key,
        // while the other has only pci 20 and arfcn 1300, with a null key and null rsrq and
        // ta_index.
        val live = JSONArray()
            .put(JSONObject().put("radio", "LTE").put("cell_key", GeometricBearing.key(k1)).put("subscription_id", 1).put("registered", true)
                .put("age_seconds", 2).put("elapsed_nanos", 100).put("rsrp_dbm", -70).put("rsrq_db", -9).put("ta_index", 5).put("pci", 10).put("arfcn", 1300))
            .put(JSONObject().put("radio", "LTE").put("cell_key", JSONObject.NULL).put("subscription_id", 1).put("registered", false)
                .put("age_seconds", 2).put("elapsed_nanos", 100).put("rsrp_dbm", -95).put("rsrq_db", JSONObject.NULL).put("ta_index", JSONObject.NULL).put("pci", 20).put("arfcn", 1300))
        val metrics = SurveyMetrics.parse(live.toString())
        // Integer JSON fields come back as the doubles the model expects: age 2 becomes 2.0, rsrq
        // -9 becomes -9.0 and ta_index 5 becomes 5.0.
        assertEquals(SurveyModelV2.Metric("LTE", "LTE/416/1/60101/3160321", 1, true, 2.0, 100, -70.0, -9.0, 5.0, 10, 1300), metrics[0])
        // The keyed cell yields a C/ feature, and the keyless neighbour is named from the serving
        // key plus its own radio, arfcn 1300 and pci 20, which gives the N/ key.
        assertEquals(setOf("C/LTE/416/1/60101/3160321", "N/LTE/416/1/60101/3160321/LTE/1300/20"), SurveyModelV2.vector(emptyMap(), metrics).keys)

        fun point(id: String, name: String) = SurveyPoint(id, name, "floor", 1.0, 2.0, 0.5, "survey_plan", "مخطط الطابق، نقطة 3", "مهندس", 1000, true, false)
        val a = GeometricBearing.key(k1); val b = GeometricBearing.key(k2)
        // When strong, a point hears cell a at -70 and cell b at -100, and a weak point hears the
        // reverse, so points a and b get opposite fingerprints.
        fun scan(point: String, session: String, n: Int, strong: Boolean) =
            SurveyScan("$point$n", session, point, 1, "$point-$n", mapOf(a to if (strong) -70.0 else -100.0, b to if (strong) -100.0 else -70.0), 1, "train", false)
        // Each point gets three scans over two sessions, two in s1 and one in s2, which makes six
        // scans in all.
        val training = listOf("a" to true, "b" to false).flatMap { (p, strong) -> listOf(scan(p, "s1", 1, strong), scan(p, "s1", 2, strong), scan(p, "s2", 3, strong)) }
        val query = mapOf(a to -70.0, b to -100.0)
        // The query equals point a's strong pattern, so both the second model and its baseline
        // should name point a.
        val predicted = SurveyMetrics.predict(listOf(point("a", "مدخل"), point("b", "غرفة")), training, query, "floor", false, live.toString())
        assertEquals("CANDIDATE", predicted.status)
        assertEquals("a" to "مدخل", predicted.point to predicted.name)
        assertEquals("CANDIDATE", predicted.baseline!!.status)
        // Two points trained alike cannot be told apart.
        val alike = training.map { it.copy(features = query) }
        val ambiguous = SurveyMetrics.predict(listOf(point("a", "مدخل"), point("b", "غرفة")), alike, query, "floor", false, live.toString())
        assertEquals("AMBIGUOUS", ambiguous.status)
        // Stored and read back, a prediction with no point keeps its null name and frame.
        assertEquals(ambiguous, SurveyJson.prediction(SurveyJson.prediction(ambiguous)))
    }

    @Test
    fun neighbourFingerprintsBorrowTheServingNetworkAndMatchRecordedPlaces() {
        // The serving cell has a full identity and pci 10, while bare carries only pci 20, EARFCN
        // 1300 and RSRP -95, like a neighbour report with no MCC, MNC or cell id.
        val serving = lte(416, 1, 60101, 3160321, -80, pci = 10)
        val bare = CellInfoLteBuilder.newBuilder().setRegistered(false).setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setPci(20).setEarfcn(1300).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build()
        // The result is keyed by the CellInfo object, so each fingerprint is fetched by the cell
        // that produced it.
        val heard = NeighbourFingerprint.fromCells(listOf(serving, bare)).let { listOf(it.getValue(serving), it.getValue(bare)) }
        // The identified serving cell gets scope 1 and the bare neighbour scope 0; the neighbour's
        // MCC and MNC (416/1) are taken from the serving cell.
        assertEquals(listOf(1, 0), heard.map { it.operatorScope })
        assertEquals(416 to 1, heard[1].mcc to heard[1].mnc)

        // Builds one row per heard cell at a place: the row id is id·10 + index, the second cell
        // is 15 dB weaker, and updated is now - id, so place 1 is the newest.
        fun place(id: Long, lat: Double, lon: Double, dbm: Int) = heard.mapIndexed { i, n -> FingerprintRow(id * 10 + i, n.copy(dbm = dbm + i * -15), lat, lon, 10.0, now - id) }
        // The two places lie 0.001° apart on each axis, roughly 145 m, and their signals differ by
        // 4 dB.
        val rows = place(1, 31.95, 35.91, -80) + place(2, 31.951, 35.911, -84)
        val found = NeighbourFingerprint.estimate(heard, rows, now)!!
        // The estimate falls between the two places, at the midpoint latitude of 31.9505.
        assertEquals(31.9505, found.lat, 0.001)
        // samples counts rows (2 places × 2 cells = 4), updated is the newest row at now - 1, and
        // the range is widened to at least 1000 m.
        assertTrue(found.learned && found.range >= 1000 && found.samples == 4L && found.updated == now - 1)
        // A third place with the same fingerprint lies more than 0.5° away on both axes, and that
        // spread makes the estimate null.
        assertNull(NeighbourFingerprint.estimate(heard, rows + place(3, 32.5, 36.5, -80), now))
    }

    @Test
    fun qualityWeightingMovesTheEstimateAwayFromAPoorCell() {
        val poor = seen(k1, match(31.95, 35.91)); val good = seen(k2, match(31.96, 35.92))
        // Only k1 has quality values, so k2 keeps a factor of 1.0 and k1 drops to 0.25.
        val result = RadioQualityPositioner.compare(listOf(poor, good), mapOf(k1 to (-18.0 to 10.0)))
        assertEquals(mapOf(k1 to 0.25, k2 to 1.0), result.factors)
        // Without weighting, the two sites average to 31.955.
        assertEquals(31.955, result.old!!.lat, 1e-6)
        // Rising above 31.957 is a move of more than 0.002° of latitude, about 222 m, which fits
        // shiftM > 200.
        assertTrue(result.improved!!.lat > 31.957)
        // The weighted estimate's confidence ends with a note that the quality weighting is
        // experimental and its gain in accuracy is not verified.
        assertTrue(result.improved!!.confidence.endsWith("ترجيح جودة تجريبي؛ تحسن الدقة غير متحقق"))
        assertTrue(result.shiftM!! > 200)
    }

    @Test
    fun syncSettingsSurviveReopeningAndNullClearsThem() {
        // Each use block opens and closes the store, so the second block reads back from the
        // database file what the first one wrote.
        SyncStore(app, "settings-test.db").use {
            it.celldbVersion = "v1"; it.celldbAt = 5; it.deltaVersion = "d1"; it.deltaAt = 6; it.deltaCells = 7; it.radiomapAt = 8
            // autoSend starts true on a fresh file.
            assertTrue(it.autoSend)
            it.autoSend = false
        }
        SyncStore(app, "settings-test.db").use {
            assertEquals(listOf<Any?>("v1", 5L, "d1", 6L, 7L, 8L, false), listOf(it.celldbVersion, it.celldbAt, it.deltaVersion, it.deltaAt, it.deltaCells, it.radiomapAt, it.autoSend))
            // Setting null removes the stored version instead of keeping the old one.
            it.celldbVersion = null
            assertNull(it.celldbVersion)
        }
    }

    @Test
    fun timingRangeCorrectionPlacesTheEstimateOnTheCircle() {
        // A single cell at 31.96 puts the estimate about 1.1 km north of the range centre at
        // 31.95.
        val e = PositionEstimator.estimate(listOf(seen(k1, match(31.96, 35.91))))!!
        // A 500 m range is shorter than that distance, so the estimate moves onto the 500 m circle
        // around the centre.
        val moved = PositionEstimator.applyRange(e, 31.95, 35.91, 500.0)
        assertTrue(moved.rangeCorrected)
        assertEquals(500.0, PositionEstimator.distanceM(31.95, 35.91, moved.lat, moved.lon), 1.0)
        // A range 50 m longer than the current distance leaves the position where it was but still
        // sets rangeCorrected.
        val kept = PositionEstimator.applyRange(e, 31.95, 35.91, PositionEstimator.distanceM(31.95, 35.91, e.lat, e.lon) + 50)
        assertTrue(kept.rangeCorrected && kept.lat == e.lat)
        // A NaN range returns the estimate unchanged, flag included.
        assertEquals(e, PositionEstimator.applyRange(e, 31.95, 35.91, Double.NaN))
    }

    @Test
    fun estimatorRejectsGroupsAndExplainsEveryReading() {
        // This is the one reading expected to survive; it is registered and sits where the
        // rejected duplicate of k1 sits.
        val anchor = seen(k1, match(31.95, 35.91), registered = true)
        // Each case breaks one rule: a duplicate key, MCC 602, an age of 90 s, coordinates in
        // another country, a reference about 70 m from another, one about 33 km from the group,
        // and an expired cache entry (cacheExpiresAt = 1).
        val cases = mapOf(
            seen(k1, match(31.95, 35.91), age = 20) to "معرّف خلية مكرر",
            seen(CellKey("LTE", 602, 1, 1, 1), match(31.95, 35.91)) to "بلد غير مدعوم",
            seen(k2, match(31.95, 35.91), age = 90) to "عمر القراءة غير صالح",
            seen(CellKey("LTE", 416, 1, 1, 2), match(24.45, 54.37)) to "إحداثيات خارج البلد",
            seen(CellKey("LTE", 416, 1, 1, 3), match(31.9505, 35.9105)) to "تجميع مراجع ضمن 200 متر",
            seen(CellKey("LTE", 416, 1, 1, 4), match(32.25, 35.91)) to "بعيد عن مجموعة المرجع",
            seen(CellKey("LTE", 416, 1, 1, 5), match(31.95, 35.91).copy(cacheExpiresAt = 1)) to "مرجع مؤقت منتهي",
        )
        val decisions = mutableMapOf<Observation, String>()
        // The callback stores one reason per observation, so the map shows whether every reading
        // passed in got exactly one explanation.
        val e = PositionEstimator.estimate(listOf(anchor) + cases.keys) { o, why -> decisions[o] = why }!!
        // Eight decisions are expected: the seven rejections plus the anchor marked as used in the
        // average.
        assertEquals(cases + (anchor to "مستخدم في المتوسط"), decisions)
        assertEquals(listOf(anchor), e.sites)
        assertEquals(7, e.excluded)
        // With one site left, the confidence text opens with the very-low, single-cell wording.
        assertTrue(e.confidence.startsWith("منخفضة جدًا — خلية واحدة"))
        // When every reading is rejected, estimate returns null rather than an empty estimate.
        assertNull(PositionEstimator.estimate(cases.keys.filter { cases[it] == "بلد غير مدعوم" || cases[it] == "عمر القراءة غير صالح" }))
    }

    @Test
    fun fusionWeighsReferencesAndFlagsConflicts() {
        // near and far lie about 28 km apart on latitude, and far is dated 0.
        val near = match(31.95, 35.91, source = "أ"); val far = match(32.2, 35.91, source = "ب", updated = 0)
        // The third reference lies outside the country and is dropped, which leaves two.
        val fused = ReferenceFusion.combine(k1, listOf(near, far, match(24.45, 54.37)), now)!!
        assertEquals(2, fused.references.size)
        // The distance between the two marks the fused source as conflicting.
        assertTrue(fused.source!!.contains("متعارضة"))
        // The fused updated is 0, the older of the two times.
        assertEquals(0L, fused.updated)
        // Neither input is an area fallback, so the result is not one; with both inputs as
        // fallbacks the result is.
        assertFalse(fused.areaFallback)
        // A single reference comes back as the same Match.
        assertEquals(near, ReferenceFusion.combine(k1, listOf(near), now))
        assertTrue(ReferenceFusion.combine(k1, listOf(near.copy(areaFallback = true), far.copy(areaFallback = true)), now)!!.areaFallback)
        // An unsupported MCC gives null even with a valid reference.
        assertNull(ReferenceFusion.combine(CellKey("LTE", 602, 1, 1, 1), listOf(near), now))
    }

    @Test
    fun providerAndLearnedSourcesCarryTheirKindIntoMatches() {
        // An ISO-8601 instant one minute in the past.
        val retrieved = java.time.Instant.ofEpochMilli(System.currentTimeMillis() - 60_000).toString()
        // Builds a provider row: direct_response gets kind provider_lookup and any other type gets
        // provider_fallback, and the row expires one hour (3,600,000 ms) ahead.
        fun combain(cell: Long, type: String) = JSONObject().put("source", "Combain").put("kind", if (type == "direct_response") "provider_lookup" else "provider_fallback")
            .put("fallback_type", type).put("radio", "LTE").put("mcc", 416).put("mnc", 1).put("area", 60101).put("cell", cell)
            .put("range", 800).put("lat", 31.95).put("lon", 35.91).put("retrieved_at", retrieved).put("expires_at", System.currentTimeMillis() + 3_600_000)
        val cache = CombainCache(app)
        // Both rows for the same cell are kept, and find lists the direct lookup first, then the
        // lacf fallback.
        cache.merge(JSONObject().put("schema_version", 1).put("cells", JSONArray().put(combain(3160321, "direct_response")).put(combain(3160321, "lacf"))))
        assertEquals(listOf(false, true), cache.find(k1).map { it.areaFallback })
        // A batch that holds a row with MNC 99 is refused.
        assertThrows(IllegalArgumentException::class.java) {
            cache.merge(JSONObject().put("schema_version", 1).put("cells", JSONArray().put(combain(1, "lacf")).put(combain(2, "lacf").put("mnc", 99))))
        }
        // The refused batch added nothing, not even its valid row, so only the two rows of the
        // first merge remain.
        assertEquals(2, cache.snapshot().size)
        val withCache = PositionEstimator.estimate(listOf(seen(k1, cache.find(k1)[0]), seen(k2, match(31.951, 35.912))))!!
        // The persistent form of the estimate keeps no site whose location has cacheExpiresAt > 0.
        assertTrue(CombainCache.persistent(withCache)!!.sites.none { it.location.cacheExpiresAt > 0 })
        // A full cache that takes one more lookup keeps the newest 100 rows and stays readable.
        cache.merge(JSONObject().put("schema_version", 1).put("cells", JSONArray((1L..100L).map { combain(it, "lacf") })))
        assertEquals(100, cache.snapshot().size)

        // A source row of kind area_fallback is read back with areaFallback set.
        ExternalCellStore(app).use { store ->
            store.replace(JSONObject().put("schema_version", 1).put("cells", JSONArray().put(JSONObject().put("radio", "LTE").put("mcc", 416).put("mnc", 1)
                .put("area", 60101).put("cell", 3160321).put("lat", 31.95).put("lon", 35.91).put("range", 5000).put("source", "Mylnikov Open Data")
                .put("source_url", "https://www.mylnikov.org/").put("kind", "area_fallback").put("retrieved_at", "2026-11-01T00:00:00Z").put("measurement_at", JSONObject.NULL))))
            assertTrue(store.find(k1)!!.areaFallback)
        }
        // Three readings at -61, -62 and -63 dBm.
        val wifi = (1..3).map { WifiReading("bssid$it", -60 - it, 0) }
        // The stored place holds exactly these readings, so an estimate is found and flagged
        // learned.
        assertTrue(WifiFingerprint.estimate(wifi, listOf(WifiPlace(1, 31.95, 35.91, 10.0, now - 60, wifi.associate { it.id to it.dbm })), now)!!.learned)
        SyncStore(app, "shared-test.db").use { store ->
            store.replaceSharedCells(listOf(SyncStore.SharedCell(k1, 31.95, 35.91, 900, 4, now - 60)))
            // The shared cell, updated a minute ago, comes back as a learned match whose source
            // starts with the shared-learning label.
            val shared = store.findShared(k1, now)!!
            assertTrue(shared.learned && shared.source!!.startsWith("تعلّم مشترك"))
        }
    }

    @Test
    fun unknownSectorOfAKnownEnodebIsInferredFromItsSiblings() {
        finishSetup()
        CellDatabase(app).use { db ->
            val inferred = db.findForPosition(CellKey("LTE", 416, 1, 60101, 3160324))!!
            // 3160324 is 12345·256 + 4, sector 4 of eNodeB 12345, and it is placed from three
            // sibling sectors with a range of at least 3000 m.
            assertEquals(3, inferred.inferredFromSectors)
            assertTrue(inferred.range >= 3000)
            // referencesForPosition returns the same inferred reference as its single entry.
            assertTrue(db.referencesForPosition(CellKey("LTE", 416, 1, 60101, 3160324)).single().inferredFromSectors == 3)
            // The same numbers under a GSM key find nothing.
            assertNull(db.findForPosition(CellKey("GSM", 416, 1, 60101, 3160324)))
        }
    }

    @Test
    fun offlineAddressNamesCountryDistrictAndNearestRecords() {
        val address = OfflineAddress(app)
        // Coordinates in the Emirates give the country, a street record and a district in one
        // text.
        assertTrue(address.describe(24.4541, 54.3772).let { it.contains("الدولة: الإمارات العربية المتحدة") && it.contains("7 شارع الفلاح") && it.contains("الحي/المنطقة المحلية: الزاهية") })
        // A point with no nearby record says that none lies within 100 m.
        assertTrue(address.describe(31.0, 36.5).contains("لا يوجد سجل ضمن 100 م"))
        // Outside Jordan and the Emirates, the whole answer is one fixed sentence.
        assertEquals("الموقع خارج حدود الأردن والإمارات في قاعدة العناوين المحلية.", address.describe(40.0, 10.0))
        // A NaN latitude gives the invalid-coordinates sentence.
        assertEquals("العنوان غير متاح: إحداثيات غير صالحة.", address.describe(Double.NaN, 35.0))
    }

    @Test
    fun modemRequestsNeedPermissionLocationAndAreSharedWithinThirtySeconds() {
        val messages = mutableListOf<String?>()
        // No precise-location permission yet, so the first message says so.
        CellReader.request(app, null) { messages += it.message }
        grantRadio()
        // The permission is granted but the location setting is off, which gives the second
        // message.
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(false)
        CellReader.request(app, null) { messages += it.message }
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(true)
        modem(lte(416, 1, 60101, 3160321, -85))
        // With everything in place, this request reads the modem and reports no message.
        CellReader.request(app, null) { messages += it.message }
        // Sent right after the last one, within thirty seconds, this request is answered from the
        // shared saved reading.
        CellReader.request(app, null) { messages += it.message }
        // Callbacks may arrive later, so the test waits for all four before it checks their order.
        until { messages.size == 4 }
        assertEquals(listOf("إذن الموقع الدقيق غير متاح", "إعداد الموقع غير مفعّل", null), messages.take(3))
        assertTrue(messages[3]!!.startsWith("قراءة مشتركة محفوظة"))
    }

    @Test
    fun offlineTrialNeedsNoNetworkAndFailsWhenOneAppears() {
        network(up = true)
        // Starting while a network is up throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { OfflineTrial.begin(app) }
        network(up = false)
        OfflineTrial.begin(app)
        // A network that appears during the trial makes finish report the trial as invalid.
        network(up = true)
        assertEquals("غير صالح: ظهر اتصال أثناء التجربة", OfflineTrial.finish(app, null, 2))
        assertFalse(OfflineTrial.active)
        // The stored trial report records offline as false.
        assertFalse(JSONObject(app.getSharedPreferences("automation", 0).getString("trial_report", "")!!).getBoolean("offline"))
    }
}
