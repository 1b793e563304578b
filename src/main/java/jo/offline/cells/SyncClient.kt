/*
 * Uploads locally queued cell reports and reading batches to a sync server and pulls server-side
 * data back into local stores. Every request goes through `request`, which adds the bearer token
 * and turns non-2xx replies into `HttpException`. `pair` and `ensureRegistered` put credentials
 * into `SyncStore`, and `flush`, `updateDelta` and `updateCellDatabase` later read them back.
 * `flush` and registration share one lock, and `flushAsync` queues work on a single background
 * thread, so flushes never overlap. The builder functions at the end produce the JSON payloads
 * that are later read back from the pending queue.
 */
package jo.offline.cells

import android.content.Context
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** HTTP client for the sync server. */
object SyncClient {
    /**
     * Used only by `ensureRegistered` for automatic registration; `pair` instead uses the URL the
     * technician typed.
     */
    const val DEFAULT_SERVER = "https://sync.example"
    // Sent as app_version on register, pair and heartbeat, and in the User-Agent.
    const val APP_VERSION = "0.51.1"

    /**
     * `reports` and `samples` count queued rows accepted in one flush; `error` is null only when
     * the flush reached the end of the queue.
     */
    data class Outcome(val reports: Int, val samples: Int, val error: String?)

    /** Thrown for non-2xx responses; [code] decides how callers treat it (e.g. 401 = unpaired). */
    class HttpException(val code: Int, message: String) : IOException(message)

    /**
     * With one thread, queued `flushAsync` jobs run one at a time in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Guards the credential writes in `pair` and all of `flush` and `ensureRegistered`. `flush`
     * calls `ensureRegistered` while already holding it, which works because JVM monitors are
     * reentrant.
     */
    private val lock = Any()

    /**
     * Set only when `flush` drains the queue or ends in an exception; its early returns leave the
     * previous value.
     */
    @Volatile var lastOutcome: Outcome? = null
        private set

    /**
     * True only while the upload loop in `flush` runs, and cleared in its `finally`.
     */
    @Volatile var busy: Boolean = false
        private set

