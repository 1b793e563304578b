/*
 * Keeps a small JSON cache of validated cell-location rows in an atomic file and answers lookups
 * from it. Every public method takes one lock shared by all instances, then reads and validates
 * the file. While reading it drops expired rows and writes the rest back. parse is the single gate
 * for both stored and incoming data. persistent removes cache-derived references from an estimate,
 * so only non-expiring data is kept.
 */
package jo.offline.cells

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** JSON cache of Combain lookups kept in no-backup storage. */
class CombainCache(context: Context, name: String = "combain-cache.json") {
    private val file = AtomicFile(File(context.noBackupFilesDir, name))

    private fun read(now: Long): List<JSONObject> = try {
        // Any invalid row or parse error makes the whole file read as empty, and the next save
        // then replaces it.
        file.openRead().bufferedReader().use { text -> parse(JSONObject(text.readText()), now) }
    } catch (e: Exception) {
        emptyList()
    }

    private fun save(rows: List<JSONObject>) {
        // The whole document is rewritten each time; failWrite keeps the previous file intact
        // before the error propagates.
        val stream = file.startWrite()
        try {
            val text = JSONObject().put("schema_version", 1).put("cells", JSONArray(rows)).toString()
            stream.write(text.toByteArray())
            file.finishWrite(stream)
        } catch (e: Exception) {
            file.failWrite(stream)
            throw e
        }
    }

    fun merge(json: JSONObject, now: Long = System.currentTimeMillis()): Int = synchronized(lock) {
        // Incoming data is validated first, so an invalid payload throws before the stored file is
        // touched.
        val incoming = parse(json, now)
        // read yields an empty list when the file is missing or fails validation, so in that case
        // only the incoming rows are saved. Past parse's 100-row limit the oldest rows give way.
        val current = read(now) + incoming
        // Stored rows come before incoming ones, so an exact textual duplicate keeps its stored
        // position. For example, 90 stored rows plus 20 new unique rows give 110, and takeLast
        // keeps the last 100.
        val unique = LinkedHashSet<String>()
            .let { seen -> current.filter { seen.add(it.toString()) } }.takeLast(100)
        save(unique)
        unique.size
    }

    /** Atomically reads and removes expired Combain records under the shared cache lock. */
    fun snapshot(now: Long = System.currentTimeMillis()): List<JSONObject> = synchronized(lock) {
        // Saving the filtered list removes expired rows from disk.
        read(now).also(::save)
    }

    fun find(k: CellKey, now: Long = System.currentTimeMillis()): List<Match> = synchronized(lock) {
        // A row matches only if all five key fields are equal; the expired-row cleanup happens as
        // a side effect.
        val rows = read(now).also(::save).filter {
            it.getString("radio") == k.radio && it.getInt("mcc") == k.mcc &&
                it.getInt("mnc") == k.mnc && it.getInt("area") == k.area &&
                it.getLong("cell") == k.cell
        }
        rows.map { row ->
            val type = row.getString("fallback_type")
            val label = when (type) {
                "cidf" -> "بحث دون معرّف المنطقة"
                "mncf" -> "بحث دون رمز الشبكة"
                "lacf" -> "مركز منطقة الشبكة"
                "rncidf" -> "الجزء المشترك من معرّف الخلية"
                "nbcidf" -> "معرّف خلية مشابه"
                "ratf" -> "تقنية اتصال أخرى"
                "w4f" -> "جزء من معرّف الخلية"
                else -> "رد بمعرّف الخلية دون علامة بديل؛ غير متحقق ميدانيًا"
            }
            val expires = row.getLong("expires_at")
            Match(row.getDouble("lat"), row.getDouble("lon"), row.getLong("range"), 0L, 0L,
                source = "Combain • $type: $label • جُلب ${row.getString("retrieved_at")} • صالح حتى ${Instant.ofEpochMilli(expires)} • تاريخ القياس مجهول",
                areaFallback = type != "direct_response",
                cacheExpiresAt = expires, fallbackType = type)
        }
    }

    companion object {
        /**
         * The lock lives in the companion, so separate instances and file names still serialize
         * against each other.
         */
        private val lock = Any()

        fun parse(json: JSONObject, now: Long): List<JSONObject> {
            require(json.getInt("schema_version") == 1)
            // require throws IllegalArgumentException, and missing or mistyped fields throw
            // JSONException.
            val rows = json.getJSONArray("cells"); require(rows.length() <= 100)
            val cells = List(rows.length()) { rows.getJSONObject(it) }
            cells.forEach { row ->
                require(row.getString("source") == "Combain")
                val kind = row.getString("kind")
                require(kind == "provider_fallback" &&
                    row.getString("fallback_type") in setOf("cidf", "mncf", "lacf", "rncidf", "nbcidf", "ratf", "w4f") ||
                    kind == "provider_lookup" && row.getString("fallback_type") == "direct_response")
                require(row.getString("radio") == "LTE" && row.getInt("mcc") == 416 &&
                    row.getInt("mnc") in setOf(1, 3, 77))
                listOf("area" to 2_147_483_646L, "cell" to 268_435_455L, "range" to 100_000L)
                    .forEach { (name, limit) ->
                        require(row.getDouble(name) == row.getLong(name).toDouble() &&
                            row.getLong(name) in 0..limit)
                    }
                require(row.getLong("range") > 0 && row.getDouble("lat") in 29.0..33.6 &&
                    row.getDouble("lon") in 34.8..39.5)
                val retrieved = Instant.parse(row.getString("retrieved_at")).toEpochMilli()
                // Retrieval may be up to five minutes ahead of now. Expiry must fall between 1 ms
                // and 24 hours after retrieval.
                require(retrieved <= now + 5 * 60_000L &&
                    row.getLong("expires_at") in retrieved + 1..retrieved + 24 * 60 * 60_000L)
            }
            // Expiry filtering happens after validation, so an expired row must still be well
            // formed.
            return cells.filter { it.getLong("expires_at") > now }
        }

        /** Drops Wi-Fi sites and rebuilds the estimate from references not taken from the Combain cache. */
        fun persistent(estimate: Estimate?): Estimate? {
            var current = estimate ?: return null
            if (current.sites.any { it.key.radio == "WIFI" }) {
                current = PositionEstimator.estimate(current.sites.filter { it.key.radio != "WIFI" })
                    ?: return null
            }
            // An estimate with no cache-derived location is returned unchanged.
            if (current.sites.none { it.location.cacheExpiresAt > 0 }) return current
            val fused = current.sites.mapNotNull { observation ->
                val refs = observation.location.references.ifEmpty { listOf(observation.location) }
                    .filter { it.cacheExpiresAt == 0L }
                ReferenceFusion.combine(observation.key, refs)?.let { observation.copy(location = it) }
            }
            return PositionEstimator.estimate(fused)
        }
    }
}
