/*
 * Shows a schematic of the phone and its registered cells, built from a JSON array of cell samples
 * and a capture time passed through the launch intent. onCreate parses the array and keeps only
 * registered samples whose cell_key DiagramIdentity accepts, and only the newest sample per key.
 * It then fills the root container from Ui.screen with headings, a LinkView sketch, and an
 * RSRP/TA/age line per cell. A toggled technical note and a back button follow, and the scroll
 * container is shown only at the end. LinkView draws one antenna symbol per kept cell, in the same
 * order as the text rows.
 */
package jo.offline.cells

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

class CellDiagramActivity : Activity() {
    companion object {
        /**
         * A null array is sent as the string "[]", so onCreate always has text to parse. The "at"
         * value goes to Date, so it is epoch milliseconds, and 0 or less shows the
         * no-saved-reading text.
         */
        fun intent(c: Context, cells: JSONArray?, at: Long): Intent =
            Intent(c, CellDiagramActivity::class.java)
                .putExtra("cells", cells?.toString() ?: "[]")
                .putExtra("at", at)
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Every later view is added to root, but only scroll is passed to setContentView at the
        // end of onCreate.
        val (scroll, root) = Ui.screen(this)
        Ui.text(
            this,
            root,
            "رسم الهاتف والخلايا",
            22f,
            Ui.INK,
            bold = true
        )
        Ui.text(
            this,
            root,
            "رسم توضيحي للقراءات الحالية",
            15f
        )
        val at = intent.getLongExtra("at", 0L)
        Ui.text(
            this,
            root,
            if (at > 0) AppLanguage.pick(
                this,
                "قراءة محفوظة: ",
                "Saved reading: "
            ) + Date(at) +
                AppLanguage.pick(
                    this,
                    " • لا يستخدم GPS",
                    " • No GPS"
                )
            else AppLanguage.pick(
                this,
                "لا توجد قراءة محفوظة بعد",
                "No saved reading yet"
            ),
            13f
        )
        // Malformed JSON in the extra falls back to an empty array, which leads to the no-cells
        // message instead of a crash.
        val rows = try {
            JSONArray(intent.getStringExtra("cells") ?: "[]")
        } catch (e: Throwable) {
            JSONArray()
        }
        // Keep only registered cells with a full identity, one entry per cell key (the latest sample).
        val cells = (0 until rows.length())
            .mapNotNull(rows::optJSONObject)
            .filter {
                it.optBoolean("registered") &&
                    DiagramIdentity.valid(
                        it.optString("cell_key")
                    )
            }
            .groupBy { it.optString("cell_key") }
            .mapNotNull { group ->
                group.value.reduceOrNull { best, current ->
                    if (best.optLong(
                            "elapsed_nanos"
                        ) < current.optLong("elapsed_nanos")
                    ) current
                    else best
                }
            }
        // No placeholder cells are drawn, and the LinkView below is skipped too.
        if (cells.isEmpty()) Ui.text(
            this,
            root,
            "لا توجد خلايا متصلة بهوية كاملة؛ لن نرسم خلايا افتراضية.",
            16f
        )
        // An optional extra, shown only when it has non-blank text.
        intent
            .getStringExtra("reading_detail")
            ?.takeIf { it.isNotBlank() }
            ?.let { Ui.text(this, root, it, 13f) }
        // The height is 220 dp, e.g. 440 px at density 2.0.
        if (cells.isNotEmpty()) root.addView(
            LinkView(this, cells.size),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (
                    220 *
                        resources.displayMetrics.density
                    ).toInt()
            )
        )
        // Numbering is one-based and follows list order, so row i+1 matches the LinkView label
        // "Cell i+1".
        cells.forEachIndexed { i, c ->
            Ui.text(
                this,
                root,
                "${i + 1} • ${c.optString("cell_key")}",
                15f,
                Ui.INK,
                bold = true
            )
            // A missing age becomes -1, which fails the 0..60 check and reads as stale or invalid.
            // For example, 45 counts as fresh and 61 as stale.
            val age = c.optLong(
                "age_seconds",
                -1
            )
            val fresh = age in 0..60
            // A missing or JSON-null value gives null, and so does a value outside -140..-43 dBm.
            // Either case is shown as Unavailable.
            val rsrp = if (c.isNull(
                    "rsrp_dbm"
                )
            ) null else c.optInt(
                "rsrp_dbm"
            ).takeIf {
                it in -140..-43
            }
            // TA is kept only when it is within 0..1282 and the cell_key starts with "LTE/".
            // Otherwise it is shown as Unavailable.
            val ta = if (c.isNull(
                    "ta_index"
                )
            ) null else c.optInt(
                "ta_index"
            ).takeIf {
                it in 0..1282 && c.optString("cell_key")
                    .startsWith("LTE/")
            }
            Ui.text(
                this,
                root,
                "RSRP: ${rsrp?.let { "$it dBm" } ?: AppLanguage.pick(this, "غير متاح", "Unavailable")}" +
                    " • TA: ${ta ?: AppLanguage.pick(this, "غير متاح", "Unavailable")}" +
                    AppLanguage.pick(
                        this,
                        "\nعمر القياس عند القراءة: $age ثانية • ${if (fresh) "وقت العينة، ليست قراءة مستمرة" else "قديم أو غير صالح"}",
                        "\nMeasurement age at capture: $age s • ${if (fresh) "Saved sample, not a continuous reading" else "Stale or invalid"}"
                    ),
                14f
            )
        }
        // Starts as GONE, and the button below switches it between GONE and VISIBLE.
        val details = TextView(this).apply {
            text = AppLanguage.pick(
                this@CellDiagramActivity,
                "رسم توضيحي فقط — ليس اتجاهًا أو مسافة فعلية. ترتيب الخلايا وطول الخطوط ثابتان ولا يمثلان موقع الهوائيات أو اتجاه وصول الإشارة.\nTA فهرس توقيت؛ الرسم لا يحوّله إلى طول خط أو زاوية. القيم تخص وقت العينة المحفوظة وليست قراءة مستمرة.",
                "Schematic only: symbol positions and line lengths do not represent actual antenna locations or signal arrival direction. TA is a timing index, not the line length or bearing. Values belong to the saved sample, not a continuous reading."
            )
            textSize = 14f
            visibility = View.GONE
        }
        Ui.button(
            this,
            root,
            "التفاصيل التقنية",
            onClick = {
                details.visibility = if (details.visibility == View.GONE) View.VISIBLE else View.GONE
            }
        )
        root.addView(details)
        Ui.button(
            this,
            root,
            "عودة",
            onClick = {
                finish()
            }
        )
        setContentView(scroll)
    }

    /**
     * count sets how many antenna symbols are drawn. The view does not read any cell values.
     */
    class LinkView(c: Context, val count: Int) : View(c) {
        val p = Paint(
            Paint
                .ANTI_ALIAS_FLAG
        )
        override fun onDraw(c: Canvas) {
            super.onDraw(c)
            // Every coordinate below is a fraction of the view's current width or height, so the
            // sketch scales with the 220 dp height.
            val w = width.toFloat()
            val h = height.toFloat()
            p.color = Color.rgb(
                190,
                65,
                24
            )
            p.strokeWidth = 5f
            p.style = Paint.Style.STROKE
            // The phone body spans 43–57% of the width and 60–88% of the height, with 12 px corner
            // radii.
            c.drawRoundRect(
                w * .43f,
                h * .6f,
                w * .57f,
                h * .88f,
                12f,
                12f,
                p
            )
            for (i in 0 until count) {
                // Spreads the antennas evenly. For count 3 and w 1000, x is 250, 500 and 750.
                val x = (i + 1) * w / (count + 1)
                // The dash applies only to the line from the phone to this antenna. It is cleared
                // before the antenna strokes are drawn.
                p.pathEffect = DashPathEffect(
                    floatArrayOf(
                        12f,
                        12f
                    ),
                    0f
                )
                c.drawLine(
                    w * .5f,
                    h * .58f,
                    x,
                    h * .35f,
                    p
                )
                p.pathEffect = null
                c.drawLine(
                    x,
                    h * .12f,
                    x - w * .04f,
                    h * .32f,
                    p
                )
                c.drawLine(
                    x,
                    h * .12f,
                    x + w * .04f,
                    h * .32f,
                    p
                )
                c.drawCircle(
                    x,
                    h * .1f,
                    7f,
                    p
                )
                // Switches to fill for the label, and then back to stroke so the next loop pass
                // draws outlines again.
                p.style = Paint.Style.FILL
                // Scales by scaledDensity, so the label follows the user's font size setting.
                p.textSize = 14 * resources.displayMetrics.scaledDensity
                p.textAlign = Paint.Align.CENTER
                c.drawText(
                    AppLanguage.pick(
                        context,
                        "خلية ${i + 1}",
                        "Cell ${i + 1}"
                    ),
                    x,
                    h * .06f,
                    p
                )
                p.style = Paint.Style.STROKE
            }
            // Draws the phone label centred under the body, with its baseline at 98% of the
            // height.
            p.style = Paint.Style.FILL
            p.textAlign = Paint.Align.CENTER
            c.drawText(
                AppLanguage.pick(
                    context,
                    "الهاتف",
                    "Phone"
                ),
                w * .5f,
                h * .98f,
                p
            )
        }
    }
}