    /**
     * Normalizes whatever the technician typed into an http(s) base URL. A missing scheme
     * defaults to https.
     */
    fun normalizeUrl(input: String): String {
        var url = input.trim().trimEnd('/')
        if (url.isEmpty()) throw IllegalArgumentException("أدخل عنوان الخادم")
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://$url"
        }
        // The `URL` constructor throws `MalformedURLException`, which is an `IOException` and not
        // an `IllegalArgumentException`, so `pair` reports it through its generic branch.
        URL(url) // validate
        return url
    }

    fun post(url: String, token: String?, body: JSONObject, timeoutMs: Int = 20000): JSONObject {
        return request("POST", url, token, body, timeoutMs)
    }

    fun get(url: String, token: String?, timeoutMs: Int = 30000): JSONObject {
        return request("GET", url, token, null, timeoutMs)
    }

    private fun request(
        method: String, url: String, token: String?, body: JSONObject?, timeoutMs: Int
    ): JSONObject {
        // The resulting `IllegalStateException` reaches callers as a generic failure: the
        // connection message in `pair` and the unreachable-server message in `flush`.
        if (OfflineTrial.active) throw IllegalStateException("المزامنة موقوفة أثناء اختبار عدم الاتصال")
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = method
            connection.connectTimeout = 10000
            connection.readTimeout = timeoutMs
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "CellLocator/${APP_VERSION} Android/${Build.VERSION.RELEASE}")
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // For error codes `errorStream` can be null. The text then becomes empty and the
            // exception message falls back to "HTTP <code>".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.let { InputStreamReader(it, Charsets.UTF_8).buffered().use { r -> r.readText() } }.orEmpty()
            // A body that is not JSON is treated like an empty object, so the status code still
            // decides the outcome and the body never causes a parse error.
            val json = try {
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } catch (_: Exception) {
                JSONObject()
            }
            if (code !in 200..299) {
                // The server's "error" field becomes the exception message, and callers such as
                // `pair` show it directly to the user.
                throw HttpException(code, json.optString("error", "HTTP $code"))
            }
            json
        } finally {
            connection.disconnect()
        }
    }

    /** Pairs with a code; returns null on success or a user-facing Arabic error. */
    fun pair(context: Context, serverInput: String, code: String, name: String): String? {
        val store = SyncStore.get(context)
        return try {
            val url = normalizeUrl(serverInput)
            val body = JSONObject()
                .put("code", code.trim())
                .put("name", name.trim().ifEmpty { "${Build.MANUFACTURER} ${Build.MODEL}" })
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("android_version", Build.VERSION.RELEASE)
                .put("app_version", APP_VERSION)
            val json = post("$url/api/devices/pair", null, body)
            // The pairing request runs outside the lock. Only the credential writes are grouped
            // under it, so a `flush` holding the lock does not read a half-written set.
            synchronized(lock) {
                store.serverUrl = url
                store.deviceToken = json.getString("device_token")
                store.deviceId = json.getLong("device_id")
                store.deviceName = body.getString("name")
                // The null fallback leaves the owner null when the reply has no "owner" field.
                store.owner = json.optString("owner", null)
                store.lastError = null
            }
            null
        } catch (e: HttpException) {
            e.message
        } catch (e: IllegalArgumentException) {
            e.message
        } catch (e: Exception) {
            "تعذر الاتصال بالخادم: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /** Registers this installation with [DEFAULT_SERVER]; returns null on success or a user-facing error. */
    fun ensureRegistered(context: Context): String? = synchronized(lock) {
        val store = SyncStore.get(context)
        // Nothing to do when already paired, whether that came from manual pairing or an earlier
        // registration.
        if (store.paired) return null
        if (OfflineTrial.active) return "التسجيل مؤجل أثناء تجربة عدم الاتصال"
        val autoRegistration = context.getSharedPreferences("auto-registration", Context.MODE_PRIVATE)
        // Once blocked (after a 403 or an unpair), no device token is created automatically;
        // the manual pairing screen can retry.
        if (autoRegistration.getBoolean("blocked", false)) return "التسجيل أوقفه المستخدم أو المسؤول؛ استخدم شاشة الربط لإعادة المحاولة"
        // The secret is 32 random bytes written as 64 hex characters. It is saved with a
        // synchronous `commit` before the request, so every retry sends the same secret.
        val secret = autoRegistration.getString("secret", null) ?: ByteArray(32)
            .also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
            .also { autoRegistration.edit().putString("secret", it).commit() }
        return try {
            // The device name is capped at 60 characters and is sent both as the name and as the
            // model.
            val name = "${Build.MANUFACTURER} ${Build.MODEL}".take(60)
            val body = JSONObject()
                .put("installation_secret", secret)
                .put("name", name)
                .put("model", name)
                .put("android_version", Build.VERSION.RELEASE)
                .put("app_version", APP_VERSION)
            // Always posts to `DEFAULT_SERVER`, ignoring any URL typed for manual pairing.
            val json = post("$DEFAULT_SERVER/api/devices/register", null, body)
            store.serverUrl = DEFAULT_SERVER
            store.deviceToken = json.getString("device_token")
            store.deviceId = json.getLong("device_id")
            store.deviceName = name
            store.owner = json.optString("owner")
            store.lastError = null
            null
        } catch (e: Exception) {
            // Only a 403 sets the "blocked" flag permanently. Network failures and other codes
            // leave it clear, so the next flush tries again. The message is also stored as
            // `lastError`.
            if (e is HttpException && e.code == 403) autoRegistration.edit().putBoolean("blocked", true).apply()
            ("التسجيل التلقائي بانتظار الاتصال أو قبول الخادم: ${e.message}").also { store.lastError = it }
        }
    }

    /**
     * Revokes or forgets this installation and blocks automatic re-registration, so the next
     * flush does not mint a new token from the installation secret.
     */
    fun unpair(context: Context, notifyServer: Boolean) {
        val store = SyncStore.get(context)
        val url = store.serverUrl
        val token = store.deviceToken
        // The server is told only when credentials exist, and a failed notice is ignored, so
        // unpairing always completes locally.
        if (notifyServer && url != null && token != null) {
            try { post("$url/api/device/unpair", token, JSONObject()) } catch (_: Exception) {}
        }
        // Sets the same "blocked" flag that `ensureRegistered` checks, which stops it from
        // re-registering with the saved secret.
        context.getSharedPreferences("auto-registration", Context.MODE_PRIVATE)
            .edit().putBoolean("blocked", true).apply()
        store.unpair(true)
    }

    /** Runs the flush on the background executor. */
    fun flushAsync(
        context: Context,
        auto: Boolean = false,
        minIntervalMs: Long = 0,
        onDone: ((Outcome) -> Unit)? = null
    ) {
        // The queued task keeps only the application context, not the caller's.
        val appContext = context.applicationContext
        executor.execute {
            val store = SyncStore.get(appContext)
            // Registration runs even for automatic flushes, before the `autoSend` check. A
            // registration error is reported through `onDone`.
            if (!store.paired) {
                val registrationError = ensureRegistered(appContext)
                if (registrationError != null) {
                    onDone?.invoke(Outcome(0, 0, registrationError))
                    return@execute
                }
            }
            // An automatic flush with `autoSend` off returns without calling `onDone`.
            if (auto && !store.autoSend) return@execute
            // A flush is skipped only when it is too soon and nothing is pending. For example,
            // with a 15-minute minimum, a sync 5 minutes ago and 0 pending rows it is skipped;
            // with 3 pending rows it runs.
            if (minIntervalMs > 0 &&
                System.currentTimeMillis() - store.lastSyncAt < minIntervalMs &&
                store.pendingCount() == 0L
            ) return@execute
            val result = flush(appContext)
            onDone?.invoke(result)
        }
    }

    /**
     * Uploads everything pending with this device's token, then sends a heartbeat and pulls
     * server-side state.
     */
    fun flush(context: Context): Outcome { synchronized(lock) {
        // The whole body holds `lock`. Returns early, without touching `lastOutcome`, during the
        // offline trial, when registration fails or when credentials are missing.
        if (OfflineTrial.active) return Outcome(0, 0, "اختبار عدم الاتصال جارٍ")
        val store = SyncStore.get(context)
        if (!store.paired) {
            ensureRegistered(context)?.let { return Outcome(0, 0, it) }
        }
        val url = store.serverUrl
        val token = store.deviceToken
        if (url == null || token == null) return Outcome(0, 0, "الجهاز غير مرتبط بالخادم")
        // Stage tracks before reading the pending queue.
        TrackStore(context).use { it.stage(context) }

        // The loop stages tracks, takes up to 100 pending rows, uploads them, removes them and
        // repeats. Once a pass finds the queue empty, it runs the heartbeat and the pulls and then
        // returns.
        busy = true
        var reportsSent = 0
        var samplesSent = 0
        try {
            while (true) {
                // Tracks are staged again on every pass, so tracks finished during a long upload
                // join the queue before it is seen as empty.
                TrackStore(context).use { it.stage(context) }
                val batch = store.pending(100)
                if (batch.isEmpty()) {
                    // The heartbeat is the first request on the empty-queue path. If it fails, the
                    // flush ends in the outer catch before any pull runs.
                    val battery = battery(context)
                    val heartbeat = JSONObject()
                        .put("battery", battery ?: JSONObject.NULL)
                        .put("learning_running", LearningService.running)
                        .put("app_version", APP_VERSION)
                    post("$url/api/device/heartbeat", token, heartbeat)
                    val unmatched = store.unmatched()
                    // Unmatched cells are cleared only after the server accepted them. A failed
                    // post keeps them for the next flush.
                    if (unmatched.length() > 0) {
                        post("$url/api/device/unmatched", token, JSONObject().put("cells", unmatched))
                        store.clearUnmatched()
                    }
                    try {
                        // Errors from places sync never fail the flush; the message is only
                        // recorded under "places-sync".
                        PlacesRepository.sync(context, url, token)
                    } catch (e: Exception) {
                        context.getSharedPreferences("places-sync", Context.MODE_PRIVATE)
                            .edit().putString("last_error", e.message).apply()
                    }
                    // Diagnostics endpoints are optional; a 404 is ignored and keeps the last
                    // stored copy.
                    for (endpoint in listOf("lookup-status", "sos-status")) {
                        try {
                            val status = get("$url/api/device/$endpoint", token)
                            context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit()
                                .putString(endpoint, status.toString())
                                .putLong("updated", System.currentTimeMillis())
                                .apply()
                        } catch (error: HttpException) {
                            // Any error other than 404 goes to the outer catch, which fails the
                            // flush after the heartbeat and the earlier pulls already succeeded.
                            if (error.code != 404) throw error
                        }
                    }
                    try {
                        val external = get("$url/api/device/external-cells", token)
                        // A 200 response replaces the local external-cell store with the server's
                        // copy.
                        ExternalCellStore(context).use { it.replace(external) }
                    } catch (error: HttpException) {
                        if (error.code != 404) throw error
                    }
                    // Pull the server's Combain cache; a 404 means the server does not support it.
                    try {
                        val combain = get("$url/api/device/combain-cache", token)
                        // A success clears any earlier "error" entry; a failure leaves the merged
                        // data as it was.
                        CombainCache(context).merge(combain)
                        context.getSharedPreferences("combain-status", Context.MODE_PRIVATE).edit()
                            .putString("status", combain.optJSONObject("status")?.toString())
                            .putLong("synced_at", System.currentTimeMillis()).remove("error").apply()
                    } catch (error: Exception) {
                        // Keep the previous Combain data and record why the sync failed; only a
                        // 404 is tolerated, any other error fails the flush.
                        val unsupported = error is HttpException && error.code == 404
                        context.getSharedPreferences("combain-status", Context.MODE_PRIVATE).edit()
                            .putString("error", if (unsupported) "الخادم لا يدعم حالة Combain بعد" else "تعذرت مزامنة Combain؛ البيانات الصالحة السابقة محفوظة")
                            .apply()
                        if (!unsupported) throw error
                    }
                    // The delta is pulled at most once an hour, since 60 × 60 × 1000 = 3,600,000
                    // ms.
                    if (System.currentTimeMillis() - store.deltaAt > 60 * 60 * 1000) {
                        updateDelta(context, store, url, token)
                    }
                    // `lastSyncAt` is set only here, so `minIntervalMs` in `flushAsync` measures
                    // time from the last complete flush.
                    store.lastSyncAt = System.currentTimeMillis()
                    store.lastError = null
                    return Outcome(reportsSent, samplesSent, null).also { lastOutcome = it }
                }
                // Rows are archived when they are GPS rows, or when they are neither readings nor
                // marked radio-only. They are still part of the batch and are removed with it
                // below.
                val excludedByPolicy = batch.filter {
                    it.kind == "gps" ||
                        (it.kind != "readings" && JSONObject(it.payload).optString("position_policy") != "radio_only_v1")
                }
                store.archiveByPolicy(excludedByPolicy)
                // Every queued payload must parse; a malformed row fails the flush.
                val payloads = JSONArray()
                // The parsed array itself is not sent; building it makes any malformed payload
                // throw before any request is made.
                batch.forEach { payloads.put(JSONObject(it.payload)) }
                try {
                    // Each "readings" row is one payload and counts as one sample. All of them go
                    // in a single request.
                    val readingBatches = batch.filter { it.kind == "readings" }
                    // Reports are SOS rows plus radio-only rows other than readings and GPS. For
                    // example, a batch with 2 readings rows, 3 radio-only estimates and 1 GPS row
                    // posts 2 readings and 3 reports and archives the GPS row.
                    val reports = batch.filter {
                        it.kind != "readings" &&
                            it.kind != "gps" && (it.kind == "sos" || JSONObject(it.payload).optString("position_policy") == "radio_only_v1")
                    }
                    if (readingBatches.isNotEmpty()) {
                        val readings = JSONArray()
                        readingBatches.forEach { readings.put(JSONObject(it.payload)) }
                        post("$url/api/device/readings", token, JSONObject().put("readings", readings))
                    }
                    if (reports.isNotEmpty()) {
                        val array = JSONArray()
                        reports.forEach { pending ->
                            // Rows without the radio-only policy are stripped of coordinates
                            // before sending.
                            val json = JSONObject(pending.payload)
                            // Given the filter above, a report lacking the radio-only policy can
                            // only be an SOS row, so this is where SOS coordinates are dropped.
                            if (json.optString("position_policy") != "radio_only_v1") {
                                json.remove("lat"); json.remove("lon"); json.remove("radius_m")
                                json.put("position_policy", "radio_only_v1")
                            }
                            array.put(json)
                        }
                        post("$url/api/device/reports", token, JSONObject().put("reports", array))
                    }
                    // Record the last SOS sent, for Diagnostics.
                    batch.filter { it.kind == "sos" }.lastOrNull()
                        ?.let { context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit()
                            .putString("sos_received", it.payload).putLong("sos_received_at", System.currentTimeMillis()).apply() }
                    // Delete only after the requests above have been accepted.
                    store.remove(batch.map { it.id })
                    // Counts only rows that were sent; archived rows are removed without being
                    // counted.
                    reportsSent += reports.size
                    samplesSent += readingBatches.size
                } catch (error: HttpException) {
                    // `attempts` is read as stored on each row. With every row of the batch
                    // exhausted, the loop moves on; otherwise the 400 error ends the flush.
                    if (error.code == 400) {
                        // Rows rejected three times are dropped so a bad row cannot block the
                        // rest of the queue; the others are marked failed.
                        val exhausted = batch.filter { it.attempts >= 3 }
                        val failed = batch.filterNot { it.attempts >= 3 }
                        store.remove(exhausted.map { it.id })
                        store.markFailed(failed.map { it.id }, error.message ?: "400")
                        // `continue` is used only when every row was dropped. The removed rows
                        // cannot come back, so the loop does not repeat the same batch.
                        if (failed.isEmpty()) continue
                    }
                    throw error
                }
            }
        } catch (e: HttpException) {
            // The upload loop, the heartbeat and the pulls all report HTTP errors here. Rows
            // already removed in earlier passes stay counted in the returned totals.
            val message = when (e.code) {
                // A 401 clears the token, so the next flush finds it missing.
                401 -> { store.deviceToken = null; "ألغى الخادم ربط هذا الجهاز؛ اربطه برمز جديد." }
                403 -> "رفض الخادم الجهاز: ${e.message}"
                else -> "رفض الخادم الطلب (${e.code}): ${e.message}"
            }
            store.lastError = message
            return Outcome(reportsSent, samplesSent, message).also { lastOutcome = it }
        } catch (e: Exception) {
            // Covers network errors, JSON errors from malformed payloads or missing reply fields,
            // and the offline-trial refusal from `request`.
            val message = "تعذر الوصول للخادم: ${e.message ?: e.javaClass.simpleName}"
            store.lastError = message
            return Outcome(reportsSent, samplesSent, message).also { lastOutcome = it }
        } finally {
            // `busy` is cleared however the loop ends.
            busy = false
        }
    } }

    /**
     * Pulls the cell-database delta using the stored `ETag` and imports it into `CellDatabase`.
     * Every failure is swallowed, so it never fails a flush.
     */
    private fun updateDelta(context: Context, store: SyncStore, url: String, token: String) {
        if (OfflineTrial.active) return
        val connection = URL("$url/api/device/celldb/delta").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 60000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("User-Agent", "CellLocator/${APP_VERSION} Android/${Build.VERSION.RELEASE}")
            // The stored `ETag` is sent exactly as received, with no extra quoting.
            store.deltaVersion?.let { connection.setRequestProperty("If-None-Match", it) }
            when (connection.responseCode) {
                200 -> {
                    // The provenance label depends on the `X-CellDB-Provenance` header. Any other
                    // value, or a missing header, gets the unverified-server label.
                    val accepted = CellDatabase(context).use { database ->
                        connection.inputStream.use {
                            database.importCsv(
                                it,
                                false,
                                true,
                                if (connection.getHeaderField("X-CellDB-Provenance") == "opencellid")
                                    "OpenCelliD — تحديث الخادم" else "مرجع خادم — مصدر خارجي غير موثق على الهاتف"
                            ).accepted
                        }
                    }
                    // The new `ETag` and the accepted count are saved only after the import
                    // finished without throwing.
                    store.deltaVersion = connection.getHeaderField("ETag")
                    store.deltaCells = accepted
                }
                204 -> {
                    // No delta on the server: forget the stored revision.
                    store.deltaVersion = null
                    store.deltaCells = 0
                }
                else -> Unit
            }
            // Any status reaches this line, including 304 or an error code, so it also waits an
            // hour before the next try. Only an exception skips it.
            store.deltaAt = System.currentTimeMillis()
        } catch (_: Exception) {
            // A failed delta leaves deltaAt unchanged, so the next flush tries again.
        } finally {
            connection.disconnect()
        }
    }

    /** Downloads the cell database from the server and returns a user-facing Arabic status. Synchronized so refreshes cannot overlap. */
    @Synchronized
    fun updateCellDatabase(context: Context, region: String? = null): String {
        // Only the two named regions or null are accepted; anything else throws
        // `IllegalArgumentException` to the caller.
        require(region == null || region in setOf("amman", "abudhabi"))
        if (OfflineTrial.active) return "اختبار عدم الاتصال جارٍ"
        val store = SyncStore.get(context)
        val url = store.serverUrl
        val token = store.deviceToken
        if (url == null || token == null) return "الجهاز غير مرتبط بالخادم"
        // The download is written to the cache file first and imported from there; the `finally`
        // always deletes it.
        val tmp = File(context.cacheDir, "celldb-download.csv")
        return try {
            val suffix = region?.let { "?region=$it" } ?: ""
            val connection = URL("$url/api/device/celldb$suffix").openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 10000
                connection.readTimeout = 120000
                connection.setRequestProperty("Authorization", "Bearer $token")
                // The full database keeps its version in `SyncStore`. Each region keeps its own
                // under its name in the "regions" preferences.
                val tag = if (region == null) store.celldbVersion else context.getSharedPreferences("regions", Context.MODE_PRIVATE).getString(region, null)
                // The stored tag is wrapped in double quotes for `If-None-Match`.
                tag?.let { connection.setRequestProperty("If-None-Match", "\"$it\"") }
                val code = connection.responseCode
                // A 304 only refreshes the timestamp, and the version tag stays unchanged.
                if (code == 304) {
                    if (region == null) store.celldbAt = System.currentTimeMillis()
                    else context.getSharedPreferences("regions", Context.MODE_PRIVATE).edit()
                        .putLong("${region}_updated", System.currentTimeMillis()).apply()
                    return "البيانات مطابقة لنسخة الخادم؛ لا حاجة لتنزيل جديد."
                }
                if (code !in 200..299) return "رفض الخادم ($code)"
                // The whole body is copied before importing, so a broken download fails before any
                // rows are imported.
                tmp.outputStream().use { out -> connection.inputStream.use { it.copyTo(out) } }
                val newVersion = connection.getHeaderField("X-CellDB-Version")
                // The count is read from a second `CellDatabase` instance after the import, so it
                // reflects the total rows and not just the new ones.
                val (result, total) = CellDatabase(context).use { db ->
                    val imported = tmp.inputStream().use {
                        db.importCsv(it, false, true, "مرجع خادم — مصدر خارجي غير موثق على الهاتف")
                    }
                    imported to CellDatabase(context).use { it.count() }
                }
                // A missing `X-CellDB-Version` header stores a null version, so the next request
                // sends no `If-None-Match`.
                if (region == null) {
                    store.celldbVersion = newVersion
                    store.celldbAt = System.currentTimeMillis()
                } else {
                    context.getSharedPreferences("regions", Context.MODE_PRIVATE).edit()
                        .putString(region, newVersion).putLong("${region}_updated", System.currentTimeMillis())
                        .putLong("${region}_records", result.accepted).apply()
                }
                "حُدّثت قاعدة الخلايا من الخادم: ${result.accepted} سجل مُعالج، $total خلية الآن (نسخة ${newVersion ?: "?"})"
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            "تعذر التحديث: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            tmp.delete()
        }
    }

    /** Current battery percent, or null when unavailable or out of range. */
    fun battery(context: Context): Int? {
        // `getIntProperty` can report unsupported or invalid values. Anything outside 0..100, and
        // the -1 used when there is no `BatteryManager`, becomes null.
        return try {
            val manager = context.getSystemService(BatteryManager::class.java)
            val level = manager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
            level.takeIf { it in 0..100 }
        } catch (_: Exception) {
            null
        }
    }

    /** Fields common to every report. */
    private fun base(kind: String, observedAtMs: Long, battery: Int?) = JSONObject()
        .put("position_policy", "radio_only_v1")
        .put("client_id", UUID.randomUUID().toString())
        .put("kind", kind)
        .put("observed_at", observedAtMs)
        .put("battery", battery ?: JSONObject.NULL)

    /**
     * Adds the estimate's coordinates and radius to the common fields. Because `base` marks it
     * radio-only, `flush` sends it as a report with its coordinates kept.
     */
    fun estimateReport(e: Estimate, cells: JSONArray, observedAtMs: Long, battery: Int?) =
        base("estimate", observedAtMs, battery)
            .put("lat", e.lat).put("lon", e.lon)
            .put("radius_m", e.illustrativeRadiusM)
            .put("confidence", e.confidence).put("sites", e.sites.size)
            .put("excluded", e.excluded).put("cells", cells)

    /**
     * The `kind` field is chosen in this order: area fallback, then learned, then sector inference
     * when `inferredFromSectors` is above 0, otherwise cell lookup. A match that is both learned
     * and an area fallback is therefore reported as an area fallback.
     */
    fun referenceJson(m: Match) = JSONObject()
        .put("physical_site_confidence", "unverified").put("bearing_eligible", false)
        .put("source", m.source ?: "غير موثق").put("lat", m.lat).put("lon", m.lon)
        .put("range_m", m.range).put("updated", m.updated)
        .put("sector_count", m.inferredFromSectors)
        .put("sector_evidence", JSONArray().apply {
            m.sectorEvidence.forEach { put(JSONObject().put("cell", it.cell).put("source", it.source).put("updated", it.updated)) }
        })
        .put("samples", m.samples)
        .put("kind", if (m.areaFallback) "area_fallback" else if (m.learned) "learned" else if (m.inferredFromSectors > 0) "sector_inference" else "cell_lookup")

    /**
     * GPS reports are queued like the others, but `flush` archives every "gps" row instead of
     * uploading it.
     */
    fun gpsReport(location: Location, observedAtMs: Long, battery: Int?) =
        base("gps", observedAtMs, battery)
            .put("lat", location.latitude).put("lon", location.longitude)
            .put("radius_m", if (location.hasAccuracy()) location.accuracy.toDouble() else JSONObject.NULL)
            .put("confidence", if (LocationEvidence.isSimulated(location)) "GPS محاكى" else "GPS الجهاز")

    /** SOS report; a blank message is sent as null. */
    fun sosReport(
        message: String?,
        lat: Double?,
        lon: Double?,
        confidence: String?,
        battery: Int?,
        cells: JSONArray? = null
    ) =
        base("sos", System.currentTimeMillis(), battery)
            .put("message", message?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("lat", lat ?: JSONObject.NULL)
            .put("lon", lon ?: JSONObject.NULL)
            .put("confidence", confidence ?: JSONObject.NULL)
            .put("cells", cells ?: JSONObject.NULL)

    /**
     * Neighbour fields and key fields are filled separately, so a cell may have one set, both or
     * neither. `dbm` is kept only in -200..-1; for example, -95 is sent, while 0 or a sentinel
     * value becomes null.
     */
    fun cellJson(
        key: CellKey?,
        dbm: Int?,
        registered: Boolean,
        match: String,
        taMeters: Double? = null,
        neighbour: Neighbour? = null
    ) = JSONObject()
        .put("arfcn", neighbour?.arfcn ?: JSONObject.NULL)
        .put("pci", neighbour?.pci ?: JSONObject.NULL)
        .put("plmn_mcc", neighbour?.mcc ?: JSONObject.NULL)
        .put("plmn_mnc", neighbour?.mnc ?: JSONObject.NULL)
        .put("nradio", neighbour?.radio ?: JSONObject.NULL)
        .put("operator_scope", neighbour?.operatorScope ?: JSONObject.NULL)
        .put("radio", key?.radio ?: JSONObject.NULL)
        .put("mcc", key?.mcc ?: JSONObject.NULL)
        .put("mnc", key?.mnc ?: JSONObject.NULL)
        .put("area", key?.area ?: JSONObject.NULL)
        .put("cell", key?.cell ?: JSONObject.NULL)
        .put("dbm", if (dbm != null && dbm in -200..-1) dbm else JSONObject.NULL)
        .put("registered", registered).put("match", match)
        // Timing-advance distance in meters, or null.
        .put("ta_m", taMeters ?: JSONObject.NULL)
}
