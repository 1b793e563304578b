/*
 * Decides whether the app may skip setup, and otherwise sends the user to SetupActivity. canEnter
 * reads the stored bundle and tour versions from private preferences and checks that the database
 * file exists. It then combines that result with the permission and location checks built by
 * readiness.
 */
package jo.offline.cells

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager

object SetupGate {
    /**
     * Preferences file holding the "bundle" and "tour" integers that canEnter compares against the
     * current versions.
     */
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("athar-setup", Context.MODE_PRIVATE)
    /**
     * isLocationEnabled reflects the system Location setting, which is separate from the
     * permission grant.
     */
    fun readiness(c: Context, database: Boolean) = SetupReadiness(
        database,
        c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED,
        c.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED,
        c.getSystemService(LocationManager::class.java).isLocationEnabled
    )

    // Setup is complete only with the current bundled database version installed,
    // all readiness checks passing and the current tour version seen.
    fun canEnter(c: Context): Boolean {
        val p = prefs(c)
        // A missing key reads as 0, and a matching version still fails if the database file is
        // absent.
        val database = p.getInt("bundle", 0) == BundledJordan.BUNDLE_VERSION &&
            c.getDatabasePath("jordan-cells.db").isFile
        return readiness(c, database).ready && p.getInt("tour", 0) == SetupTour.VERSION
    }

    /**
     * The destination name and the launching intent's data URI, as a string or null, travel as the
     * "next" and "pair_uri" extras.
     */
    fun redirect(activity: Activity, next: String = "main") {
        activity.startActivity(
            Intent(activity, SetupActivity::class.java)
                .putExtra("next", next)
                .putExtra("pair_uri", activity.intent.data?.toString())
        )
        // finish() closes the gated activity instead of leaving it behind setup.
        activity.finish()
    }
}
