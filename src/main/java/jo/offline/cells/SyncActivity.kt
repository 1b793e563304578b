/*
 * Builds a screen for linking this install to a sync server and keeps it in step with SyncStore
 * and SyncClient. Store reads, writes and network calls are mostly handed to the single worker
 * thread. Their results come back through runOnUiThread, guarded by isDestroyed, so a callback
 * that arrives after the screen is gone touches no views. refresh rebuilds the status text and
 * button states from the store, and pairing, unpairing, sending and the cell database update all
 * end by calling it. While the screen is resumed, a handler tick repeats refresh every three
 * seconds, and a pair link in the launching intent can fill the form and start pairing once the
 * user confirms.
 */
package jo.offline.cells

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.net.URI
import java.util.Date
import java.util.concurrent.Executors

/**
 * Optional link to a sync server: pairing, sending, cell database updates and status.
 */
class SyncActivity : Activity() {

    /**
     * A single thread, so the store and network tasks queued here run one at a time, in the order
     * they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * A main-thread handler that drives the periodic tick and the delayed refreshes; onDestroy
     * clears every callback still pending on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each refresh, so one post starts a loop every 3000 ms that lasts until
     * onPause removes it.
     */
    private val tick = object : Runnable { override fun run() { refresh(); handler.postDelayed(this, 3000) } }

    /**
     * Assigned in onCreate only after the setup gate passes; onResume checks isInitialized to tell
     * whether onCreate redirected instead.
     */
    private lateinit var store: SyncStore
    private lateinit var serverInput: EditText
    private lateinit var codeInput: EditText
    private lateinit var nameInput: EditText
    private lateinit var pairButton: Button
    private lateinit var sendButton: Button
    private lateinit var autoSend: CheckBox
    /**
     * Actions write to this directly as feedback, and the next refresh replaces that text.
     */
    private lateinit var status: TextView

    /** Last pair failure reason, shown in the status while unpaired. */
    @Volatile private var pairError: String? = null

