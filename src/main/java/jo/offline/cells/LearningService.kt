/*
 * Pairs the latest GPS fix with cell, Wi-Fi and neighbour readings and writes them to local
 * stores. While running, the ticker calls scan every 30 seconds. scan opens a CellScanBatch with
 * one slot per subscription and requests cells for each slot, and every callback, like the
 * 15-second timeout, calls finishBatch. finishBatch builds samples and fingerprints on the main
 * thread, saves them on a single worker thread, then posts the status text back to the
 * notification. The running flag, status text and generation counter, guarded by gate, let stop
 * and onDestroy void any callback or save still in flight.
 */
package jo.offline.cells

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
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
import java.util.concurrent.Executors
import kotlin.math.abs

/** Foreground service that pairs GPS fixes with cell, Wi-Fi and neighbour readings and stores them locally. */
class LearningService : Service(), LocationListener {
    private lateinit var store: LearningStore
    private lateinit var gps: LocationManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs saves one after another, so the store.close queued by onDestroy runs
     * only after the saves queued before it.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var wake: PowerManager.WakeLock? = null
    /**
     * fix holds the newest GPS fix. batch is non-null only while a scan is collecting, which makes
     * it scan's in-progress guard.
     */
    private var fix: TrainingFix? = null; private var batch: CellScanBatch<CellInfo>? = null
    /**
     * A negative value means no preferred subscription, and scan then passes null to
     * CellReader.subscriptions.
     */
    private var selected = -1
    /**
     * Bumped by each scan and by onDestroy. Callbacks and worker tasks capture it and drop their
     * work once it has moved on.
     */
    @Volatile private var generation = 0

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        super.onCreate(); store = LearningStore(this); gps = getSystemService(LocationManager::class.java)
        val channel = NotificationChannel(CHANNEL, "التعلّم المحلي بالخلفية", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
    private fun notification(): Notification {
        val immutable = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), immutable)
        // Request code 1 keeps this PendingIntent separate from the request-code-0 open intent.
        // The STOP action lands in onStartCommand.
        val stopIntent = PendingIntent.getService(this, 1, Intent(this, LearningService::class.java).setAction(STOP), immutable)
        return Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_cell).setContentTitle("التعلّم بالخلفية شغّال • GPS").setContentText(status).setStyle(Notification.BigTextStyle().bigText(status)).setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE).setVisibility(Notification.VISIBILITY_PRIVATE).addAction(Notification.Action.Builder(null, "إيقاف التعلّم", stopIntent).build()).build()
    }
    /**
     * Returns early once stopped, so a late save result cannot repost the notification. Otherwise
     * it reuses the same ID, and setOnlyAlertOnce keeps the update silent.
     */
    private fun publish(text: String) { if (!running) return; status = text; getSystemService(NotificationManager::class.java).notify(NOTIFICATION, notification()) }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start request shuts the learner down.
        stop(this)
        return Service.START_NOT_STICKY
    }
    private fun scan() {
        // Skips this tick while the previous batch is still collecting, so at most one batch
        // exists at a time.
        if (batch != null) return
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) { stopSelf(); return }
        val context = applicationContext; val subs = CellReader.subscriptions(context, selected.takeIf { it >= 0 })
        // Bumping generation here makes callbacks from any earlier scan fail their epoch check.
        WifiRadio.request(context); scanCount += 1; val epoch = ++generation
        batch = CellScanBatch(subs.indices.toSet(), CellInfo::getTimeStamp)
        // If a slot has not answered within 15 seconds, timeout expires the batch and retries
        // finishBatch.
        handler.postDelayed(timeout, 15_000L)
        subs.forEachIndexed { index, subscriptionId ->
            CellReader.request(context, subscriptionId) { result -> if (running && epoch == generation) { batch?.accept(index, result.cells, result.message); finishBatch() } }
        }
    }
    private val timeout = Runnable { batch?.expire(); finishBatch() }
    /**
     * Reschedules only after scanning and stops once running is false, so each post starts one
     * 30-second chain.
     */
    private val ticker = object : Runnable { override fun run() { if (!running) return; scan(); handler.postDelayed(this, 30_000L) } }
    override fun onLocationChanged(location: Location) {
        // Only GPS-provider fixes are kept. Missing accuracy becomes positive infinity, which
        // compares worse than any real accuracy.
        if (running && location.provider == LocationManager.GPS_PROVIDER) {
            fix = TrainingFix(location.latitude, location.longitude, if (location.hasAccuracy()) location.accuracy.toDouble() else Double.POSITIVE_INFINITY, location.elapsedRealtimeNanos, LocationEvidence.isSimulated(location))
        }
    }
    /**
     * This message shares the prefix that onDestroy checks, so it survives shutdown.
     */
    override fun onProviderDisabled(provider: String) { status = "توقف التعلّم: GPS غير مفعّل."; stopSelf() }
    override fun onProviderEnabled(provider: String) = Unit
    @Deprecated("Legacy callback") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    private fun finishBatch() {
        // Clearing batch and cancelling timeout before the work lets the next tick start a fresh
        // scan.
        val active = batch ?: return; if (!active.isComplete || !running) return; batch = null; handler.removeCallbacks(timeout)
        // The fix and sample time are captured here, so the worker saves the values current when
        // the batch finished.
        val epoch = generation; val trainingFix = fix; val sampled = SystemClock.elapsedRealtimeNanos()
        // Readings sharing a CellReading.key collapse into one entry.
        val cells = active.unique { CellReading.key(it) }.map { it.value }
        // Cells without a key are dropped. Unsupported cell types get Int.MAX_VALUE as dBm, and
        // timing advance is read only for registered cells.
        val samples = cells.mapNotNull { cell ->
            CellReading.key(cell)?.let { key ->
                val dbm = when (cell) { is CellInfoLte -> cell.cellSignalStrength.dbm; is CellInfoGsm -> cell.cellSignalStrength.dbm; is CellInfoWcdma -> cell.cellSignalStrength.dbm; is CellInfoNr -> cell.cellSignalStrength.dbm; else -> Int.MAX_VALUE }
                TrainingCell(key, dbm, cell.timeStamp, if (cell.isRegistered) CellReading.timingAdvanceMeters(cell) else null)
            }
        }
        // Neighbours come from every raw outcome and keep cells that pass CellReader.fresh and are
        // stamped within 5 seconds (5,000,000,000 ns) of the fix. For example, a cell 3.2 s from
        // the fix passes and one 6 s away fails. With no fix, every cell is rejected. Fingerprints
        // are then deduplicated by token.
        val neighbourReadings = active.outcomes.values.flatMap { outcome -> outcome.values.filter { CellReader.fresh(it, 5) && trainingFix != null && abs(it.timeStamp - trainingFix.elapsedNanos) <= 5_000_000_000L }.let(NeighbourFingerprint::fromCells).values }.distinctBy(Neighbour::token)
        worker.execute {
            // Holding gate makes the running/epoch check and the writes atomic against stop and
            // onDestroy, which clear running under the same lock.
            val result = synchronized(gate) {
                if (!running || epoch != generation) return@execute
                try {
                    // All three saves share one timestamp in seconds.
                    val epochSeconds = System.currentTimeMillis() / 1000
                    val added = store.save(trainingFix, samples, sampled, epochSeconds)
                    // Wi-Fi is read at save time, and use closes WifiLearning after each save.
                    val wifiAdded = WifiLearning(applicationContext).use { it.save(trainingFix, WifiRadio.read(applicationContext, 10L), sampled, epochSeconds) }
                    val neighbourAdded = store.saveFingerprints(trainingFix, neighbourReadings, sampled, epochSeconds)
                    "Wi-Fi: $wifiAdded مكان جديد • أضيفت $added عينة و$neighbourAdded بصمة جوار • المحفوظ ${store.count()} عينة و${store.fingerprintCount()} بصمة • ${samples.size} خلية معرّفة و${neighbourReadings.size} مجاورة. يلزم GPS ≤30 م ونقاط متباعدة 25 م."
                } catch (e: Exception) { "تعذر الحفظ: ${e.message}" }
            }
            // The status is published on the main thread only if nothing newer happened, while the
            // sync flush is always requested.
            handler.post { if (running && epoch == generation) publish(result) }; SyncClient.flushAsync(applicationContext, true)
        }
    }
    override fun onDestroy() {
        // A stop reason already set is kept. Otherwise the generic stopped text is written, and
        // the generation bump voids pending work.
        synchronized(gate) { if (running && !status.startsWith("توقف")) status = "التعلّم متوقف؛ القياسات محفوظة محليًا."; running = false; generation += 1 }
        handler.removeCallbacksAndMessages(null); batch = null; fix = null; try { gps.removeUpdates(this) } catch (_: Exception) {}; wake?.takeIf { it.isHeld }?.release(); wake = null; stopForeground(Service.STOP_FOREGROUND_REMOVE)
        // ExecutorService.shutdown still runs the queued close after pending saves.
        worker.execute { store.close() }; worker.shutdown(); super.onDestroy()
    }
    companion object {
        const val CHANNEL = "cell_learning"; const val NOTIFICATION = 90; const val STOP = "jo.offline.cells.STOP_LEARNING"
        private val gate = Any()
        /**
         * Other classes can read these values, but only this class writes them.
         */
        @Volatile var running = false; private set; @Volatile var scanCount = 0; private set
        @Volatile var status = "التعلّم متوقف؛ ابدأ من الشاشة ثم يمكنك إغلاقها. القياسات محفوظة محليًا."; private set
        /**
         * running is cleared under gate, so a save already in progress finishes and any later one
         * sees running false and skips.
         */
        fun stop(context: Context) { synchronized(gate) { running = false; status = "التعلّم متوقف؛ القياسات محفوظة محليًا." }; context.stopService(Intent(context, LearningService::class.java)) }
    }
}
