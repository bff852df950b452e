package net.rendadex.mobile

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.PersistableBundle
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.Menu
import android.view.TextureView
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TimePicker
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu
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
        // A phone's windows are in touch mode once the user touches the screen.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        stack.lastOrNull()?.let { hide(it) }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack.add(Robolectric.buildActivity(type, intent).setup())
        return top
    }

    fun launchApp(): Activity {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        return launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Another activity comes in front: this one pauses, stops and saves its state, as on Android 9 on. */
    private fun hide(controller: ActivityController<out Activity>) {
        controller.pause().stop().saveInstanceState(Bundle())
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
            val running = stack.firstOrNull { it.get().javaClass.name == next.component?.className }
            if (next.component == null) external.add(next)
            else if (running != null && next.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0) {
                // The running activity comes back to the front with the new intent.
                hide(stack.last())
                stack.remove(running)
                stack.add(running.newIntent(next).restart().resume())
            } else launch(next)
            return true
        }
        val finished = stack.indexOfFirst { it.get().isFinishing }
        if (finished < 0) return false
        val wasTop = finished == stack.size - 1
        stack.removeAt(finished).pause().stop().destroy()
        if (wasTop && stack.isNotEmpty()) stack.last().restart().resume()
        return true
    }

    private val surfaced = java.util.Collections.newSetFromMap(java.util.WeakHashMap<TextureView, Boolean>())

    /** Hands each shown TextureView a surface once, as Android does when it draws the window. */
    fun giveSurfaces() {
        fun walk(v: View) {
            if (!v.isShown) return
            val listener = (v as? TextureView)?.surfaceTextureListener
            if (listener != null && surfaced.add(v)) listener.onSurfaceTextureAvailable(SurfaceTexture(0), v.width, v.height)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(top.window.decorView)
        settle(500)
    }

    /** A push message as the system hands it to the app's messaging service (found through the manifest). */
    fun push(id: String, vararg data: Pair<String, String>): JobInfo {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName).putExtra("google.message_id", id)
        data.forEach { intent.putExtra(it.first, it.second) }
        @Suppress("UNCHECKED_CAST")
        val service = Class.forName(app.packageManager.resolveService(intent, 0)!!.serviceInfo.name) as Class<Service>
        Robolectric.buildService(service, intent).create().startCommand(0, 1)
        return shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(id.hashCode())!!
    }

    /** Runs a scheduled job as JobScheduler does: its service, onStartJob; [before] sees the service first. */
    fun runJob(job: JobInfo, before: (JobService) -> Unit = {}): JobService {
        val ctor = JobParameters::class.java.constructors.maxByOrNull { it.parameterCount }!!
        var ints = 0
        val args = ctor.parameterTypes.map {
            when (it) { Int::class.java -> if (ints++ == 0) job.id else 0; Boolean::class.java -> false; PersistableBundle::class.java -> job.extras; else -> null }
        }
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
        before(service)
        service.onStartJob(ctor.newInstance(*args.toTypedArray()) as JobParameters)
        return service
    }

    /** Taps the action titled [title] of the latest notification: the app, or another app (the browser). */
    fun notification(title: String) {
        val app = RuntimeEnvironment.getApplication()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        val intent = shadowOf(n.actions.first { it.title == title }.actionIntent).savedIntent
        if (intent.component == null) external.add(intent) else launch(intent)
        settle(0)
    }

    /** Opens a link as the system does: the activity whose intent filter takes it. */
    fun open(url: String) {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val app = RuntimeEnvironment.getApplication()
        launch(link.setComponent(app.packageManager.resolveActivity(link, 0)!!.activityInfo.run { ComponentName(packageName, name) }))
    }

    /** The dialog in front, if one is showing. */
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The texts that the screen shows: the dialog in front, else the top activity. */
    fun texts(): List<String> = texts(screen())

    private var downTime = 0L
    private var eventTime = 0L

    /** Sends a touch to [view] as the touch screen does: [xy] holds each finger's x and y. Events are 50 ms apart. */
    fun touch(view: View, action: Int, vararg xy: Float) {
        eventTime = maxOf(eventTime + 50, SystemClock.uptimeMillis())
        if (action == MotionEvent.ACTION_DOWN) downTime = eventTime
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        MotionEvent.obtain(downTime, eventTime, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0).apply {
            if (action == MotionEvent.ACTION_MOVE) addBatch(eventTime, coords, 0)
            view.dispatchTouchEvent(this)
            recycle()
        }
    }

    /** Fingers put down on the middle of the view showing [text] (or described by it), or lifted from it. */
    fun press(text: String, action: Int = MotionEvent.ACTION_DOWN, fingers: Int = 1) {
        val view = view(text)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val xy = floatArrayOf(at[0] + view.width / 2f - 100 * (fingers - 1), at[1] + view.height / 2f, at[0] + view.width / 2f + 100, at[1] + view.height / 2f)
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        if (fingers == 2 && action == MotionEvent.ACTION_UP) touch(screen(), MotionEvent.ACTION_POINTER_UP or second, *xy)
        touch(screen(), action, *xy.copyOf(2))
        if (fingers == 2 && action == MotionEvent.ACTION_DOWN) touch(screen(), MotionEvent.ACTION_POINTER_DOWN or second, *xy)
        settle(0)
    }

    /** A finger's tap on the view showing [text], then the time a tap takes to be told from a double tap. */
    fun touch(text: String) {
        press(text)
        press(text, MotionEvent.ACTION_UP)
        advance(400)
    }

    /** A finger drawn [dx] across the middle of the screen. */
    fun swipe(dx: Float) {
        val view = screen()
        val x = if (dx < 0) view.width - 20f else 20f
        touch(view, MotionEvent.ACTION_DOWN, x, view.height / 3f)
        for (i in 1..4) touch(view, MotionEvent.ACTION_MOVE, x + dx * i / 4, view.height / 3f)
        touch(view, MotionEvent.ACTION_UP, x + dx, view.height / 3f)
        advance(2000)
    }

    /** The view showing [text], or described by it (an image button). */
    fun view(text: String): View = find(screen()) { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }
        ?: throw AssertionError("No '$text' on screen: ${texts()}")

    /** Taps the view showing [text]: a button, a list row, a dialog's button. */
    fun tap(text: String) {
        val view = view(text)
        val row = rowOf(view)
        if (row != null) row.first.performItemClick(row.second, row.first.getPositionForView(row.second), 0) else view.performClick()
        settle(0)
    }

    /** Long-presses the list row showing [text], which opens its context menu. */
    fun hold(text: String) {
        val view = view(text)
        val (list, row) = rowOf(view) ?: throw AssertionError("'$text' is not in a list")
        list.showContextMenuForChild(row)
        settle(0)
    }

    /** Types [value] into the field whose hint (or id name) is [field]. */
    fun type(field: String, value: String) {
        val view = find(screen()) {
            it is EditText && (it.hint?.toString() == field || it.id > 0 && it.resources.getResourceEntryName(it.id) == field)
        } as? EditText ?: throw AssertionError("No field '$field' on screen")
        view.setText(value)
        settle(0)
    }

    /** Sets the picker whose id name is [id] as a user's finger does: a NumberPicker to the value it shows, a TimePicker to HH:MM. */
    fun pick(id: String, value: String) {
        when (val view = find(screen()) { it.id > 0 && it.resources.getResourceEntryName(it.id) == id }) {
            is NumberPicker -> view.value = view.displayedValues?.let { view.minValue + it.indexOf(value) } ?: value.toInt()
            is TimePicker -> value.split(':').let { view.hour = it[0].toInt(); view.minute = it[1].toInt() }
            else -> throw AssertionError("No picker '$id' on screen")
        }
        settle(0)
    }

    /** The options menu of the top activity, as its fragments and the activity fill it. */
    fun menu(): Menu = RoboMenu(top).also {
        top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, it)
        top.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, it)
    }

    /** Picks the options menu item titled [title]. */
    fun menu(title: String) {
        val menu = menu()
        val item = (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.isVisible && it.title == title }
            ?: throw AssertionError("No menu item '$title'")
        top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
        settle(0)
    }

    fun back() {
        dialog?.let { if (it.isShowing) { it.onBackPressed(); settle(0); return } }
        top.onBackPressed()
        settle(0)
    }

    private fun screen(): View = (dialog?.window ?: top.window).decorView

    private fun rowOf(view: View): Pair<AdapterView<*>, View>? {
        var child = view
        var parent = view.parent
        while (parent is View) {
            if (parent is AdapterView<*>) return Pair(parent, child)
            child = parent
            parent = parent.parent
        }
        return null
    }

    companion object {
        private var nvr: NvrServer? = null
        private var cloud: CloudServer? = null

        /** The NVR stand-in, started once for the JVM on a free port. */
        fun nvrServer(): NvrServer = nvr ?: NvrServer().start().also { nvr = it }

        /** The cloud stand-in, started once for the JVM; its device login answers with the NVR stand-in. */
        fun cloudServer(): CloudServer = cloud ?: CloudServer().apply { start(); nvrAddress = "127.0.0.1:${nvrServer().port}" }
            .also { cloud = it }

        fun stopCloudServer() {
            cloud?.stop()
            cloud = null
        }

        fun texts(view: View): List<String> {
            val out = ArrayList<String>()
            fun walk(v: View) {
                if (v.visibility != View.VISIBLE) return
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
