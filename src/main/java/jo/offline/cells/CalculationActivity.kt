/*
 * Shows a read-only view of the last calculation held in CalculationDetails: its age, its evidence
 * text and a button that opens the stored map intent. Everything is read once in onCreate, so the
 * screen does not change while it is open.
 */
package jo.offline.cells

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast

class CalculationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (scroll, root) = Ui.screen(this)
        Ui.text(this, root, "تفاصيل الاحتساب", 24f, Ui.INK, true)
        val snapshot = CalculationDetails.current
        val english = AppLanguage.english(this)
        // snapshot.first is subtracted from elapsedRealtime, so it is a millisecond timestamp on
        // that clock; integer division floors the age, so 65,900 ms shows as 65 seconds.
        Ui.text(this, root, if (snapshot == null) "لا توجد قراءة في هذه الجلسة. ارجع واضغط قراءة الخلايا أولًا." else AppLanguage.pick(this, "لقطة لآخر احتساب؛ عمرها ${(SystemClock.elapsedRealtime() - snapshot.first) / 1000} ثانية. لا تتحدث تلقائيًا ولا تمثل موقعًا حيًا.", "Calculation snapshot • age ${(SystemClock.elapsedRealtime() - snapshot.first) / 1000} s. Not automatically refreshed; not a live location."), 14f)
        val weights = Ui.card(this, root, title = "أدلة النتيجة")
        // English mode uses the English text only when a snapshot exists; a null text in either
        // language falls back to the message.
        Ui.text(this, weights, (if (english && snapshot != null) CalculationDetails.englishCurrent else snapshot?.second) ?: AppLanguage.pick(this, "لا توجد أوزان أو نتيجة مسجلة.", "No calculation snapshot in this language. Take a fresh reading."), 14f, selectable = true)
        val exactSnapshot = snapshot?.let { CalculationDetails.mapSnapshot }?.let(::Intent)
        // Each tap starts a fresh copy of the intent.
        Ui.button(this, root, "عرض خريطة الجهاز") { exactSnapshot?.let { startActivity(Intent(it)) } ?: Toast.makeText(this, AppLanguage.pick(this, "لا توجد نتيجة موقع لهذا الاحتساب. ارجع واقرأ الخلايا؛ وجود قراءات وحده لا يكفي.", "This calculation has no location estimate. Go back and read cells; observations alone do not establish a position."), Toast.LENGTH_LONG).show() }
        Ui.button(this, root, "عودة لقراءة جديدة") { finish() }
        setContentView(scroll)
    }
}
