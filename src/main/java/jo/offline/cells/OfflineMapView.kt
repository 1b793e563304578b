package jo.offline.cells

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * A plain local map of Jordan or the UAE: background, country box and a grid, with no map art.
 * It draws learned points, a recorded track, an estimate with its illustrative radius and a route.
 * Drag pans, a pinch or zoomBy zooms, and a tap hands the learned points near it to the listener.
 */
class OfflineMapView(context: Context) : View(context) {
    enum class Mode(val label: String) { TOWERS("أبراج • دون GPS") }

    var mode = Mode.TOWERS
        set(value) { field = value; invalidate() }
    var showModeTag = true
        set(value) { field = value; invalidate() }

    // South, north, west and east edges of the loaded region, in degrees.
    private var bounds = doubleArrayOf(29.0, 33.6, 34.8, 39.5)
    private var centerLat = 31.3
    private var centerLon = 37.15
    // Pixels per degree of longitude at the centre; latitude is scaled by 1/cos(latitude).
    private var scale = 0.0
    private var learned: List<LearnedPoint> = emptyList()
    private var now = 0L
    private var track: List<JSONObject> = emptyList()
    private var estimate: Triple<Double, Double, Double>? = null
    private var route: List<OfflineRouter.Point> = emptyList()
    private var onLearningTap: ((List<LearnedPoint>) -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var moved = false

    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean { zoomBy(detector.scaleFactor.toDouble()); return true }
    })

    fun loadRegion(region: String) {
        bounds = if (region == "uae") doubleArrayOf(22.3, 26.6, 50.6, 56.8) else doubleArrayOf(29.0, 33.6, 34.8, 39.5)
        centerLat = (bounds[0] + bounds[1]) / 2; centerLon = (bounds[2] + bounds[3]) / 2
        scale = 0.0
        invalidate()
    }

    fun setOnLearningTap(listener: (List<LearnedPoint>) -> Unit) { onLearningTap = listener }

    fun setLearnedPoints(points: List<LearnedPoint>, now: Long) { learned = points; this.now = now; invalidate() }

    /** Track rows as TrackStore keeps them: lat and lon, or gap for a reading without a position. */
    fun setTrack(rows: List<JSONObject>) { track = rows; invalidate() }

    fun setEstimate(lat: Double, lon: Double, radiusM: Double) { estimate = Triple(lat, lon, radiusM); invalidate() }

    fun setRoute(points: List<OfflineRouter.Point>) { route = points; invalidate() }

    fun zoomBy(factor: Double) { scale = currentScale() * factor; invalidate() }

    fun focusLearning() = focus(learned.map { it.lat to it.lon })

    /** Centres the track's last ten positions and zooms until they fill half the view, and at least 500 m of it. */
    fun focusTrack() {
        val last = track.filter { !it.optBoolean("gap") && it.has("lat") }.takeLast(10)
        if (last.isEmpty()) return
        val lats = last.map { it.getDouble("lat") }; val lons = last.map { it.getDouble("lon") }
        centerLat = (lats.min() + lats.max()) / 2; centerLon = (lons.min() + lons.max()) / 2
        val floor = 500 / 111_320.0
        scale = fit(max(lats.max() - lats.min(), floor), max(lons.max() - lons.min(), floor / cos(Math.toRadians(centerLat)))) / 2
        invalidate()
    }

    fun focusEstimate() = focus(listOfNotNull(estimate?.let { it.first to it.second }))

    private fun focus(points: List<Pair<Double, Double>>) {
        if (points.isEmpty()) return
        centerLat = points.map { it.first }.average(); centerLon = points.map { it.second }.average()
        invalidate()
    }

    // Pixels per degree of longitude at which latSpan and lonSpan degrees just fit in the view.
    private fun fit(latSpan: Double, lonSpan: Double): Double {
        val w = max(width, 1).toDouble(); val h = max(height, 1).toDouble()
        val k = cos(Math.toRadians(centerLat))
        return min(w / lonSpan, h * k / latSpan)
    }

    // The whole region box fits in the view.
    private fun fitScale() = fit(bounds[1] - bounds[0], bounds[3] - bounds[2]) * 0.95

    private fun currentScale(): Double { if (scale <= 0.0) scale = fitScale(); return scale }

    private fun x(lon: Double) = (width / 2.0 + (lon - centerLon) * currentScale()).toFloat()
    private fun y(lat: Double) = (height / 2.0 - (lat - centerLat) * currentScale() / cos(Math.toRadians(centerLat))).toFloat()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.rgb(232, 238, 230))
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f; paint.color = Color.rgb(200, 206, 198)
        // Grid every half degree inside the region.
        var lat = floor(bounds[0] * 2) / 2
        while (lat <= bounds[1]) { canvas.drawLine(x(bounds[2]), y(lat), x(bounds[3]), y(lat), paint); lat += 0.5 }
        var lon = floor(bounds[2] * 2) / 2
        while (lon <= bounds[3]) { canvas.drawLine(x(lon), y(bounds[0]), x(lon), y(bounds[1]), paint); lon += 0.5 }
        paint.strokeWidth = 2 * density; paint.color = Ui.MUTED
        canvas.drawRect(x(bounds[2]), y(bounds[1]), x(bounds[3]), y(bounds[0]), paint)

        // Track: a line through consecutive positions, broken at every gap.
        paint.color = Ui.GPS; paint.strokeWidth = 3 * density
        val path = Path(); var open = false
        for (row in track) {
            if (row.optBoolean("gap") || !row.has("lat")) { open = false; continue }
            val px = x(row.getDouble("lon")); val py = y(row.getDouble("lat"))
            if (open) path.lineTo(px, py) else path.moveTo(px, py); open = true
        }
        canvas.drawPath(path, paint)

        paint.style = Paint.Style.FILL
        for (p in learned) {
            paint.color = if (p.recent(now)) Ui.PURPLE else Color.GRAY
            canvas.drawCircle(x(p.lon), y(p.lat), 4 * density, paint)
        }

        estimate?.let { (eLat, eLon, radius) ->
            val r = (radius / 111_320.0 / cos(Math.toRadians(eLat)) * currentScale()).toFloat()
            paint.color = Color.argb(60, 192, 64, 24); canvas.drawCircle(x(eLon), y(eLat), r, paint)
            paint.color = Ui.PRIMARY; canvas.drawCircle(x(eLon), y(eLat), 5 * density, paint)
        }

        if (route.size > 1) {
            paint.style = Paint.Style.STROKE; paint.color = Color.rgb(30, 90, 200); paint.strokeWidth = 4 * density
            val line = Path().apply { moveTo(x(route[0].lon), y(route[0].lat)); route.drop(1).forEach { lineTo(x(it.lon), y(it.lat)) } }
            canvas.drawPath(line, paint)
        }

        if (showModeTag) {
            paint.style = Paint.Style.FILL; paint.color = Ui.INK; paint.textSize = 13 * density
            canvas.drawText(AppLanguage.text(context, mode.label).toString(), 8 * density, 20 * density, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        pinch.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps an enclosing scroll view from taking the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                downX = event.x; downY = event.y; lastX = event.x; lastY = event.y; moved = false
            }
            MotionEvent.ACTION_MOVE -> if (event.pointerCount == 1 && !pinch.isInProgress) {
                val k = currentScale()
                centerLon -= (event.x - lastX) / k
                centerLat += (event.y - lastY) / k * cos(Math.toRadians(centerLat))
                lastX = event.x; lastY = event.y
                if (hypot(event.x - downX, event.y - downY) > 8 * density) moved = true
                invalidate()
            } else moved = true
            MotionEvent.ACTION_UP -> if (!moved) {
                val hits = learned.filter { abs(x(it.lon) - event.x) <= 16 * density && abs(y(it.lat) - event.y) <= 16 * density }
                if (hits.isNotEmpty()) onLearningTap?.invoke(hits)
                performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
