/*
 * Runs a foreground service that, while running, reads cell info from every subscription every 35
 * seconds and turns each reading into a saved track point. The main-thread handler drives the tick
 * loop and the busy flag, and the single worker thread runs record. record estimates a position
 * from fused references and a Wi‑Fi match, appends the point to TrackStore, stages it for sync and
 * starts an upload. The companion's running and status fields can be read from outside the
 * service, and status is also the notification text. onDestroy clears running first, then queues
 * the database closes behind any pending record.
 */
package jo.offline.cells

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrength
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class TrackService : Service() {
    /**
     * Runs tick, scan and finishScan on the main thread, so busy is only read and written there.
     */
    private val h = Handler(Looper.getMainLooper())
    /**
     * A single thread keeps records in order and lets the close task in onDestroy queue behind a
     * pending record.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var db: CellDatabase
    private lateinit var learned: LearningStore
    /**
     * A new random id is set on each start and written into every point and reading note.
     */
    private var session = ""
    private var wake: PowerManager.WakeLock? = null
    /**
     * Set from the start of scan until finishScan, so a tick that arrives while the previous
     * reading is still pending does nothing.
     */
    private var busy = false
    private val wifiGate = FingerprintGate()

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        super.onCreate()
        db = CellDatabase(this)
        learned = LearningStore(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("route", "تسجيل المسار دون GPS", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * Rebuilt from the current status on each call; the action sends STOP back to this service,
     * which onStartCommand handles.
     */
    private fun notification(): Notification = Notification.Builder(this, "route")
        .setSmallIcon(R.drawable.ic_cell)
        .setContentTitle("تسجيل المسار • دون GPS")
        .setContentText(status)
        .setOngoing(true)
        .setContentIntent(PendingIntent.getActivity(this, 95, Intent(this, TrackActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        .addAction(Notification.Action.Builder(null, "إيقاف", PendingIntent.getService(this, 96, Intent(this, TrackService::class.java).setAction(STOP), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)).build())
        .build()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The running check keeps a repeated start from opening a second session, wake lock and
        // tick loop.
        if (intent?.action == STOP) { stopSelf(); return START_NOT_STICKY }
        if (running) return START_NOT_STICKY
        try {
            // Runs before running is set, so if it throws, running stays false, the catch puts the
            // exception class in status and the service stops.
            startForeground(95, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            running = true
            session = UUID.randomUUID().toString()
            // Keeps the CPU awake so ticks continue with the screen off; it is released in
            // onDestroy.
            wake = getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cells:track")
            wake?.acquire()
            // The first tick runs at once, and each tick reschedules itself only while running is
            // true.
            h.post(tick)
        } catch (e: Exception) {
            status = "تعذر التسجيل: ${e.javaClass.simpleName}"
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private val tick = object : Runnable {
        override fun run() { if (running) { scan(); h.postDelayed(this, INTERVAL_MS) } }
    }

    private fun scan() {
        if (busy) return
        busy = true
        val ids = CellReader.subscriptions(this, null)
        val all = mutableListOf<CellInfo>()
        // Counts the callbacks still outstanding. With two subscriptions it starts at 2, and the
        // second callback brings it to 0 and hands the combined list to record.
        var remaining = ids.size
        // A failed Wi‑Fi request does not stop the cell scan; its results are read later in
        // record.
        runCatching { WifiRadio.request(this) }
        for (id in ids) CellReader.request(this, id) { r ->
            all += r.cells
            // A copy of the list goes to the worker, and finally posts finishScan so busy is
            // cleared on the main thread even when record throws.
            if (--remaining == 0 && running && !worker.isShutdown) worker.execute {
                try {
                    record(all.toList())
                } catch (e: Exception) { status = "تعذر حفظ القراءة: ${e.javaClass.simpleName}" }
                finally { h.post { finishScan() } }
            }
        }
    }

    private fun finishScan() {
        busy = false
        if (running) getSystemService(NotificationManager::class.java).notify(95, notification())
    }

    private fun record(raw: List<CellInfo>) {
        // Checked again because onDestroy can run while this task is queued.
        if (!running) return
        val time = System.currentTimeMillis()
        val (cells, usable) = observe(db, raw)
        val wifi = runCatching { WifiRadio.scan(this) }.getOrDefault(emptyList())
        // The gate gets the oldest Wi‑Fi result's elapsed-realtime stamp (0 when there are none)
        // and the current time; a non-null result is added as one extra observation.
        val wifiMatch = wifiGate.accept(null, wifi.minOfOrNull { it.elapsedNanos } ?: 0L, SystemClock.elapsedRealtimeNanos())
        if (wifiMatch != null) {
            // Longitude below 40.0 gives 416, otherwise 424. For example, lon 35.9 gives 416.
            val key = CellKey("WIFI", if (wifiMatch.lon < 40.0) 416 else 424, 0, 0, 0)
            usable += Observation(key, wifiMatch, 3, false, 0)
        }
        val adapted = AdaptiveSources.apply(usable, emptyList(), time / 1000)
        val estimate = PositionEstimator.estimate(adapted.observations)
        // A point without an estimate is saved with gap true. The nested reading gets its own
        // random client_id.
        val point = JSONObject()
            .put("time", time)
            .put("session", session)
            .put("gap", estimate == null)
            .put("cells", cells)
            .put("reading", JSONObject()
                .put("client_id", UUID.randomUUID().toString())
                .put("observed_at", time)
                .put("cells", cells)
                .put("notes", "مسار محلي دون GPS؛ جلسة $session"))
        // The report's time is moved back by the oldest observation age, so time 1,000,000 ms with
        // oldestAgeSeconds 20 gives 980,000.
        if (estimate != null) point
            .put("lat", estimate.lat).put("lon", estimate.lon).put("range", estimate.illustrativeRadiusM)
            .put("sources", JSONArray(estimate.sites.map { it.location.source ?: "مصدر غير موثق" }))
            .put("report", SyncClient.estimateReport(estimate, cells, time - estimate.oldestAgeSeconds * 1000L, SyncClient.battery(this)).put("message", "مسار دون GPS • $session"))
        // The point is appended before stage runs, so it can be queued in the same call; use
        // closes the helper afterwards.
        TrackStore(this).use { it.append(point); it.stage(this) }
        BackgroundSyncJob.schedule(this)
        SyncClient.flushAsync(this, true)
        status = "${cells.length()} خلايا • " + if (estimate == null) "فجوة: لا موقع صالح" else "نقطة محفوظة • نطاق ${estimate.illustrativeRadiusM.toInt()} م"
    }

    override fun onDestroy() {
        // Cleared first so queued ticks and records return early.
        running = false
        h.removeCallbacks(tick)
        wake?.takeIf { it.isHeld }?.release()
        // shutdown still runs this queued close, but scan stops handing work to the worker once
        // isShutdown is true.
        worker.execute { db.close(); learned.close() }
        worker.shutdown()
        status = "التسجيل متوقف؛ المسار محفوظ"
        super.onDestroy()
    }

    companion object {
        private const val INTERVAL_MS = 35_000L
        const val STOP = "stop_track"
        @Volatile var running = false
        @Volatile var status = "التسجيل متوقف"
        /**
         * Fresh cells of one reading as sync JSON, and an observation for each cell whose
         * non-learned references fuse into a match. Shared by the home screen's reading.
         */
        fun observe(db: CellDatabase, raw: List<CellInfo>): Pair<JSONArray, MutableList<Observation>> {
            val usable = mutableListOf<Observation>()
            val cells = JSONArray()
            // Keeps only fresh cells and removes duplicates by key, or by toString for cells
            // without a key.
            val fresh = raw.filter { CellReader.fresh(it) }.distinctBy { CellReading.key(it)?.toString() ?: it.toString() }
            for (cell in fresh) {
                val key = CellReading.key(cell)
                val signal: CellSignalStrength? = when (cell) {
                    is CellInfoLte -> cell.cellSignalStrength
                    is CellInfoNr -> cell.cellSignalStrength
                    is CellInfoGsm -> cell.cellSignalStrength
                    is CellInfoWcdma -> cell.cellSignalStrength
                    else -> null
                }
                // Readings outside -160..-20 dBm become null. For example, -200 gives no rsrp.
                val rsrp = signal?.dbm?.takeIf { it in -160..-20 }
                // Both values are elapsed-realtime nanoseconds, so dividing by 1e9 gives whole
                // seconds.
                val age = (SystemClock.elapsedRealtimeNanos() - cell.timeStamp) / 1_000_000_000L
                // Only non-learned references whose own references are not learned either
                val references = if (key == null) emptyList<Match>() else
                    db.referencesForPosition(key).filter { !it.learned && it.references.none { ref -> ref.learned } }
                // Only references whose cacheExpiresAt is 0 are fused; a cell without a key gets
                // no match.
                val match = key?.let { ReferenceFusion.combine(it, references.filter { ref -> ref.cacheExpiresAt == 0L }) }
                // Every fresh cell goes into the JSON marked "exact" or "none", but only matched
                // cells with a key become observations, with level defaulting to 0.
                cells.put(SyncClient.cellJson(key, rsrp, cell.isRegistered, if (match == null) "none" else "exact", CellReading.timingAdvanceMeters(cell)).put("age_seconds", age))
                if (key != null && match != null) usable += Observation(key, match, signal?.level ?: 0, cell.isRegistered, age, CellReading.timingAdvanceMeters(cell), rsrp)
            }
            return cells to usable
        }
    }
}
