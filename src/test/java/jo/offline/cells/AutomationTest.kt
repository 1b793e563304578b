/*
 * Checks that ticking the second checkbox on the automation screen sets the "download" preference
 * and leaves two jobs pending in the JobScheduler. It then runs BackgroundSyncJob by hand against
 * a local sync stub. The first run must empty the paired device's queue and write a download
 * result. The second run happens after that result is cleared and the last-sync time is reset. It
 * must sync again without writing a new download result.
 */
package jo.offline.cells

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.os.PersistableBundle
import android.widget.CheckBox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutomationTest : Host() {
    /**
     * Uses job id 24001, one of the two ids the scheduling assertion expects, with empty extras,
     * so onStartJob sees a plain run of that job.
     */
    private fun run(job: BackgroundSyncJob) =
        job.onStartJob(JobParameters(null, null, 24001, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null))

    @Test
    fun optionsScheduleTheJobThatSendsTheQueueAndDownloadsOnceADay() {
        finishSetup()
        val prefs = app.getSharedPreferences("automation", 0)
        val automation = launch(AutomationActivity::class.java)
        // Index 1 is the second CheckBox in the pre-order walk from Host.views.
        views(automation.window.decorView).filterIsInstance<CheckBox>()[1].performClick()
        assertTrue(prefs.getBoolean("download", false))
        assertEquals(setOf(24001, 24002), app.getSystemService(JobScheduler::class.java).allPendingJobs.map { it.id }.toSet())

        network(up = true)
        SyncStub().use { stub ->
            SyncClient.pair(app, stub.url, stub.code, "")
            val store = SyncStore.get(app)
            store.enqueue("readings", JSONObject().put("client_id", "r1").put("observed_at", 1L).put("cells", org.json.JSONArray()))
            val job = Robolectric.buildService(BackgroundSyncJob::class.java).create().get()
            run(job)
            // The job's work finishes off the main thread, so this polls for up to 30 s until a
            // download result is written.
            until(30_000) { prefs.getString("download_result", null) != null }
            assertEquals(0L, store.pendingCount())
            assertTrue(prefs.getString("download_result", "")!!.startsWith("حُدّثت قاعدة الخلايا من الخادم"))

            // commit() writes synchronously, so the job cannot read the old result.
            prefs.edit().remove("download_result").commit()
            // Zeroing lastSyncAt lets the following wait tell when the second run has synced.
            store.lastSyncAt = 0
            run(job)
            until(30_000) { store.lastSyncAt > 0 }
            // Gives a late write a short window before checking that the second run wrote no
            // download result.
            Thread.sleep(200)
            assertNull(prefs.getString("download_result", null))
        }
    }
}
