/*
 * Shows one estimate, passed in the intent's extras, on a local OfflineMapView with its
 * illustrative radius, reading age and reference details. A single worker thread looks up the
 * offline address first and later computes routes, so the two never run at once, and each result
 * is applied on the UI thread only if the screen still exists. Place search reads the places file
 * into a cache that is rebuilt when the repository revision changes, and each hit offers car and
 * foot routes from the estimate to that place.
 */
package jo.offline.cells

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The estimate on the local map with its illustrative radius, the offline address near it, a
 * search of the local places and an offline route from the estimate to a chosen place.
 */
class MapActivity : Activity() {
    /**
     * Builds the launch Intent; at is the elapsedRealtime time that onCreate subtracts from the
     * current elapsedRealtime to show the reading's age.
     */
    companion object {
        /** [at] is the elapsed-realtime time of the reading behind the estimate. */
        fun intent(context: Context, estimate: Estimate, at: Long): Intent = Intent(context, MapActivity::class.java)
            .putExtra("lat", estimate.lat).putExtra("lon", estimate.lon)
            .putExtra("radius", estimate.illustrativeRadiusM).putExtra("confidence", estimate.confidence)
            .putExtra("at", at)
    }

    /**
     * One thread for address lookup and routing, so they run one after another.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var map: OfflineMapView
    private lateinit var hits: LinearLayout
    private lateinit var routeText: TextView
    /**
     * Cache of places with their points; revision -1 forces the first search to load the file.
     */
    private var places: List<Pair<PlaceSearch.Entry, OfflineRouter.Point>> = emptyList()
    private var placesRevision = -1L
    /**
     * Set from the extras in onCreate and used as the start of every route.
     */
    private var lat = 0.0
    private var lon = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras give NaN, which fails the latitude test below and selects the Jordan
        // region.
        lat = intent.getDoubleExtra("lat", Double.NaN); lon = intent.getDoubleExtra("lon", Double.NaN)
        val radius = intent.getDoubleExtra("radius", 0.0)
        val (scroll, root) = Ui.screen(this)
        Ui.text(this, root, "موقع تقديري بالأبراج • الخريطة محلية • دون استخدام GPS", 18f, Ui.INK, true)
        // The UAE is chosen by latitude alone, from the UAE box's south and north edges: 24.45
        // gives "uae" and 31.95 gives "jordan".
        map = OfflineMapView(this).apply { loadRegion(if (lat in 22.3..26.6) "uae" else "jordan"); setEstimate(lat, lon, radius) }
        root.addView(map, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 360f)))
        // Once laid out, the map opens on the estimate rather than on the whole country.
        map.post { map.focusEstimate(); map.zoomBy(40.0) }
        Ui.row(this, root, 6f).also { row ->
            Ui.button(this, row, "توسيط", weight = 1f) { map.focusEstimate() }
            // The zoom steps 1.5 and 2/3 cancel out, so one tap on each returns to the same scale.
            Ui.button(this, row, "+", weight = .6f) { map.zoomBy(1.5) }
            Ui.button(this, row, "−", weight = .6f) { map.zoomBy(2.0 / 3.0) }
        }
        // Age in whole seconds; without an "at" extra both sides are the current time and the age
        // is 0.
        val age = (SystemClock.elapsedRealtime() - intent.getLongExtra("at", SystemClock.elapsedRealtime())) / 1000
        // Only the Arabic text includes the confidence line.
        Ui.text(this, Ui.card(this, root, title = AppLanguage.pick(this, "التقدير", "Estimate")), AppLanguage.pick(this,
            "\u2066%.6f, %.6f\u2069\n%s\nالنطاق التوضيحي: %d م؛ ليس هامش دقة معايرًا\nعمر القراءة: %d ثانية".format(Locale.US, lat, lon, intent.getStringExtra("confidence") ?: "", radius.toInt(), age),
            "%.6f, %.6f\nIllustrative envelope: %d m; not a calibrated accuracy\nReading age: %d s".format(Locale.US, lat, lon, radius.toInt(), age)), 14f, selectable = true)
        // The reference details card appears only when the extra is present and not blank.
        intent.getStringExtra("referenceDetails")?.takeIf { it.isNotBlank() }?.let {
            Ui.text(this, Ui.card(this, root, title = AppLanguage.pick(this, "تفاصيل المراجع", "Reference details")), it, 13f, selectable = true)
        }
        val address = Ui.text(this, Ui.card(this, root, title = AppLanguage.pick(this, "العنوان المحلي", "Offline address")), AppLanguage.pick(this, "جارٍ البحث في العناوين المحلية…", "Searching local addresses…"), 14f, selectable = true)
        // The address is looked up off the UI thread, and a failure is shown as the address text.
        worker.execute {
            val text = runCatching { OfflineAddress(applicationContext).describe(lat, lon) }.getOrElse { "تعذر قراءة العناوين المحلية: ${it.message}" }
            runOnUiThread { if (!isDestroyed) address.text = text }
        }

        val search = Ui.card(this, root, title = AppLanguage.pick(this, "بحث عن مكان ومسار دون إنترنت", "Place search and offline route"))
        val query = EditText(this).apply { hint = AppLanguage.pick(this@MapActivity, "اسم المكان", "Place name"); inputType = InputType.TYPE_CLASS_TEXT }
        search.addView(query, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        Ui.button(this, search, AppLanguage.pick(this, "بحث", "Search")) { find(query.text.toString()) }
        hits = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        search.addView(hits)
        routeText = Ui.text(this, search, "", 13f, selectable = true)
        Ui.button(this, root, "خرائط الشوارع المفصلة") { startActivity(Intent(this, DetailedMapActivity::class.java)) }
        Ui.button(this, root, "عودة") { finish() }
        setContentView(scroll)
    }

    /** Searches the places file, read again whenever a sync has replaced it. */
    private fun find(query: String) {
        // Reloads only when the repository reports a different revision, for example after a sync
        // has replaced the file.
        val revision = PlacesRepository.revision(this)
        if (revision != placesRevision) {
            // Aliases are optional; id, name, country, kind, lat and lon are read with get calls,
            // which throw JSONException when absent.
            val array = PlacesRepository.read(this).getJSONArray("places")
            places = (0 until array.length()).map { array.getJSONObject(it) }.map { o ->
                val aliases = o.optJSONArray("aliases")
                PlaceSearch.Entry(o.getInt("id"), o.getString("name"), o.getString("country"), o.getString("kind"),
                    (0 until (aliases?.length() ?: 0)).map { aliases!!.getString(it) }) to OfflineRouter.Point(o.getDouble("lat"), o.getDouble("lon"))
            }
            placesRevision = revision
        }
        hits.removeAllViews()
        // At most 10 hits are shown.
        val found = PlaceSearch.search(places.map { it.first }, query, 10)
        if (found.isEmpty()) Ui.text(this, hits, AppLanguage.pick(this, "لا توجد نتائج محلية.", "No local results."), 13f)
        found.forEach { hit ->
            val target = places.first { it.first == hit.entry }.second
            Ui.text(this, hits, "${hit.entry.name} • ${hit.entry.country}${if (hit.suggested) " • " + AppLanguage.pick(this, "اقتراح", "suggestion") else ""}", 14f, Ui.INK, true)
            Ui.row(this, hits, 6f).also { row ->
                Ui.button(this, row, AppLanguage.pick(this, "بالسيارة", "By car"), weight = 1f, small = true) { route(target, true) }
                Ui.button(this, row, AppLanguage.pick(this, "مشيًا", "On foot"), weight = 1f, small = true) { route(target, false) }
            }
        }
    }

    private fun route(target: OfflineRouter.Point, car: Boolean) {
        routeText.text = AppLanguage.pick(this, "جارٍ حساب المسار المحلي…", "Computing the offline route…")
        worker.execute {
            val outcome = runCatching {
                // Routes from the estimate's lat and lon to the target, using the car setting
                // chosen by the button.
                val route = OfflineRouter(applicationContext).route(OfflineRouter.Point(lat, lon), target, car)
                // The coverage evidence is computed on the worker together with the route.
                route to RouteEvidence.assess(applicationContext, route)
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                outcome.fold({ (route, evidence) ->
                    map.setRoute(route.points)
                    // share is a fraction turned into a percentage (0.8 becomes 80%), and an
                    // unknown nearest distance reads "not available".
                    routeText.text = "%.0f م • %.0f دقيقة • %s\nالمحرك: %s • بداية على بعد %.0f م ونهاية على بعد %.0f م من الطريق\nالتغطية على المسار: %.0f%% ضمن 2 كم من خلية معروفة • أقرب خلية: %s • خلايا المنطقة: %d%s".format(Locale.US,
                        route.meters, route.minutes, route.roads.joinToString(" ← ").ifEmpty { "طرق بلا اسم" }, route.engine, route.startOffset, route.endOffset,
                        evidence.share * 100, evidence.nearestMeters?.let { "%.0f م".format(Locale.US, it) } ?: "غير متاحة", evidence.cellCount,
                        if (evidence.limited) " • الاستعلام محدود؛ قد تنقص خلايا" else "")
                }, { routeText.text = "تعذر المسار: ${it.message}" })
            }
        }
    }

    /**
     * Stops the worker; results still running check isDestroyed before touching the views.
     */
    override fun onDestroy() { worker.shutdown(); super.onDestroy() }
}
