package net.rendadex.mobile

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: launches the app under Robolectric as Android does (the manifest's
 * Application and launcher activity), with the NVR and cloud stand-ins on loopback, then prints
 * what the screen shows and writes a PNG of it to target/start-screen.png.
 *
 * -Dsteps="…; …" then does what a user does, one step at a time, printing the screen after each:
 * `tap TEXT` (a button, a list row, a dialog's button), `hold TEXT` (long-press a list row),
 * `type FIELD=VALUE` (FIELD is the hint or the id name), `pick ID=VALUE` (a number or time picker by
 * its id name: the value it shows, or HH:MM), `menu TITLE` (an options menu item),
 * `touch TEXT` (a finger's tap, e.g. on a camera's name in the player), `press TEXT` / `release TEXT`
 * (a finger held down and lifted; press2 / release2 with two fingers), `swipe left|right`, `allow`
 * (the permission asked for), `switch TEXT` (the switch beside that text), `push KEY=VALUE,…` (a
 * push message, as the system hands it over, and its job run), `notification TITLE` (the latest
 * notification's action), `open URL` (a link), `back`, `wait MS` (on the app's clock and in real
 * time). {nvrPort} stands for the NVR stand-in's port.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun start() {
        val nvr = AppHost.nvrServer()
        AppHost.cloudServer()
        println("NVR stand-in: https://127.0.0.1:${nvr.port} (add it as host 127.0.0.1, port ${nvr.port}, user admin, password admin123)")
        println("Cloud stand-in: https://cloud.example (user@example.com / secret1)")
        val host = AppHost()
        host.launchApp()
        host.advance(2500)
        host.settle(3000)
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (verb, arg) = step.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.replace("{nvrPort}", "${nvr.port}") }
            when (verb) {
                "tap" -> host.tap(arg)
                "hold" -> host.hold(arg)
                "type" -> arg.split('=', limit = 2).let { host.type(it[0], it[1]) }
                "menu" -> host.menu(arg)
                "pick" -> arg.split('=', limit = 2).let { host.pick(it[0], it[1]) }
                "touch" -> host.touch(arg)
                "press" -> host.press(arg)
                "release" -> host.press(arg, MotionEvent.ACTION_UP)
                "press2" -> host.press(arg, fingers = 2)
                "release2" -> host.press(arg, MotionEvent.ACTION_UP, 2)
                "swipe" -> host.swipe(if (arg == "left") -600f else 600f)
                "switch" -> AppHost.find(host.view(arg).parent as View) { it is CompoundButton }!!.performClick()
                "push" -> host.runJob(host.push("start-${System.nanoTime()}", *arg.split(',').map { it.substringBefore('=') to it.substringAfter('=') }.toTypedArray()))
                "notification" -> host.notification(arg)
                "open" -> host.open(arg)
                "allow" -> shadowOf(host.top.application).grantPermissions(*shadowOf(host.top).lastRequestedPermission.requestedPermissions)
                "back" -> host.back()
                "wait" -> host.advance(arg.toLong()).also { host.settle(arg.toLong()) }
                else -> throw IllegalArgumentException("Unknown step: $step")
            }
            host.settle(2000)
            host.giveSurfaces()
            println("> $step\n  ${host.top.javaClass.simpleName}: ${host.texts()}")
            if (verb == "push") {
                val n = shadowOf(host.top.getSystemService(NotificationManager::class.java)).allNotifications.last()
                val views = (n.bigContentView ?: n.contentView).apply(host.top, FrameLayout(host.top))
                println("  Notification: ${AppHost.texts(views)} ${n.actions.orEmpty().map { it.title }}")
            }
        }
        val activity = host.top
        println("Screen: ${activity.javaClass.simpleName}")
        println("Title: ${activity.title}")
        val menu = host.menu()
        println("Menu: " + (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title })
        println("Shows: " + host.texts())
        val view = (host.dialog?.window ?: activity.window).decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
    }
}