    /**
     * Builds four cards in order (intro, pairing form, sync controls with status, privacy note)
     * and a back button, then handles any pair link, and finally loads the saved settings on the
     * worker.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!SetupGate.canEnter(this)) { SetupGate.redirect(this, "sync"); return }
        store = SyncStore.get(this)
        val (scroll, content) = Ui.screen(this)

        val hero = Ui.card(this, content)
        Ui.text(this, hero, "الاتصال بمركز العمليات", 24f, Ui.INK, bold = true)
        Ui.text(this, hero,
            "اختياري. عند الربط يرسل الهاتف تقديرات الأبراج وقراءات GPS المقارنة وعينات التعلّم إلى خادمك عند توفر الشبكة. القراءة والمطابقة تبقيان محليتين بالكامل ولا تحتاجان الخادم.",
            13f, Ui.MUTED)
        Ui.text(this, hero,
            "التسجيل تلقائي على https://sync.example. عند توفر الإنترنت تحصل على ID ثابت لهذا التثبيت. الربط برمز أدناه خيار يدوي بديل.", 14f)
        Ui.button(this,
            hero, "التسجيل التلقائي / إعادة المحاولة",
        ) {
            // Clear the auto-registration block and retry right away.
            getSharedPreferences("auto-registration", MODE_PRIVATE).edit().putBoolean("blocked", false).apply()
            // The completion callback is wrapped in runOnUiThread so the view update happens on
            // the main thread, whatever thread calls back.
            SyncClient.flushAsync(applicationContext) { runOnUiThread { if (!isDestroyed) refresh() } }
        }

        val pairCard = Ui.card(this, content, title = "ربط الجهاز بالخادم",
            accent = Ui.PRIMARY)
        serverInput = pairCard.createField("عنوان الخادم (مثال: https://sync.example)", "https://", InputType.TYPE_TEXT_VARIATION_URI)
        codeInput = pairCard.createField("رمز الربط من صفحة الويب (ربط هاتف جديد)", "XXXX-XXXX", InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        // The manufacturer and model go in as the hint only; the field stays empty until the saved
        // settings load.
        nameInput = pairCard.createField("اسم الجهاز كما يظهر للمشرف", "${Build.MANUFACTURER} ${Build.MODEL}")
        pairButton = Ui.button(this, pairCard, "ربط الجهاز", Ui.Kind.PRIMARY) {
            // One button serves both ways: it pairs when unpaired and asks to unpair when paired,
            // and refresh relabels it to match the store.
            if (store.paired) confirmUnpair() else pair()
        }

        val syncCard = Ui.card(this, content, title = "المزامنة والحالة")
        autoSend = CheckBox(this).apply {
            text = "الإرسال التلقائي بعد كل قراءة وأثناء التعلّم"; textSize = 14f; setTextColor(Ui.INK)
        }.also { syncCard.addView(it) }
        // Each toggle queues a store write on the worker. Setting isChecked from the saved
        // settings later also fires this listener, which writes back the same value.
        autoSend.setOnCheckedChangeListener { _, checked -> worker.execute { store.autoSend = checked } }

        sendButton = Ui.button(
            this, syncCard, "إرسال الآن", Ui.Kind.PRIMARY
        )
        sendButton.setOnClickListener {
            // Disabled until flushAsync reports back, so repeated taps cannot start overlapping
            // sends; refresh also keeps it off while SyncClient.busy is set.
            sendButton.isEnabled = false
            SyncClient.flushAsync(this@SyncActivity) {
                runOnUiThread { if (!isDestroyed) { sendButton.isEnabled = true; refresh() } }
            }
        }
        // Downloads the server's cell database only when asked to.
        val updateCellDb = Ui.button(
            this, syncCard,
            "تحديث قاعدة الخلايا من الخادم (OpenCelliD + MLS)",
            Ui.Kind.SECONDARY,
        )
        updateCellDb.setOnClickListener {
            updateCellDb.isEnabled = false
            // Shown right away; the returned message replaces it, and a refresh six seconds later
            // brings back the full status.
            status.text = "جارٍ تنزيل قاعدة الخلايا…"
            worker.execute {
                // A blocking call that returns a message string, so it runs on the worker, queued
                // behind any task already there.
                val message = SyncClient.updateCellDatabase(applicationContext)
                runOnUiThread {
                    if (!isDestroyed) {
                        updateCellDb.isEnabled = true
                        status.text = message
                        handler.postDelayed({ refresh() }, 6000)
                    }
                }
            }
        }
        Ui.button(this, syncCard, "حالة Combain والرصيد والصلاحية") {
            startActivity(Intent(this@SyncActivity, CombainActivity::class.java))
        }
        Ui.divider(this, syncCard)
        // Selectable so that error text can be copied.
        status = Ui.text(this, syncCard, "", 13.5f, Ui.INK, selectable = true)

        val privacy = Ui.card(this, content, title = "ماذا يرى الخادم؟")
        Ui.text(this, privacy,
            "الخادم يرى الاسم والطراز ونسخة أندرويد والتقديرات والعينات التي ترسلها فقط. لا يُرسل شيء قبل الربط، ويمكنك إلغاء الربط هنا أو من صفحة الويب في أي وقت. يُنصح بخادم HTTPS خارج الشبكة المحلية.", 12.5f, Ui.MUTED)

        Ui.button(this, content, "عودة") { finish() }
        setContentView(scroll)

        // Handle a celllocator://pair?... link tapped on this device. The server
        // origin must be HTTPS and free of credentials or ambiguous URI components.
        val uri = intent.data
        if (uri != null) {
            val serverParam = uri.getQueryParameter("server")
            val codeParam = uri.getQueryParameter("code")
            // For example, a server parameter with scheme https, a host and an empty or "/" path
            // passes. Adding a path such as /api, a query, a fragment or user info fails, and so
            // does a code shorter than 4 or longer than 128 characters.
            val validUri = uri.scheme == "celllocator" && uri.host == "pair" &&
                serverParam != null && codeParam != null && codeParam.length in 4..128 &&
                runCatching {
                    val parsed = URI(serverParam)
                    parsed.scheme == "https" && parsed.host != null &&
                        parsed.rawUserInfo == null && parsed.rawQuery == null &&
                        parsed.rawFragment == null && (parsed.path.isNullOrEmpty() || parsed.path == "/")
                }.getOrDefault(false)
            // A paired install is never moved to another account from a link, and even when
            // unpaired, pair runs only after the user confirms.
            if (validUri && !store.paired) {
                AlertDialog.Builder(this)
                    .setTitle("تسجيل الهاتف تلقائيًا")
                    .setMessage("سيُربط الهاتف بالحساب الذي أصدر رمز الربط على:\n$serverParam\nسيبقى تشغيل الموقع محليًا متاحًا.")
                    .setNegativeButton("إلغاء", null)
                    .setPositiveButton("ربط") { _, _ ->
                        serverInput.setText(serverParam); codeInput.setText(codeParam); pair()
                    }.show()
            } else {
                // Kept as the pair error too, so the status refresh that follows does not wipe it.
                status.text = if (store.paired) "الهاتف مرتبط بالفعل؛ لم يُغيّر الحساب الحالي." else
                    "رابط الربط غير صالح؛ يلزم خادم HTTPS ورمز صالح.".also { pairError = it }
            }
        }

        // Loads the saved settings off the main thread; by the time the UI callback runs,
        // setContentView has already happened, so the fields exist.
        worker.execute {
            val serverUrl = store.serverUrl
            val deviceName = store.deviceName
            val send = store.autoSend
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // A null value leaves the field empty, so its hint shows.
                serverUrl?.let(serverInput::setText)
                deviceName?.let(nameInput::setText)
                autoSend.isChecked = send
                refresh()
            }
        }
    }

    /**
     * Adds a label and then a full-width EditText.
     * LTR keeps URLs and codes readable in an RTL layout.
     */
    private fun LinearLayout.createField(label: String, hint: String, type: Int = InputType.TYPE_CLASS_TEXT): EditText {
        Ui.text(this@SyncActivity, this, label, 12.5f, Ui.MUTED, topDp = 6f, bottomDp = 2f)
        return EditText(this@SyncActivity).apply {
            this.hint = hint; inputType = type; textDirection = View.TEXT_DIRECTION_LTR; textSize = 15f
            setTextColor(Ui.INK); background = Ui.rounded(Ui.NEUTRAL_SOFT, 12f, this@SyncActivity)
            // Padding values are in dp and are converted to pixels for this device.
            setPadding(Ui.dp(this@SyncActivity, 12f), Ui.dp(this@SyncActivity, 11f),
                Ui.dp(this@SyncActivity, 12f), Ui.dp(this@SyncActivity, 11f))
        }.also { addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
    }

    /**
     * Only a blank code is rejected here; any other problem comes back from SyncClient.pair as a
     * non-null message, and null means success.
     */
    private fun pair() {
        val server = serverInput.text.toString(); val code = codeInput.text.toString()
        val name = nameInput.text.toString()
        if (code.isBlank()) { status.text = "أدخل رمز الربط المعروض في صفحة الويب."; return }
        // Clears the old failure so it is not shown during this attempt; the button stays disabled
        // until the result arrives.
        pairButton.isEnabled = false; pairError = null; status.text = "جارٍ الربط…"
        worker.execute {
            val error = SyncClient.pair(applicationContext, server, code, name)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                pairButton.isEnabled = true
                if (error == null) {
                    // The used code is cleared on success, and a flush starts at once to send
                    // anything that is waiting.
                    codeInput.setText("")
                    Toast.makeText(this, "تم ربط الجهاز", Toast.LENGTH_SHORT).show()
                    SyncClient.flushAsync(applicationContext) { runOnUiThread { if (!isDestroyed) refresh() } }
                } else {
                    // Stored so that later refreshes, which rebuild the status text, keep showing
                    // the reason while the device is unpaired.
                    pairError = error
                    status.text = "فشل الربط: $error"
                }
                // Runs on both paths; on failure, the rebuilt status still starts with the stored
                // pairError.
                refresh()
            }
        }
    }

