/*
 * Treats a location fix as simulated when it comes from a mock provider or when the device's
 * build, model or hardware strings match common emulator values.
 */
package jo.offline.cells

import android.location.Location
import android.os.Build

/** Flags locations that come from a mock provider or from an emulator build. */
internal object LocationEvidence {
    fun isSimulated(location: Location): Boolean =
        location.isFromMockProvider || Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") || Build.MODEL.contains("sdk_gphone") ||
            Build.MODEL.contains("Android SDK") || Build.HARDWARE in setOf("goldfish", "ranchu")
}
