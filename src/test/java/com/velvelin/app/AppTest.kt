package com.velvelin.app

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.velvelin.stub.DeviceServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Runs MainActivity under Robolectric against the stand-in server, and reads and taps its screen
 * the way a person would: by the words shown.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RoboConfig(qualifiers = "w400dp-h800dp-mdpi")
abstract class AppTest {
    val server: DeviceServer = DeviceServer().start()
    val app get() = RuntimeEnvironment.getApplication()
    val config get() = Config(app)
    lateinit var activity: MainActivity
    lateinit var controller: ActivityController<MainActivity>

    @After
    fun stopServer() = server.stop()

    /** Links the app to the stand-in unless [linked] is false, and starts MainActivity calling [serverUrl]. */
    fun launch(linked: Boolean = true, serverUrl: String = server.url): MainActivity {
        config.server = server.url
        if (linked) {
            Remote.call(config, "/api/device/pair", arrayOf("code" to server.pairingCode))
            config.paired = true
        }
        config.server = serverUrl
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        settle()
        return activity
    }

    /** Lets the main thread run what background work posted, until [done] or ten seconds. */
    fun settle(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        do {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idle()
            // A thread may post and end after the idle: its post is then still waiting.
        } while (!(done() && Thread.getAllStackTraces().keys.none { it.name.startsWith("Thread-") && it.isAlive } &&
                shadowOf(Looper.getMainLooper()).isIdle) && System.currentTimeMillis() < end)
    }

    /** Fails unless each of [words] is on screen. */
    fun shows(vararg words: String) = words.forEach {
        assertTrue("\"$it\" not on screen:\n${screenText()}", it in screenText())
    }

    private fun openDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The screen, then each open sheet above it. */
    private fun roots(): List<View> = listOf<View>(activity.content) + openDialogs().map { it.window!!.decorView }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun screenText(): String = roots().flatMap(::views).filterIsInstance<TextView>()
        .joinToString("\n") { if (it is EditText) "[${it.hint}] ${it.text}" else it.text.toString() }

    /** Runs what the app set to happen in [seconds], such as the next status poll. */
    fun later(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        settle()
    }

    /** Taps the topmost view showing or described as [label]. */
    fun tap(label: String) {
        val view = roots().reversed().firstNotNullOfOrNull { root ->
            views(root).lastOrNull {
                (it is TextView && it !is EditText && it.text.toString() == label) || it.contentDescription == label
            }
        } ?: throw AssertionError("No \"$label\" on screen:\n${screenText()}")
        var target: View? = view
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        (target ?: view).performClick()
        settle()
    }

    /** Types [value] into the field whose hint is [hint]. */
    fun type(hint: String, value: String) {
        val box = roots().reversed().flatMap(::views).filterIsInstance<EditText>().firstOrNull { it.hint == hint }
            ?: throw AssertionError("No field \"$hint\" on screen:\n${screenText()}")
        box.setText(value)
        settle()
    }

    /** Writes the screen and any open sheet to [dir]/[name].png; tests do with -Dshots=DIR. */
    fun shot(name: String, dir: String? = System.getProperty("shots")) {
        if (dir == null) return
        val width = activity.window.decorView.width.coerceAtLeast(400)
        val parts = roots().map { root ->
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
            root
        }
        val bitmap = Bitmap.createBitmap(width, parts.sumOf { it.measuredHeight }.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(activity.paper)
        for (part in parts) {
            part.draw(canvas)
            canvas.translate(0f, part.measuredHeight.toFloat())
        }
        File(dir).mkdirs()
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
