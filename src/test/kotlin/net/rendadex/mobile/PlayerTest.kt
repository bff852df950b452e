/*
 * Drives the video player through host. It covers the live and search grids, the layout and
 * quality pickers, zoom by tap, pinch and double tap, playback speed and steps, audio and
 * talk-back, PTZ, camera list refresh, reconnect timing and the relay time limit. Most tests open
 * the player as a user does, by tapping the Office row that openList seeds. They then read state
 * from views, from the fragment's arguments and from private fields reached by reflection.
 * Requests the app sends are read back from nvrServer.requests, withData alters the server's
 * answers for single cases, and time-based checks move time on with host.advance and host.settle.
 */
package net.rendadex.mobile

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.SystemClock
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.model.CameraInfo
import net.rendadex.mobile.model.LocalNvrInfo
import net.rendadex.mobile.model.NvrConnectionStatusListener
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.model.SearchEvent
import net.rendadex.mobile.model.StreamInfo
import net.rendadex.mobile.net.ConnectionStatus
import net.rendadex.mobile.ui.MainActivity
import net.rendadex.mobile.ui.player.CameraPlayerView
import net.rendadex.mobile.ui.player.CellLayout
import net.rendadex.mobile.ui.player.CloudConnectionType
import net.rendadex.mobile.ui.player.GridLayout
import net.rendadex.mobile.ui.player.StreamMode
import net.rendadex.mobile.ui.player.VideoController
import net.rendadex.mobile.ui.player.VideoPane
import net.rendadex.mobile.ui.player.VideoPlayerActivity
import net.rendadex.mobile.ui.player.VideoPlayerAdapter
import net.rendadex.mobile.ui.player.VideoPlayerFragment
import net.rendadex.mobile.ui.search.DateTimePickerDialog
import net.rendadex.mobile.ui.search.DateTimePickerFragment
import net.rendadex.mobile.ui.search.SearchOptionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class PlayerTest : AppTest() {
    private val db get() = get<DbHelper>()
    /**
     * Returns the latest VideoPlayerActivity on the stack, even when another screen such as the
     * search options sits above it.
     */
    private val player get() = host.stack.map { it.get() }.last { it is VideoPlayerActivity } as VideoPlayerActivity
    /**
     * The player's fragment, looked up again on each use so it follows a recreated player.
     */
    private val fragment get() = player.supportFragmentManager.findFragmentById(R.id.video_player_fragment_container) as VideoPlayerFragment
    private fun <T : View> v(id: Int): T = player.requireViewById(id)
    /**
     * Uses isShown, which is false when the view or any of its parents is hidden.
     */
    private fun shown(id: Int) = v<View>(id).isShown

    private fun openList(): LocalNvrInfo {
        // Seeds the recorder on nvrServer's port with the password it accepts. The row is returned
        // for tests that connect it themselves.
        val nvr = db.addLocalNvr("Office", "127.0.0.1", nvrServer.port, "admin", "admin123", false)!!
        host.launchApp()
        host.settle { "Office" in host.texts() }
        return nvr
    }

    /** Opens the player on the NVR stand-in as a user does: a tap on its row in the list. */
    private fun open() {
        openList()
        host.tap("Office")
        // Waits until the player is on top and at least one camera cell is laid out.
        host.settle { host.top is VideoPlayerActivity && names().isNotEmpty() }
    }

    /** The camera cells wholly inside the grid, in their places (rows, then columns). */
    private fun cells(): List<CameraPlayerView> {
        // The bounds filter drops neighbours that are only partly visible during a scroll. The
        // sort orders the cells by top, then by left.
        val grid = v<RecyclerView>(R.id.video_player_recycler_view)
        return (0 until grid.childCount).mapNotNull { grid.getChildAt(it) as? CameraPlayerView }
            .filter { it.left >= 0 && it.right <= grid.width }.sortedWith(compareBy({ it.top }, { it.left }))
    }
    private fun names() = cells().map { it.camera.name }
    private fun cell(name: String) = cells().first { it.camera.name == name }

    private fun tapCell(name: String) {
        val cell = cell(name)
        // A down and an up at (50, 50) in the cell. The 400 ms that follow carry time past the
        // wait for a second tap, so the single tap acts.
        host.touch(cell, MotionEvent.ACTION_DOWN, 50f, 50f)
        host.touch(cell, MotionEvent.ACTION_UP, 50f, 50f)
        host.advance(400)
    }
    /**
     * Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
     * second finger.
     */
    private val pointer2 = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
    /** Two fingers on a line through x=360, y=300, moving from [from] to [to] apart. */
    private fun pinch(view: View, from: Float, to: Float) {
        // For example, at(400) places the fingers at x 160 and 560. pinch(view, 400f, 800f) moves
        // through spans 500, 600, 700 and 800 in four steps. copyOf(2) keeps only the first finger
        // for the one-finger down and up.
        fun at(span: Float) = floatArrayOf(360f - span / 2, 300f, 360f + span / 2, 300f)
        host.touch(view, MotionEvent.ACTION_DOWN, *at(from).copyOf(2))
        host.touch(view, MotionEvent.ACTION_POINTER_DOWN or pointer2, *at(from))
        for (i in 1..4) host.touch(view, MotionEvent.ACTION_MOVE, *at(from + (to - from) * i / 4))
        host.touch(view, MotionEvent.ACTION_POINTER_UP or pointer2, *at(to))
        host.touch(view, MotionEvent.ACTION_UP, *at(to).copyOf(2))
        host.settle(0)
    }

    /** Hands the cell's TextureView a surface, as Android does once the view is drawn. */
    private fun surface(cell: CameraPlayerView) {
        val view = cell.requireViewById<TextureView>(R.id.camera_texture_view)
        // Calls the listener directly with a new SurfaceTexture and the view's own size.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), view.width, view.height)
    }

    private val nvr get() = fragment.arguments!!.getParcelable<NvrInfo>("NvrInfo")!!
    /**
     * The text the date/time button would show for a time, formatted in the NVR's zone.
     */
    private fun clockAt(time: Long) = nvr.timeZoneUtil!!.getFormattedDateString(time)
    /** The time that the date/time button shows, read in the NVR's zone (the offset that formats it back). */
    private fun clock(): Long {
        val text = v<Button>(R.id.date_time_button).text.toString()
        // Parsing the text in GMT gives the wall-clock reading as millis, as if the NVR's zone
        // were GMT.
        val local = SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMddyyy hh:mm:ss a"),
            Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("GMT") }.parse(text)!!.time
        // The true instant differs from that reading by the zone's offset. Offsets are tried in
        // 15-minute steps, from +14 h down to -14 h (56 × 900 000 ms = 14 h), and the first
        // instant that formats back to the same text is taken.
        return (-56..56).map { local - it * 900_000L }.first { clockAt(it) == text }
    }
    /**
     * Copies the list under its own lock, so the test reads a fixed snapshot while requests may
     * still be arriving.
     */
    private fun requests() = synchronized(nvrServer.requests) { nvrServer.requests.toList() }
    /**
     * Each visible cell's stream handle, read from the private videoPane field. Tests compare
     * these values before and after a change.
     */
    private fun handles() = cells().map { it.field<VideoPane>("videoPane").streamControllerHandle }

    /** Descriptions of the image buttons that the dialog in front shows. */
    private fun dialogButtons(): List<String> {
        val out = ArrayList<String>()
        fun walk(view: View) {
            // Hidden subtrees are skipped, so buttons for layouts the screen does not offer are
            // left out.
            if (!view.isShown) return
            if (view is ImageButton) out.add(view.contentDescription.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(host.dialog!!.window!!.decorView)
        return out
    }

    private fun toSearchMode() {
        // Tapping Search and backing out of the options screen leaves the player in search mode.
        // The wait also needs cells laid out again.
        host.tap("Search")
        host.back()
        host.settle { host.top is VideoPlayerActivity && fragment.streamMode == StreamMode.StreamModeSearch && names().isNotEmpty() }
    }

    /**
     * Reads a private field by reflection. cls lets a caller name the declaring class when it
     * differs from the runtime class.
     */
    private fun <T> Any.field(name: String, cls: Class<*> = javaClass): T =
        cls.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
    /**
     * Invokes the first declared method with that name, whatever its parameters are.
     */
    private fun Any.call(name: String, vararg args: Any) = javaClass.declaredMethods.first { it.name == name }
        .apply { isAccessible = true }.invoke(this, *args)
    /**
     * A by lazy property keeps its Lazy in a field named with a $delegate suffix. Reading value
     * creates the controller if it has not been created yet.
     */
    private val controller get() = fragment.field<Lazy<VideoController>>("videoController\$delegate").value

    @Test
    fun liveGridStartsEachCameraThroughTheNativeStandIn() {
        open()
        assertEquals(listOf("Front Door", "Lobby"), names())
        // A freshly opened player starts in CellLayout.sex_port.
        assertEquals(CellLayout.sex_port, fragment.adapter.currentLayout)
        // A handle above zero shows that each cell started a stream.
        assertTrue(handles().all { it > 0 })
        for (cell in cells()) {
            // Until a surface is handed over, each cell shows its spinner and plays the low
            // stream.
            assertTrue(cell.requireViewById<View>(R.id.camera_stream_status_spinner).isShown)
            assertEquals("low", cell.camera.activeStream!!.logicalName)
            surface(cell)
        }
        // Once the surfaces exist, the spinner gives way to the status icon, which here is
        // no_video.
        host.settle { cells().all { it.requireViewById<View>(R.id.camera_stream_status_imageview).isShown } }
        for (cell in cells()) {
            assertFalse(cell.requireViewById<View>(R.id.camera_stream_status_spinner).isShown)
            val icon = cell.requireViewById<ImageView>(R.id.camera_stream_status_imageview).drawable
            assertEquals(R.drawable.no_video, shadowOf(icon).createdFromResId)
        }
        val first = v<Button>(R.id.date_time_button).text
        // The button text changing within 3 s shows that the clock is ticking. The time read back
        // must also be within 3 s of now.
        host.settle(3000) { v<Button>(R.id.date_time_button).text != first }
        assertTrue(Math.abs(clock() - System.currentTimeMillis()) < 3000)
    }

    @Test
    fun swipingSnapsToTheNextPageAndWrapsAround() {
        open()
        // Zooming in on one camera leaves one camera per page, so each swipe moves by a whole
        // camera.
        tapCell("Lobby")
        assertEquals(listOf("Lobby"), names())
        host.swipe(-600f)
        assertEquals(listOf("Front Door"), names())
        // The first visible position stays at 2 or 3, whichever way the swipes go. A move past
        // either end is brought back instead of running off the list.
        assertEquals(2, fragment.layoutManager.findFirstVisibleItemPosition())
        host.swipe(-600f)
        assertEquals(listOf("Lobby"), names())
        host.swipe(600f)
        assertEquals(listOf("Front Door"), names())
        host.swipe(600f)
        assertEquals(listOf("Lobby"), names())
        assertEquals(3, fragment.layoutManager.findFirstVisibleItemPosition())
    }

    @Test
    fun gridLayoutPickerRegroupsTheCells() {
        open()
        host.tap("Layout")
        assertTrue(string(R.string.grid_layout_dialog_title) in host.texts())
        // Live mode offers four layouts at this screen size.
        assertEquals(listOf("1x1", "1x2", "2x2", "2x3"), dialogButtons())
        host.tap("1x2")
        assertNull(host.dialog)
        host.settle(500)
        // 1x2 stacks the two cameras: they share a left edge, with Front Door above Lobby.
        assertEquals(CellLayout.double_port, fragment.adapter.currentLayout)
        assertEquals(2, fragment.layoutManager.spanCount)
        assertEquals(cell("Front Door").left, cell("Lobby").left)
        assertTrue(cell("Front Door").top < cell("Lobby").top)
        toSearchMode()
        host.tap("Layout")
        // Search mode leaves out 2x3, and 1x1 there shows only the first camera.
        assertEquals(listOf("1x1", "1x2", "2x2"), dialogButtons())
        host.tap("1x1")
        host.settle(500)
        assertEquals(listOf("Front Door"), names())
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-large-xhdpi")
    fun threeByThreeOnLargeScreensOnly() {
        open()
        host.tap("Layout")
        // The large-screen qualifier adds 3x3, which maps to CellLayout.non.
        assertEquals(listOf("1x1", "1x2", "2x2", "3x3"), dialogButtons())
        host.tap("3x3")
        host.settle(500)
        assertEquals(CellLayout.non, fragment.adapter.currentLayout)
    }

    @Test
    fun tapZoomsOneCameraWithTheActionsItAllows() {
        open()
        tapCell("Lobby")
        assertEquals(listOf("Lobby"), names())
        // With Lobby zoomed, both audio buttons show and the PTZ toggle does not. With Front Door
        // zoomed it is the reverse, so the buttons follow the zoomed camera.
        assertTrue(shown(R.id.player_actions_audio_play_button) && shown(R.id.player_actions_audio_mic_button))
        assertFalse(shown(R.id.player_actions_ptz_toggle_button))
        // Tapping the zoomed cell again returns to the grid, where the audio buttons are hidden.
        tapCell("Lobby")
        assertEquals(listOf("Front Door", "Lobby"), names())
        assertFalse(shown(R.id.player_actions_audio_play_button) || shown(R.id.player_actions_audio_mic_button))
        tapCell("Front Door")
        assertEquals(listOf("Front Door"), names())
        assertTrue(shown(R.id.player_actions_ptz_toggle_button))
        assertFalse(shown(R.id.player_actions_audio_play_button) || shown(R.id.player_actions_audio_mic_button))
    }

    @Test
    fun pinchPanAndDoubleTapZoomDigitally() {
        open()
        tapCell("Front Door")
        val cell = cell("Front Door")
        val video = cell.requireViewById<TextureView>(R.id.camera_texture_view)
        // Doubling the span from 400 to 800 sets the scale between 1.2 and 2. It also turns paging
        // off, so the gesture cannot scroll the grid.
        pinch(cell, 400f, 800f)
        assertTrue(video.scaleX in 1.2f..2f)
        assertFalse(fragment.layoutManager.scrollingEnabled)
        // Two more wide pinches reach the 5x cap.
        repeat(2) { pinch(cell, 400f, 2400f) }
        assertEquals(5f, video.scaleX, 0.01f)
        val x = video.translationX
        // A drag from (300, 300) to (500, 400) pans the zoomed video by exactly 200 and 100.
        host.touch(cell, MotionEvent.ACTION_DOWN, 300f, 300f)
        host.touch(cell, MotionEvent.ACTION_MOVE, 400f, 350f)
        host.touch(cell, MotionEvent.ACTION_MOVE, 500f, 400f)
        host.touch(cell, MotionEvent.ACTION_UP, 500f, 400f)
        assertEquals(x + 200, video.translationX, 0.01f)
        assertEquals(100f, video.translationY, 0.01f)
        // A double tap while zoomed resets both scale and pan. A second double tap from 1x zooms
        // to 3x, and the page stays on Front Door.
        for (i in 1..2) {
            host.touch(cell, MotionEvent.ACTION_DOWN, 200f, 200f)
            host.touch(cell, MotionEvent.ACTION_UP, 200f, 200f)
        }
        host.advance(400)
        assertEquals(1f, video.scaleX, 0.01f)
        assertEquals(0f, video.translationX, 0.01f)
        for (i in 1..2) {
            host.touch(cell, MotionEvent.ACTION_DOWN, 200f, 200f)
            host.touch(cell, MotionEvent.ACTION_UP, 200f, 200f)
        }
        host.advance(400)
        assertEquals(3f, video.scaleX, 0.01f)
        assertEquals(listOf("Front Door"), names())
    }

    @Test
    fun streamQualityRestartsTheCellsOnTheChosenStream() {
        open()
        // The highest handle before the change. Every handle afterwards must be above it, which
        // shows each cell restarted its stream.
        val before = handles().max()
        host.tap("Quality")
        assertEquals(listOf("Low", "Medium", "High"), host.texts().filter { it in listOf("Low", "Medium", "High") })
        host.tap("High")
        host.settle(500)
        assertEquals(listOf("high", "high"), cells().map { it.camera.activeStream!!.logicalName })
        assertTrue(handles().all { it > before })
        toSearchMode()
        host.tap("Quality")
        // Search mode has no Medium, and High there picks the event,default stream.
        assertEquals(listOf("Low", "High"), host.texts().filter { it in listOf("Low", "Medium", "High") })
        host.tap("High")
        host.settle(500)
        assertEquals("event,default", cells().first().camera.activeStream!!.logicalName)
    }

    @Test
    fun searchModeOpensTheSearchOptionsAndPlaysTheChosenTime() {
        open()
        val sent = ArrayList<Long>()
        // Captures the time that the options screen broadcasts to the player.
        LocalBroadcastManager.getInstance(player).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { sent.add(intent.getLongExtra("DateTimeSelected", 0)) }
        }, android.content.IntentFilter("SearchBroadcast"))
        val now = System.currentTimeMillis()
        host.tap("Search")
        val search = host.top as SearchOptionsActivity
        assertEquals("Office", search.intent.getParcelableExtra<NvrInfo>("NvrInfo")!!.name)
        assertEquals(listOf("Front Door", "Lobby"), search.intent.getParcelableArrayListExtra<CameraInfo>("CurrentCameras")!!.map { it.name })
        // InitialTime must be within 3 s of the moment Search was tapped.
        assertTrue(Math.abs(search.intent.getLongExtra("InitialTime", 0) - now) < 3000)
        search.requireViewById<Button>(R.id.search_options_search_button).performClick()
        host.settle(500)
        assertEquals(StreamMode.StreamModeSearch, fragment.streamMode)
        // The button must show exactly the broadcast time, formatted in the NVR's zone.
        host.settle { v<Button>(R.id.date_time_button).text == clockAt(sent.single()) }
        assertEquals(clockAt(sent.single()), v<Button>(R.id.date_time_button).text)
        // After the switch to search mode, the grid shows three cameras.
        assertEquals(listOf("Front Door", "Lobby", "Parking Lot"), names())
    }

    @Test
    fun pickedTimePlaysRecordedVideoFromThatTime() {
        open()
        toSearchMode()
        host.tap("Date and time")
        // The picker fragment sits inside the dialog's child fragment manager, under its own tag.
        val picker = (player.supportFragmentManager.findFragmentByTag("date_time_picker") as DateTimePickerDialog)
            .childFragmentManager.findFragmentByTag("date_time_frag") as DateTimePickerFragment
        val time = picker.selectedTimeMillis
        host.tap("OK")
        host.settle { v<Button>(R.id.date_time_button).text == clockAt(time) }
        assertEquals(clockAt(time), v<Button>(R.id.date_time_button).text)
        host.tap("Play")
        // Playing moves the recorded clock forward: it must reach 2 s past the picked time, and no
        // more than 4 s past.
        host.settle(4000) { clock() >= time + 2000 }
        assertTrue(clock() in time + 2000..time + 4000)
    }

    @Test
    fun playControlsSetSpeedDirectionAndSteps() {
        open()
        toSearchMode()
        val steps = listOf(R.id.step_forward_imagebutton, R.id.step_back_imagebutton)
        // The step buttons work only while playback is paused, and Play turns them off.
        assertTrue(steps.all { v<View>(it).isEnabled })
        host.tap("Step forward")
        host.tap("Step back")
        host.tap("Play")
        assertTrue(steps.none { v<View>(it).isEnabled })
        // Two Faster taps go from 1x to 4x, and Reverse keeps that 4x.
        host.tap("Faster")
        host.tap("Faster")
        assertEquals("4x", v<TextView>(R.id.current_speed_textview).text)
        host.tap("Reverse")
        assertEquals("4x", v<TextView>(R.id.current_speed_textview).text)
        val start = clock()
        // Playing backwards at 4x, the clock must fall by at least 8 s.
        host.settle(5000) { clock() <= start - 8000 }
        assertTrue(clock() <= start - 8000)
        host.tap("Reverse")
        // A second Reverse shows 1x, and Slower then halves it to 1/2x.
        assertEquals("1x", v<TextView>(R.id.current_speed_textview).text)
        host.tap("Slower")
        assertEquals("1/2x", v<TextView>(R.id.current_speed_textview).text)
        host.tap("Stop")
        // After Stop and 1.1 s the steps are back, and over the next 1.5 s the clock does not
        // move.
        host.settle(1100)
        assertTrue(steps.all { v<View>(it).isEnabled })
        val paused = clock()
        host.settle(1500)
        assertEquals(paused, clock())
    }

    @Test
    fun cameraAudioGoesOnAndOffAndOffOnAModeChangeAndOnLeaving() {
        open()
        tapCell("Lobby")
        val button = v<ImageButton>(R.id.player_actions_audio_play_button)
        host.tap("Audio")
        assertTrue(button.isSelected && fragment.audioPlaybackEnabled)
        host.tap("Audio")
        assertFalse(button.isSelected || fragment.audioPlaybackEnabled)
        // Audio is left on before the mode change, so the test checks that the change turns it
        // off.
        host.tap("Audio")
        toSearchMode()
        assertFalse(button.isSelected || fragment.audioPlaybackEnabled)
        tapCell("Lobby")
        host.tap("Audio")
        // Holds the fragment itself, so its state can still be read after back leaves the player.
        val playing = fragment
        assertTrue(playing.audioPlaybackEnabled)
        host.back()
        assertFalse(playing.audioPlaybackEnabled)
    }

    @Test
    fun holdingTheMicTalksToTheVisibleCamera() {
        open()
        tapCell("Lobby")
        val mic = v<ImageButton>(R.id.player_actions_audio_mic_button)
        // Without the permission, a press asks for RECORD_AUDIO and shows no overlay.
        host.touch(mic, MotionEvent.ACTION_DOWN, 10f, 10f)
        host.settle(0)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(player).lastRequestedPermission.requestedPermissions.single())
        assertFalse(shown(R.id.camera_mic_overlay))
        host.touch(mic, MotionEvent.ACTION_UP, 10f, 10f)
        // The permission is granted on the application's shadow, so the next press starts talking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        host.touch(mic, MotionEvent.ACTION_DOWN, 10f, 10f)
        host.settle(0)
        assertTrue(mic.isSelected && shown(R.id.camera_mic_overlay))
        host.touch(mic, MotionEvent.ACTION_UP, 10f, 10f)
        host.settle(0)
        assertFalse(mic.isSelected || shown(R.id.camera_mic_overlay))
        host.touch(mic, MotionEvent.ACTION_DOWN, 10f, 10f)
        assertTrue(shown(R.id.camera_mic_overlay))
        // A backchannel error reported to the controller, called by reflection, ends talking and
        // clears the button, the overlay and the flag.
        controller.call("onBackchannelError", 5)
        host.settle(0)
        assertFalse(mic.isSelected || shown(R.id.camera_mic_overlay) || fragment.audioBackchannelEnabled)
    }

    @Test
    fun ptzMovesZoomsGoesHomeAndUsesPresets() {
        open()
        tapCell("Front Door")
        host.tap("PTZ")
        assertTrue(string(R.string.ptz_gesture_hint) in host.texts() && "Home" in host.texts())
        // PTZ mode turns paging off, so drags steer the camera instead of the grid.
        assertFalse(fragment.layoutManager.scrollingEnabled)
        val cell = cell("Front Door")
        // Cleared here so that only the PTZ requests made below are counted.
        nvrServer.requests.clear()
        // A one-second hold right of centre sends pan moves, then a stop when the finger lifts.
        host.touch(cell, MotionEvent.ACTION_DOWN, 700f, 300f)
        Thread.sleep(1000)
        host.touch(cell, MotionEvent.ACTION_UP, 700f, 300f)
        pinch(cell, 400f, 800f)
        host.tap("Home")
        // Opens the preset dialog, types 7 and presses Go or Set.
        fun preset(button: String) {
            host.tap("Preset")
            (AppHost.find(host.dialog!!.window!!.decorView) { it is EditText } as EditText).setText("7")
            host.tap(button)
        }
        preset("Go")
        preset("Set")
        host.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(string(R.string.ptz_set_preset_success_message), ShadowToast.getTextOfLatestToast())
        // With setPtzPresetsAllowed false on the first camera, the same Set still sends its
        // request but shows the failure toast.
        withData({ getAsJsonArray("cameras")[0].asJsonObject.addProperty("setPtzPresetsAllowed", false) }) {
            preset("Set")
            host.settle { ShadowToast.shownToastCount() == 2 }
        }
        assertEquals(string(R.string.ptz_set_preset_failure_message), ShadowToast.getTextOfLatestToast())
        // Matches a move with a pan between 0 and 1 and any tilt.
        val move = Regex("GET 1\\?pan=0\\.[1-9]\\d*&tilt=.*")
        // Lists the paths under cam1's PTZ API. A missing query prints as null, which is why
        // gotohome reads ?null.
        fun sent() = requests().filter { "/ptz/" in it.path }.map { "${it.method} ${it.path.removePrefix("/api/cameras/cam1/ptz/")}?${it.query}" }
        host.settle { sent().filterNot { it.matches(move) }.size >= 7 }
        val sent = sent()
        assertTrue(sent.count { it.matches(move) } >= 2)
        // Sorted, because requests can arrive in any order. The list holds one pan and tilt stop,
        // zooms of 0.0 and 1.0 from the pinch, two setpreset posts, home, and preset 7.
        assertEquals(listOf("GET 1?pan=0.0&tilt=0.0", "GET 2?zoom=0.0", "GET 2?zoom=1.0", "POST setpreset?presetNumber=7",
            "POST setpreset?presetNumber=7", "PUT gotohome?null", "PUT gotopreset/7?null"),
            sent.filterNot { it.matches(move) }.sorted())
        host.tap("PTZ")
        assertTrue(fragment.layoutManager.scrollingEnabled)
        // Sent straight through the NVR's HTTP client: nvrServer answers 400 to a PTZ move on
        // cam2.
        val lobby = okhttp3.Request.Builder().url(nvr.cameraPtzApi("cam2", 1) + "?pan=0.5&tilt=0").headers(okhttp3.Headers.of(nvr.credentials))
        assertEquals(400, nvr.httpClient.newCall(lobby.build()).execute().code())
    }

    @Test
    fun ptzPinchCancelledWithTwoFingersDownSendsOneZoomStop() {
        open()
        tapCell("Front Door")
        host.tap("PTZ")
        val cell = cell("Front Door")
        pinch(cell, 400f, 800f)
        // Lets the first pinch's requests finish, then clears them.
        host.settle { requests().count { "/ptz/" in it.path } >= 2 }
        Thread.sleep(300)
        nvrServer.requests.clear()
        // Two fingers go down, at the same x 160 and 560 as at(400), then the gesture is cancelled
        // with no move. This must send exactly one zoom stop.
        host.touch(cell, MotionEvent.ACTION_DOWN, 160f, 300f)
        host.touch(cell, MotionEvent.ACTION_POINTER_DOWN or pointer2, 160f, 300f, 560f, 300f)
        host.touch(cell, MotionEvent.ACTION_CANCEL, 160f, 300f, 560f, 300f)
        // The sleep gives any late request time to reach the server before the list is read.
        Thread.sleep(1200)
        host.settle(500)
        assertEquals(listOf("zoom=0.0"), requests().filter { "/ptz/" in it.path }.map { it.query })
    }

    @Test
    fun aSurfaceDestroyedAndGivenAgainGetsAFreshDisplay() {
        open()
        val cell = cells().first()
        surface(cell)
        val pane = cell.field<VideoPane>("videoPane")
        val display = pane.field<Int>("videoDisplayHandle")
        cell.requireViewById<TextureView>(R.id.camera_texture_view).surfaceTextureListener!!.onSurfaceTextureDestroyed(SurfaceTexture(0))
        surface(cell)
        // After the surface is destroyed and given again, the pane must hold a newer display
        // handle than the first one.
        assertTrue(display > 0 && pane.field<Int>("videoDisplayHandle") > display)
    }

    @Test
    fun camerasAddedRenamedOrRemovedOnTheNvrReachTheGrid() {
        open()
        withData({
            // Renames the second camera to Reception and adds a copy of the first as cam5, named
            // Garage.
            val cameras = getAsJsonArray("cameras")
            cameras[1].asJsonObject.addProperty("name", "Reception")
            cameras.add(cameras[0].asJsonObject.deepCopy().apply { addProperty("id", "cam5"); addProperty("name", "Garage") })
        }) {
            nvrServer.requests.clear()
            // No camera list is requested before 59 s. The refresh comes at the full minute.
            host.advance(59_000)
            assertTrue(requests().none { it.path == "/api/cameras" })
            host.advance(1_000)
            host.settle { names() == listOf("Front Door", "Garage", "Reception") }
            assertEquals(listOf("Front Door", "Garage", "Reception"), names())
            // Removing Front Door on the server shows up one refresh later.
            synchronized(nvrServer.data) { nvrServer.data.getAsJsonArray("cameras").remove(0) }
            host.advance(60_000)
            host.settle { names() == listOf("Garage", "Reception") }
            assertEquals(listOf("Garage", "Reception"), names())
        }
    }

    @Test
    fun debugCameraRefreshComesEveryTenSeconds() {
        // commit writes the flag before open reads it. With the flag set, exactly one camera list
        // request comes within 10 s.
        get<APXApplication>().getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).edit().putBoolean("debug_camera_refresh", true).commit()
        open()
        nvrServer.requests.clear()
        host.advance(10_000)
        host.settle { requests().any { it.path == "/api/cameras" } }
        assertEquals(1, requests().count { it.path == "/api/cameras" })
    }

    @Test
    fun alertOpensTheEventsCameraAtItsTimeAndBackGoesToSearch() {
        val nvr = openList()
        var connected = false
        // Connects the row and waits for success before the alert is handled.
        nvr.connect(object : NvrConnectionStatusListener {
            override fun onConnectionStatusChanged(status: ConnectionStatus) {}
            override fun onConnectionSuccess(nvr: NvrInfo) { connected = true }
        })
        host.settle { connected }
        // The alert must open Lobby in event mode, with the clock no more than 5 s past the alert
        // time.
        val time = 1795876200000L
        (host.top as MainActivity).onEventHandled(nvr, time, 1, null)
        host.settle { host.top is VideoPlayerActivity && names() == listOf("Lobby") && clock() - time in 0..5000 }
        assertEquals(listOf("Lobby"), names())
        assertEquals(StreamMode.StreamModeEvent, fragment.streamMode)
        assertTrue(string(R.string.video_player_events_list) in host.texts())
        assertTrue(clock() - time in 0..5000)
        // Back leaves event mode for search mode, with the search options on top.
        host.back()
        assertEquals(StreamMode.StreamModeSearch, fragment.streamMode)
        assertTrue(host.top is SearchOptionsActivity)
    }

    @Test
    fun eventChosenInTheSearchPlaysItsCameraAtItsTime() {
        open()
        host.tap("Search")
        // Start and end are in microseconds, 45 s apart. The player clock must land no more than 5
        // s after the start, which is 1795876200000 ms.
        val event = SearchEvent("cam2", "Lobby", "cam2", 1795876200000000, 1795876245000000, 0, 45000000, "motion", "")
        LocalBroadcastManager.getInstance(host.top).sendBroadcast(Intent("SearchBroadcast").putExtra("SearchEvent", event))
        host.settle(500)
        host.settle { names() == listOf("Lobby") && clock() - 1795876200000 in 0..5000 }
        assertEquals(listOf("Lobby"), names())
        assertEquals(StreamMode.StreamModeEvent, fragment.streamMode)
        assertTrue(clock() - 1795876200000 in 0..5000)
    }

    // Rules

    @Test
    fun speedStaysWithinOneThirtySecondAndThirtyTwoKeepingItsSign() {
        open()
        toSearchMode()
        host.tap("Play")
        // Five doublings from 1x reach 32x, and a sixth tap stays there.
        repeat(5) { host.tap("Faster") }
        assertEquals("32x", v<TextView>(R.id.current_speed_textview).text)
        host.tap("Faster")
        assertEquals("32x", v<TextView>(R.id.current_speed_textview).text)
        host.tap("Reverse")
        val start = clock()
        // Playing backwards at 32x, the clock must fall by more than 40 s.
        host.settle(5000) { clock() < start - 40_000 }
        assertTrue(clock() < start - 40_000)
        // Ten halvings from 32x reach 1/32x and stop there. Play keeps that speed.
        repeat(10) { host.tap("Slower") }
        assertEquals("1/32x", v<TextView>(R.id.current_speed_textview).text)
        host.tap("Slower")
        assertEquals("1/32x", v<TextView>(R.id.current_speed_textview).text)
        host.tap("Play")
        assertEquals("1/32x", v<TextView>(R.id.current_speed_textview).text)
    }

    @Test
    fun stepsAreOnlyWhilePausedAfterTheNativeSideReportsStarted() {
        open()
        toSearchMode()
        val steps = listOf(R.id.step_forward_imagebutton, R.id.step_back_imagebutton)
        // Calls the controller's callback directly. State 1 keeps the steps off, 2 while paused
        // turns them on, and 2 after Play keeps them off.
        controller.onPlaybackStateChanged(1)
        host.settle(0)
        assertTrue(steps.none { v<View>(it).isEnabled })
        controller.onPlaybackStateChanged(2)
        host.settle(0)
        assertTrue(steps.all { v<View>(it).isEnabled })
        host.tap("Play")
        controller.onPlaybackStateChanged(2)
        host.settle(0)
        assertTrue(steps.none { v<View>(it).isEnabled })
    }

    @Test
    fun aFailedStreamReconnectsEveryTenSecondsThenEveryMinute() {
        open()
        val cell = cells().first()
        val pane = cell.field<VideoPane>("videoPane")
        // Milliseconds until the scheduled reconnect.
        fun delay() = pane.field<ScheduledFuture<*>>("reconnectFuture").getDelay(TimeUnit.MILLISECONDS)
        // Status 4 shows the info icon and schedules a retry within 10 s.
        pane.onVideoStatusChanged(4)
        host.settle(0)
        val icon = cell.requireViewById<ImageView>(R.id.camera_stream_status_imageview)
        assertEquals(R.drawable.stream_info_icon, shadowOf(icon.drawable).createdFromResId)
        assertTrue(delay() in 1..10_000)
        // Each scheduled retry is cancelled so it cannot fire during the later steps.
        pane.field<ScheduledFuture<*>>("reconnectFuture").cancel(false)
        // With ten attempts already recorded, the next delay is longer than 10 s but at most a
        // minute.
        VideoPane::class.java.getDeclaredField("reconnectAttempts").apply { isAccessible = true }.setInt(pane, 10)
        pane.attemptReconnect()
        assertTrue(delay() in 10_001..60_000)
        pane.field<ScheduledFuture<*>>("reconnectFuture").cancel(false)
        // After status 3, the next delay is back within 10 s.
        pane.onVideoStatusChanged(3)
        host.settle(0)
        pane.attemptReconnect()
        assertTrue(delay() in 1..10_000)
        pane.field<ScheduledFuture<*>>("reconnectFuture").cancel(false)
    }

    @Test
    fun gridPagesFillColumnByColumnAndRepeatForWrapping() {
        val nvr = LocalNvrInfo(1).apply {
            // Seven cameras, each with one low stream, built without any connection.
            cameraList = (1..7).map { CameraInfo("c$it", "c$it", listOf(StreamInfo("low", "rtsp://x/$it")), it, "InService",
                false, false, false, true, true, false, true, false, true) }.toMutableList()
        }
        val adapter = VideoPlayerAdapter(nvr, VideoController(nvr))
        adapter.configure(StreamMode.StreamModeLive, VideoPlayerFragment.PlayModeState(layout = GridLayout.Quad))
        // A quad page holds four, so seven cameras pad to eight. The list repeats three times,
        // giving 24 positions.
        assertEquals(8, adapter.getPaddedItemCount())
        assertEquals(24, adapter.itemCount)
        // The middle copy starts at 8. Each page fills down its columns, so positions 8 to 11 show
        // cameras 0, 2, 1, 3, and the padding slot at 15 has no camera.
        assertEquals(listOf(0, 2, 1, 3, 4, 6, 5, null), (8..15).map { adapter.getCameraIndexForAdapterPosition(it) })
        assertEquals(8, adapter.getAdapterPositionForCameraIndex(0))
        // Camera 6 lands at 13, in the second page of the middle copy.
        assertEquals(13, adapter.getAdapterPositionForCameraIndex(6))
        adapter.configure(StreamMode.StreamModeLive, VideoPlayerFragment.PlayModeState(layout = GridLayout.Non))
        // With layout Non the count is 9, and camera 0 sits at position 0.
        assertEquals(9, adapter.itemCount)
        assertEquals(0, adapter.getAdapterPositionForCameraIndex(0))
    }

    @Test
    fun relayConnectionShowsItsMenuAndEndsThePlayerAfterTheRelayTime() {
        // Pins DirectHttp and RelayHttp to ordinals 1 and 2.
        assertEquals(CloudConnectionType.DirectHttp, CloudConnectionType.values()[1])
        assertEquals(CloudConnectionType.RelayHttp, CloudConnectionType.values()[2])
        openCloudPlayer()
        val item = host.menu().findItem(R.id.relay_menuItem)
        assertFalse(item.isVisible)
        // What the controller's poll reports when the native side answers RelayHttp.
        Thread { fragment.onRelayStatusChanged(true) }.apply { start(); join() }
        host.settle(0)
        assertTrue(item.isVisible)
        // Selects the item through the activity, as the options menu would.
        player.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item)
        host.settle(0)
        assertTrue(string(R.string.relay_info) in host.texts())
        host.tap("OK")
        // The player is still open 29 s after the relay report and gone at 30 s.
        host.advance(29_000)
        assertTrue(host.top is VideoPlayerActivity)
        host.advance(1_000)
        assertFalse(host.top is VideoPlayerActivity)
    }

    @Test
    fun relayReportedAgainCountsTheRelayTimeFromTheLatestReport() {
        openCloudPlayer()
        // Reports come at 0, 10 and 20 s, and the last one is relay again. The player is still
        // open at 30 s, so the count restarted. It closes 30 s after the last report, at 50 s.
        for (relay in listOf(true, false, true)) {
            Thread { fragment.onRelayStatusChanged(relay) }.apply { start(); join() }
            host.advance(10_000)
        }
        assertTrue(host.top is VideoPlayerActivity)
        host.advance(20_000)
        assertFalse(host.top is VideoPlayerActivity)
    }

    /** Opens a cloud NVR's player, connected directly. */
    private fun openCloudPlayer() {
        db.addCloudCompany("c1", "North Plant")
        db.addCloudNvr("d1", db.companies.single(), "Plant NVR", 30)
        host.launchApp()
        host.settle { host.texts().isNotEmpty() }
        // Skips the list and launches the player directly with the cloud NVR set to CloudConn.
        val nvr = db.getCloudNvr("d1")!!.apply { connectionType = NvrInfo.ConnectionType.CloudConn }
        host.launch(Intent(host.top, VideoPlayerActivity::class.java).putExtra("NvrInfo", nvr))
        // Waits until the controller settles on a direct connection, so tests start without relay.
        host.settle { controller.field<CloudConnectionType>("currentConnectionType") == CloudConnectionType.DirectHttp }
    }
}
