package jo.offline.cells

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper
import android.widget.ScrollView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): launches the app as a phone's launcher does and plays the host's
 * part only. The host has Location on, a modem that hears two cells in Amman, and answers every
 * permission prompt with "allow". Buttons are tapped by label, in the order given by -Dtaps
 * (steps separated by "|"; a step "field N=text" types text into the screen's Nth input field);
 * after the launch and each step it prints what the screen shows, and at the end it saves a
 * picture of the screen to target/athar-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-mdpi")
class AtharLauncher : Host() {
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    private val answered = mutableSetOf<Any>()

    @Test
    fun start() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        modem(lte(416, 1, 60101, 3160321, -85), lte(416, 1, 60101, 3160322, -97, registered = false))
        open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))
        show("launch")
        System.getProperty("taps").orEmpty().split('|').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val field = Regex("^field (\\d+)=(.*)$").find(step)
            if (field != null) views(stack.last().get().window.decorView).filterIsInstance<android.widget.EditText>()[field.groupValues[1].toInt() - 1].setText(field.groupValues[2])
            else tap(stack.last().get(), step)
            show("«$step»")
        }
        picture(stack.last().get(), File(System.getProperty("screenshot", "target/athar-screen.png")))
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        stack.addLast(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup())
    }

    /** Lets the app settle: its workers finish, prompts are answered, started screens open, finished ones close. */
    private fun settle() {
        var quiet = 0
        while (quiet < 15) {
            shadowOf(Looper.getMainLooper()).idle()
            var changed = false
            val top = stack.last().get()
            shadowOf(top).lastRequestedPermission?.takeIf { answered.add(it) }?.let { request ->
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                changed = true
            }
            generateSequence { shadowOf(top).nextStartedActivity }.forEach { started ->
                if (started.component?.packageName == app.packageName) open(started)
                else println("   (the system would open: ${started.action})")
                changed = true
            }
            while (stack.size > 1 && stack.last().get().isFinishing) { stack.removeLast().pause().stop().destroy(); changed = true }
            if (stack.size == 1 && stack.last().get().isFinishing && stack.last().get() !== top) changed = true
            quiet = if (changed) 0 else quiet + 1
            Thread.sleep(100)
        }
        while (stack.size > 1 && stack.first().get().isFinishing) stack.removeFirst()
    }

    private fun show(step: String) {
        settle()
        val top = stack.last().get()
        println("== $step → ${top.javaClass.simpleName} ==")
        println(screen(top).lines().filter { it.isNotBlank() }.joinToString("\n") { "   $it" })
    }

    private fun picture(activity: Activity, file: File) {
        val page = (activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as? ScrollView)?.getChildAt(0)
            ?: activity.window.decorView
        val bitmap = Bitmap.createBitmap(page.width.coerceAtLeast(1), page.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Ui.BG); page.draw(this) }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.path}")
    }
}
