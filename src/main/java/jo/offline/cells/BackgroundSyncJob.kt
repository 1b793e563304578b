/*
 * Runs background sync as a JobService on a single worker thread. While no offline trial is
 * active, it tries to register the device if it is not paired. Once paired, it optionally flushes
 * queued data and, at most once per 24 hours on an unmetered network, refreshes the cell database
 * and saves the result text that AutomationActivity shows. schedule registers a one-shot job 24002
 * and a periodic job 24001, both handled by this service.
 */
package jo.offline.cells

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.Executors

class BackgroundSyncJob : JobService() {
    /**
     * Volatile because onStopJob writes it on the main thread and the worker reads it.
     */
    @Volatile private var stopped = false
    private val worker = Executors.newSingleThreadExecutor()

    override fun onStartJob(params: JobParameters): Boolean {
        stopped = false
        worker.execute {
            val store = SyncStore.get(applicationContext)
            val prefs = getSharedPreferences("automation", MODE_PRIVATE)
            var retry = false
            if (!OfflineTrial.active && !store.paired) {
                SyncClient.ensureRegistered(applicationContext)
            }
            // Paired is checked again after the registration attempt rather than reusing the first
            // check.
            if (!OfflineTrial.active && store.paired) {
                if (store.autoSend) retry = SyncClient.flush(applicationContext).error != null
                val connectivity = getSystemService(ConnectivityManager::class.java)
                // 86_400_000 ms is 24 hours; with no stored attempt, the default of 0 makes the
                // download due at once.
                val downloadDue = System.currentTimeMillis() - prefs.getLong("download_attempt", 0) > 86_400_000L
                if (prefs.getBoolean("download", false) && !connectivity.isActiveNetworkMetered &&
                    downloadDue && !stopped) {
                    // The attempt time is saved before downloading, so a failed or interrupted
                    // download still waits a day before the next try.
                    prefs.edit().putLong("download_attempt", System.currentTimeMillis()).apply()
                    val result = SyncClient.updateCellDatabase(applicationContext)
                    prefs.edit().putString("download_result", result).apply()
                }
            }
            // retry is true only when flush reported an error. After onStopJob this call is
            // skipped, because returning true there already asks for a reschedule.
            if (!stopped) jobFinished(params, retry)
        }
        // True tells the scheduler the work goes on asynchronously until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters) = true.also { stopped = true }
    override fun onDestroy() { worker.shutdown(); super.onDestroy() }

    companion object {
        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            if (scheduler.getPendingJob(24002) == null) {
                scheduler.schedule(JobInfo.Builder(24002, ComponentName(context, BackgroundSyncJob::class.java))
                    .setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build())
            }
            val periodic = scheduler.getPendingJob(24001)
            // Reschedules when the periodic job is absent or not persisted, replacing it under the
            // same id with a 15-minute period.
            if (periodic?.isPersisted != true) {
                scheduler.schedule(JobInfo.Builder(24001, ComponentName(context, BackgroundSyncJob::class.java))
                    .setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000L).build())
            }
        }
    }
}
