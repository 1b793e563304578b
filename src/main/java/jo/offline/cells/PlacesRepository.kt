/*
 * Keeps a JSON place index on the device and refreshes it from a server. Readers get the synced
 * snapshot in app storage when it parses, or else the bundled asset. sync asks for a version
 * descriptor, downloads the index into a temp file while counting and hashing it, and after every
 * check passes renames it over the snapshot. The "places-sync" preferences hold the accepted
 * version and the time of the last check. sync is synchronized, so only one call at a time writes
 * the shared temp file.
 */
package jo.offline.cells

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object PlacesRepository {
    private fun snapshot(c: Context): File =
        File(c.filesDir, "places-synced.json")

    /**
     * The snapshot's modification time changes with each successful rename, so callers can compare
     * it to notice a new index; it is 0 when there is no snapshot.
     */
    fun revision(c: Context): Long = snapshot(c)
        .takeIf(File::isFile)?.lastModified() ?: 0L

    fun read(c: Context): JSONObject {
        val file = snapshot(c)
        if (file.isFile) {
            try {
                return JSONObject(file.readText(Charsets.UTF_8))
            } catch (e: Exception) {
                // Unreadable synced snapshot: fall back to the bundled asset.
            }
        }
        // Any failure here propagates, since there is no further fallback.
        val source = c.assets.open("places-offline.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        return JSONObject(source)
    }

    @Synchronized
    fun sync(c: Context, base: String, token: String) {
        val prefs = c.getSharedPreferences("places-sync", Context.MODE_PRIVATE)
        // 21,600,000 ms is six hours; a check recorded two hours ago gives 7,200,000 and returns
        // at once.
        if (System.currentTimeMillis() -
            prefs.getLong("checked", 0L) < 21_600_000L) return

        val metaConnection = syncOpen(
            base, token, "/api/device/places-index/version"
        )
        val meta = try {
            // A 404 returns without recording "checked", so the next call asks the server again.
            if (metaConnection.responseCode == 404) return
            if (metaConnection.responseCode != 200) {
                throw IllegalStateException(
                    "Place index status ${metaConnection.responseCode}"
                )
            }
            JSONObject(
                metaConnection.inputStream.bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
            )
        } finally {
            metaConnection.disconnect()
        }

        val version = meta.getString("version")
        // The download is skipped only when the snapshot file still exists; a deleted snapshot is
        // fetched again even if the version matches.
        if (prefs.getString("version", null) == version && snapshot(c).isFile) {
            prefs.edit().putLong("checked", System.currentTimeMillis()).apply()
            return
        }
        val expected = meta.getLong("bytes")
        // Zero, negative and over-50,000,000 sizes are all rejected before any download.
        if (expected !in 1..50_000_000) {
            throw IllegalStateException("Place index too large")
        }

        val temp = File(c.filesDir, "places-sync.tmp")
        val connection = syncOpen(base, token, "/api/device/places-index")
        try {
            if (connection.responseCode != 200) {
                throw IllegalStateException("Place index download failed")
            }
            var copied = 0L
            val digest = MessageDigest.getInstance("SHA-256")
            connection.inputStream.use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // Stopping as soon as the count passes the declared size keeps the temp
                        // file within that size.
                        if (copied > expected) {
                            throw IllegalStateException("Check failed.")
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            if (copied != expected) {
                throw IllegalStateException("Check failed.")
            }
            // The version string is the lowercase hex SHA-256 of the index.
            val bytes = digest.digest()
            // Two hex digits per byte give 64 characters for SHA-256.
            val hex = bytes.joinToString("") { "%02x".format(it) }
            if (hex != version) {
                throw IllegalStateException("Place index hash mismatch")
            }

            val json = JSONObject(temp.readText(Charsets.UTF_8))
            if (json.getJSONArray("places").length() <= 0) {
                throw IllegalStateException("Check failed.")
            }
            // Preferences are updated only after this succeeds, so a failed run leaves the old
            // version recorded.
            if (!temp.renameTo(snapshot(c))) {
                throw IllegalStateException("Could not activate place index")
            }
            prefs.edit().putString("version", version)
                .putLong("checked", System.currentTimeMillis()).apply()
        } finally {
            connection.disconnect()
            // After a successful rename the temp file is gone; on any failure the partial file is
            // removed here.
            if (temp.exists()) temp.delete()
        }
    }

    private fun syncOpen(
        base: String,
        token: String,
        path: String
    ): HttpURLConnection {
        val connection = URL("$base$path").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.connectTimeout = 15_000
        connection.readTimeout = 45_000
        return connection
    }
}
