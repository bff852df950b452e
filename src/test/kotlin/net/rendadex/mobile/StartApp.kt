package net.rendadex.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenu
import java.io.File

/**
 * The README's start: launches the app under Robolectric as Android does (the manifest's
 * Application and launcher activity), with the NVR and cloud stand-ins on loopback, then prints
 * what the screen shows and writes a PNG of it to target/start-screen.png.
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
        val (nvr, cloud) = AppHost.servers()
        println("NVR stand-in: https://127.0.0.1:${nvr.port} (add it as host 127.0.0.1, port ${nvr.port}, user admin, password admin123)")
        println("Cloud stand-in: https://cloud.example (user@example.com / secret1)")
        val host = AppHost()
        host.launchApp()
        host.advance(2500)
        host.settle(3000)
        val activity = host.top
        println("Screen: ${activity.javaClass.simpleName}")
        println("Title: ${activity.title}")
        val menu = RoboMenu(activity)
        if (activity.onCreateOptionsMenu(menu)) {
            println("Menu: " + (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title })
        }
        println("Shows: " + host.texts())
        val view = (host.dialog?.window ?: activity.window).decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
    }
}