    /**
     * Nothing changes until the positive button is pressed, which runs SyncClient.unpair on the
     * worker with notifyServer = true.
     */
    private fun confirmUnpair() {
        AlertDialog.Builder(this)
            .setTitle("إلغاء ربط الجهاز؟")
            .setMessage("سيتوقف الإرسال وتُحذف الرسائل غير المرسلة. البيانات المحلية والتعلّم لا تتأثر.")
            .setNegativeButton("إلغاء", null).setPositiveButton("إلغاء الربط") { _, _ ->
                worker.execute { SyncClient.unpair(applicationContext, notifyServer = true); runOnUiThread { if (!isDestroyed) refresh() } }
            }.show()
    }

    /**
     * Gathers the store and learning database values on the worker, then applies the button label,
     * form enabled states, send button and status text together on the main thread.
     */
    private fun refresh() {
        worker.execute {
            val paired = store.paired; val pending = store.pendingCount()
            val lastAt = store.lastSyncAt; val err = store.lastError
            val owner = store.owner; val deviceId = store.deviceId
            val samplesWatermark = store.samplesWatermark
            val sharedCount = store.sharedCount(); val sharedAt = store.radiomapAt
            // Opens a LearningStore only to count its samples; use closes it even if count throws.
            val totalSamples = LearningStore(applicationContext).use { it.count() }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                pairButton.text = if (paired) "إلغاء الربط" else "ربط الجهاز"
                serverInput.isEnabled = !paired; codeInput.isEnabled = !paired; nameInput.isEnabled = !paired
                // Send stays off while unpaired, or while SyncClient reports a send in progress.
                sendButton.isEnabled = paired && !SyncClient.busy
                val out = SyncClient.lastOutcome
                status.text = buildString {
                    // The pair error appears only while unpaired; once paired it is skipped, even
                    // if it is still set.
                    if (!paired) pairError?.let { append("فشل الربط: $it\n") }
                    if (paired) {
                        val who = owner?.let { " • الحساب: $it" }.orEmpty()
                        appendLine("مرتبط • الجهاز رقم $deviceId$who")
                    }
                    else appendLine(if (store.serverUrl != null && store.deviceToken == null)
                        "غير مرتبط — أُلغي الرمز؛ أدخل رمز ربط جديدًا." else "غير مرتبط.")
                    appendLine("رسائل بانتظار الإرسال: $pending")
                    appendLine("عينات التعلّم: المرفوع حتى الرقم $samplesWatermark من $totalSamples محفوظة محليًا")
                    // A value of 0 means no sync has happened yet; any other value is read as
                    // epoch milliseconds by Date.
                    appendLine("آخر مزامنة ناجحة: " + if (lastAt == 0L) "لم تتم بعد" else Date(lastAt).toString())
                    appendLine("خريطة التعلّم المشتركة: $sharedCount خلية من هواتف أخرى" + if (sharedAt == 0L) " (لم تُنزَّل بعد)" else " • حُدّثت ${Date(sharedAt)}")
                    val celldbVer = store.celldbVersion
                    appendLine("قاعدة الخلايا من الخادم: " + if (celldbVer == null) "لم تُنزَّل بعد (القاعدة المضمّنة في APK مستخدمة)" else
                        "نسخة $celldbVer • ${Date(store.celldbAt)}")
                    appendLine("إضافات OpenCelliD من الخادم: " + if (store.deltaAt == 0L) "لم تُفحص بعد" else
                        "${store.deltaCells} خلية • فُحصت ${Date(store.deltaAt)}")
                    // Counts from the last send are shown only when that send had no error.
                    if (out != null && out.error == null) appendLine("آخر إرسال: ${out.reports} تقرير و${out.samples} عينة")
                    if (err != null) append("آخر خطأ: $err")
                }
            }
        }
    }

    /**
     * store is unassigned when onCreate redirected, so nothing starts in that case; otherwise the
     * gate is checked again before the tick begins.
     */
    override fun onResume() { super.onResume(); if (!::store.isInitialized) return
        if (!SetupGate.canEnter(this)) { SetupGate.redirect(this, "sync"); return }
        // post runs refresh at once, and the tick then repeats itself every 3000 ms.
        handler.post(tick) }
    /**
     * Stops the loop so there is no periodic refresh while paused; onResume starts it again.
     */
    override fun onPause() { handler.removeCallbacks(tick); super.onPause() }
    /**
     * Removes ticks and pending delayed refreshes, then stops the worker from taking new tasks;
     * their UI callbacks check isDestroyed.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); worker.shutdown(); super.onDestroy() }
}
