/*
 * Stores survey reference points, recording sessions and radio scans in SQLite, each row holding a
 * JSON payload. Points are written once and cannot be changed. Starting a session freezes a
 * snapshot of the points and earlier training scans. Recording a scan checks it against its
 * session, and in test sessions predicts a position from that snapshot alone, storing the
 * prediction with the scan. Callers must store points before begin and begin a session before
 * record; summary then reports error quantiles from the stored test scans.
 */
package jo.offline.cells

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SurveyStore(c: Context, name: String = "radio-survey.db") :
    SQLiteOpenHelper(c, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE points(id TEXT PRIMARY KEY,payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE sessions(id TEXT PRIMARY KEY,payload TEXT NOT NULL,snapshot TEXT NOT NULL)")
        // The UNIQUE scan_key stops one modem reading from being stored twice, whether for
        // training or testing.
        db.execSQL("CREATE TABLE scans(id TEXT PRIMARY KEY,scan_key TEXT NOT NULL UNIQUE,payload TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) = Unit

    /**
     * Parses every payload of a table in insertion order, since rowid grows with each insert.
     */
    private fun rows(table: String) = readableDatabase.rawQuery(
        "SELECT payload FROM $table ORDER BY rowid", null
    ).use { cur -> buildList { while (cur.moveToNext()) add(JSONObject(cur.getString(0))) } }

    fun points() = rows("points").map(SurveyJson::point)
    fun scans() = rows("scans").map(SurveyJson::scan)

    @Throws(JSONException::class)
    fun putPoint(p: SurveyPoint) {
        require(SurveyModel.valid(p)) { "أكمل مصدر التوثيق والمنهج والإحداثيات بالمتر وهامش الخطأ والإقرار" }
        // Resubmitting an equal point passes both checks, and INSERT OR IGNORE makes it a no-op; a
        // different payload under an existing id is rejected.
        val old = points().firstOrNull { it.id == p.id }
        require(old == null || old == p) { "النقطة غير قابلة للتعديل؛ أنشئ نسخة بمعرّف جديد" }
        writableDatabase.execSQL(
            "INSERT OR IGNORE INTO points VALUES(?,?)",
            arrayOf(p.id, SurveyJson.point(p).toString())
        )
    }

    fun begin(frame: String, purpose: String, synthetic: Boolean): String {
        // Only "train" and "test" are accepted; anything else throws IllegalArgumentException.
        require(purpose in setOf("train", "test"))
        // A session needs at least one stored point with the same frame and synthetic flag.
        require(
            points().any { point ->
                point.frame == frame && point.synthetic == synthetic
            }
        )
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val metadata = JSONObject()
            .put("id", id)
            .put("frame", frame)
            .put("purpose", purpose)
            .put("synthetic", synthetic)
            .put("started_at", now)
            .put("model", "survey-fingerprint-v2")
        // The snapshot freezes the points and the training scans taken before this session started
        val snapshot = JSONObject()
            .put("points", SurveyJson.array(points().map(SurveyJson::point)))
            .put(
                "training",
                SurveyJson.array(
                    scans().filter { scan -> scan.purpose == "train" && scan.at < now }.map(SurveyJson::scan)
                )
            )
        writableDatabase.execSQL(
            "INSERT INTO sessions VALUES(?,?,?)",
            arrayOf(id, metadata.toString(), snapshot.toString())
        )
        return id
    }

    @Throws(JSONException::class)
    fun record(
        sessionId: String,
        pointId: String,
        features: Map<String, Double>,
        at: Long,
        scanKey: String,
        sims: Int?,
        radioMetrics: String = "[]"
    ): SurveyScan {
        require(features.isNotEmpty() && SurveyModel.validFeatures(features)) {
            "لا توجد خلايا حديثة بهوية وإشارة صالحتين؛ لا تُحفظ عينة تدريب فارغة"
        }
        // An unknown session id fails the require and throws IllegalArgumentException.
        val (session, snapshot) = readableDatabase.rawQuery(
            "SELECT payload,snapshot FROM sessions WHERE id=?",
            arrayOf(sessionId)
        ).use { cursor ->
            require(cursor.moveToFirst())
            JSONObject(cursor.getString(0)) to JSONObject(cursor.getString(1))
        }
        // first throws NoSuchElementException when no point has this id.
        val p = points().first { point -> point.id == pointId }
        // The reference point must share the session's frame and synthetic flag.
        require(p.frame == session.getString("frame") && p.synthetic == session.getBoolean("synthetic"))
        // Allow a few seconds of clock skew for readings stamped slightly in the future
        require(at >= session.getLong("started_at") && at <= System.currentTimeMillis() + 5000) {
            "أعد القراءة بعد بدء الجلسة؛ لا تُستخدم قراءة قديمة"
        }
        // Test predictions use only the frozen snapshot, so later points or training scans never
        // affect them; training scans store no prediction.
        val prediction: SurveyPrediction? = if (session.getString("purpose") == "test") {
            val pointRows = snapshot.getJSONArray("points")
            val trainingRows = snapshot.getJSONArray("training")
            val snapshotPoints = (0 until pointRows.length()).map { SurveyJson.point(pointRows.getJSONObject(it)) }
            val snapshotTraining = (0 until trainingRows.length()).map { SurveyJson.scan(trainingRows.getJSONObject(it)) }
            // Sessions tagged with the current model use SurveyMetrics with radioMetrics, and any
            // other tag falls back to SurveyModel without them.
            if (session.optString("model") == "survey-fingerprint-v2") {
                SurveyMetrics.predict(snapshotPoints, snapshotTraining, features, p.frame, p.synthetic, radioMetrics)
            } else {
                SurveyModel.predict(snapshotPoints, snapshotTraining, features, p.frame, p.synthetic)
            }
        } else {
            null
        }
        val scan = SurveyScan(
            UUID.randomUUID().toString(),
            sessionId,
            pointId,
            at,
            scanKey,
            features,
            sims,
            session.getString("purpose"),
            p.synthetic,
            prediction,
            radioMetrics
        )
        // A repeated scanKey violates the UNIQUE constraint and is rethrown as
        // IllegalArgumentException, the same type as the other validation failures.
        try {
            writableDatabase.execSQL(
                "INSERT INTO scans VALUES(?,?,?)",
                arrayOf(scan.id, scan.scanKey, SurveyJson.scan(scan).toString())
            )
        } catch (e: SQLiteConstraintException) {
            throw IllegalArgumentException("هذه قراءة المودم نفسها؛ انتظر تحديثًا جديدًا ولا تكررها في التدريب والاختبار")
        }
        return scan
    }

    @Throws(JSONException::class)
    fun export(): JSONObject = JSONObject()
        .put("points", SurveyJson.array(rows("points")))
        .put("sessions", SurveyJson.array(rows("sessions")))
        .put("scans", SurveyJson.array(rows("scans")))

    @Throws(JSONException::class)
    fun mergePoints(list: JSONArray) {
        for (i in 0 until list.length()) {
            putPoint(SurveyJson.point(list.getJSONObject(i)))
        }
    }

    fun summary() = buildString {
        val points = points()
        val scans = scans()
        append(
            "${points.size} نقاط • ${scans.count { it.purpose == "train" }} تدريب • " +
                "${scans.count { it.purpose == "test" }} اختبار\n"
        )
        // Builds two blocks, real scans first and then synthetic ones.
        for (synthetic in listOf(false, true)) {
            val tests = scans.filter { scan -> scan.purpose == "test" && scan.synthetic == synthetic }
            // Distance errors of candidate predictions made in the same frame as the reference point
            val errors = tests.mapNotNull { scan ->
                val prediction = scan.prediction
                val point = points.firstOrNull { it.id == scan.point }
                // Only CANDIDATE predictions in the point's frame give an error; all other test
                // scans, including those whose point is missing, count as abstentions in the next
                // totals.
                if (prediction != null && prediction.status == "CANDIDATE" && point != null &&
                    prediction.frame == point.frame
                ) {
                    // Candidate predictions are assumed to carry x and y, so a null throws here.
                    hypot(prediction.x!! - point.x, prediction.y!! - point.y)
                } else {
                    null
                }
            }.sorted()
            // Nearest-rank quantile over the sorted errors: with 10 errors, P90 gives ceil(9.0)−1
            // = index 8 and P95 gives ceil(9.5)−1 = index 9; with one error every quantile gives
            // index 0.
            fun q(p: Double) = errors[(ceil(errors.size * p).toInt() - 1).coerceAtLeast(0)]
            append(
                if (synthetic) "محاكاة وظيفية — ليست دقة ميدانية: "
                else "مقارنة بمرجع مدخل — ليست شهادة دقة: "
            )
            append("${tests.size} محاولات / ${errors.size} نتائج / ${tests.size - errors.size} امتناع\n")
            // The empty case is handled first, because q would index an empty list.
            if (errors.isEmpty()) {
                append("الخطأ بالأمتار: غير مقاس\n")
            } else {
                append(
                    "Median=${q(0.5)} m • P90=${q(0.9)} m • P95=${q(0.95)} m\n" +
                        "راجع هامش خطأ كل نقطة مرجعية؛ هذه الأرقام ليست ضمانًا خارج نقاط الاختبار.\n"
                )
            }
        }
    }
}
