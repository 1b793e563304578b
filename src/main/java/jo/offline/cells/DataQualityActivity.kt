/*
 * Shows a summary of the locally stored cell data. onCreate lays out a header, a back button and a
 * status line, then queues one background task. That task opens CellDatabase, counts rows in three
 * tables, groups cells by mcc and public_refs by source, and collects title/body pairs. Back on
 * the UI thread, the status line shows either a failure message or a note, followed by one card
 * per pair and a fixed explanatory card. onDestroy shuts the worker down.
 */
package jo.offline.cells

import android.app.Activity
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.widget.LinearLayout
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors

class DataQualityActivity : Activity() {
    private lateinit var root: LinearLayout
    /**
     * This single thread runs the one counting task so that database reads stay off the UI thread.
     */
    private val worker = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The column is kept in root, so cards added later appear below the back button and the
        // status line.
        val (scroll, column) = Ui.screen(this); root = column
        Ui.text(this, root, "جودة البيانات المحلية", 26f, Ui.INK, true)
        Ui.text(this, root, "Acme Labs • موقعي بالأبراج", 13f, Ui.PRIMARY)
        Ui.button(this, root, "عودة") { finish() }
        val state = Ui.text(this, root, "جارٍ إحصاء البيانات المحفوظة…")
        setContentView(scroll)

        // Counts are read off the UI thread; a null snapshot means the database could not be read.
        worker.execute {
            // Any exception while opening or querying turns the whole snapshot into null, and use
            // closes the database on both paths.
            val snapshot = try {
                CellDatabase(applicationContext).use { database ->
                    val db = database.readableDatabase
                    val cards = mutableListOf<Pair<String, String>>()
                    cards += "المخزون المحلي" to """
                        ${countRows(db, "cells")} خلية فريدة
                        ${countRows(db, "public_refs")} مرجع حسب المصدر
                        ${countRows(db, "reference_history")} سجل أرشيفي محفوظ
                        قد تتكرر الخلية بين المصادر؛ لا تُجمع المراجع كتغطية فريدة.
                    """.trimIndent()
                    // This builds one line per mcc in ascending order; an empty table still adds
                    // the card, with an empty body.
                    db.rawQuery("SELECT mcc,COUNT(*) FROM cells GROUP BY mcc ORDER BY mcc", null).use { c ->
                        val lines = mutableListOf<String>(); while (c.moveToNext()) lines += "MCC ${c.getInt(0)}: ${c.getLong(1)} خلية"
                        cards += "التوزيع حسب رمز الدولة" to lines.joinToString("\n")
                    }
                    // The CASE yields NULL for missing or non-positive dates, so MIN and MAX skip
                    // those rows and the fifth column counts them. For example, updated values 0,
                    // 100 and 200 give 3, 100, 200 and 1. Sources with the most references come
                    // first.
                    db.rawQuery(
                        "SELECT source,COUNT(*),MIN(CASE WHEN updated>0 THEN updated END),MAX(CASE WHEN updated>0 THEN updated END),SUM(CASE WHEN updated IS NULL OR updated<=0 THEN 1 ELSE 0 END) FROM public_refs GROUP BY source ORDER BY COUNT(*) DESC",
                        null
                    ).use { c ->
                        while (c.moveToNext()) {
                            // A source with no positive date gives NULL here, which formatDate
                            // shows as its unknown text.
                            val old = formatDate(c, 2); val recent = formatDate(c, 3)
                            cards += c.getString(0) to """
                                ${c.getLong(1)} مرجع
                                أقدم تحديث مسجل: $old
                                أحدث تحديث مسجل: $recent
                                بلا تاريخ معروف: ${c.getLong(4)}
                                تاريخ المصدر لا يعني تاريخ قياس ميداني مؤكّد.
                            """.trimIndent()
                        }
                    }
                    cards
                }
            } catch (e: Exception) { null }
            runOnUiThread {
                // The task can finish after the activity is gone, so its views are not touched
                // then.
                if (isDestroyed) return@runOnUiThread
                if (snapshot == null) { state.text = "تعذّر قراءة الجرد المحلي. أعد المحاولة بعد اكتمال تجهيز القاعدة."; return@runOnUiThread }
                state.text = "نسخة محلية — تعمل هذه الشاشة دون إنترنت. الأرقام وقت فتح الشاشة؛ لا تشمل مخبأ Combain المؤقت أو بيانات التعلّم."
                snapshot.forEach { (title, body) -> Ui.text(this, Ui.card(this, root, title = title), body, 14f, Ui.INK, selectable = true) }
                Ui.text(this, Ui.card(this, root, title = "كيف نقرأ الدقة؟"), "نطاق الدقة تقدير وليس ضمانًا. المطابقة المباشرة تعني تطابق المعرّفات، ولا تؤكد موقع البرج ميدانيًا. استدلال القطاعات والمنطقة يُعرض منفصلًا. التحقق يتطلب مقارنة مستقلة مع GPS في مواقع وأوقات متعددة.", 14f)
            }
        }
    }

    /**
     * shutdown only refuses new tasks, so a running query still completes and posts its result.
     */
    override fun onDestroy() { worker.shutdown(); super.onDestroy() }
    /**
     * COUNT(*) always returns one row, so moveToFirst succeeds and an empty table yields 0.
     */
    private fun countRows(db: SQLiteDatabase, table: String): Long = db.rawQuery("SELECT COUNT(*) FROM $table", null).use { c -> c.moveToFirst(); c.getLong(0) }
    /**
     * The value is read as seconds and multiplied by 1000 for Date's milliseconds, then formatted
     * with the default locale's date style.
     */
    private fun formatDate(c: Cursor, index: Int) = if (c.isNull(index)) "غير معروف" else DateFormat.getDateInstance().format(Date(c.getLong(index) * 1000))
}
