package net.rendadex.mobile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.cloud.CloudServer
import stubs.nvr.NvrServer
import java.time.Duration

/**
 * Plays the host's part under Robolectric, as Android does for the app: starts each activity from
 * the intent that the app hands to startActivity, runs the main looper, and closes finished
 * activities. Intents for other apps (the browser) are kept in [external].
 */
class AppHost {
    val stack = ArrayList<ActivityController<out Activity>>()
    val external = ArrayList<Intent>()
    val top: Activity get() = stack.last().get()

    fun launch(intent: Intent): Activity {
        stack.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack.add(Robolectric.buildActivity(type, intent).setup())
        return top
    }

    fun launchApp(): Activity {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        return launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Runs the main looper, starting and closing activities, until [done] or the time is up. */
    fun settle(timeoutMs: Long = 15000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (follow()) continue
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** Lets [ms] of the app's own time pass (posted delays, timers of the main looper). */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle(0)
    }

    private fun follow(): Boolean {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val next = stack.asReversed().firstNotNullOfOrNull { shadowOf(it.get()).nextStartedActivity }
            ?: shadowOf(app).nextStartedActivity
        if (next != null) {
            if (next.component == null) external.add(next) else launch(next)
            return true
        }
        val finished = stack.indexOfFirst { it.get().isFinishing }
        if (finished < 0) return false
        val wasTop = finished == stack.size - 1
        stack.removeAt(finished).pause().stop().destroy()
        if (wasTop && stack.isNotEmpty()) stack.last().restart().resume()
        return true
    }

    /** The dialog in front, if one is showing. */
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The texts that the screen shows: the dialog in front, else the top activity. */
    fun texts(): List<String> = texts((dialog?.window ?: top.window).decorView)

    fun click(text: String) {
        val view = find((dialog?.window ?: top.window).decorView) { (it as? TextView)?.text?.toString() == text }
            ?: throw AssertionError("No '$text' on screen: ${texts()}")
        view.performClick()
        settle(0)
    }

    companion object {
        private var servers: Pair<NvrServer, CloudServer>? = null

        /** The stand-in servers, started once for the JVM. */
        fun servers(): Pair<NvrServer, CloudServer> = servers ?: Pair(NvrServer().start(), CloudServer().apply { start() })
            .also { servers = it; it.second.nvrAddress = "127.0.0.1:${it.first.port}" }

        fun texts(view: View): List<String> {
            val out = ArrayList<String>()
            fun walk(v: View) {
                if (!v.isShown) return
                if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(view)
            return out
        }

        fun find(view: View, match: (View) -> Boolean): View? {
            if (!view.isShown) return null
            if (match(view)) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
            return null
        }
    }
}
