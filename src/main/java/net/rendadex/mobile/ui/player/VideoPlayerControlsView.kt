/*
 * Shows a row of playback buttons that reflects the current playback mode and passes taps on to a
 * PlayControlsListener. Play and stop taps first update the selected buttons through setState and
 * then call the listener; speed and step taps only call the listener. setState records in playing
 * whether playback is running and disables the step buttons while it is. EventBus notifications
 * about the player starting or seeking switch the step buttons again, using the same flag. The
 * deviceOrientation setter looks up the containers by id, so the layout must be inflated before it
 * is assigned.
 */
package net.rendadex.mobile.ui.player

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import net.rendadex.mobile.R
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.Notification
import net.rendadex.mobile.util.NotificationType
import net.rendadex.mobile.util.extensions.bindColor

import org.greenrobot.eventbus.Subscribe

/**
 * The view holds no playback logic of its own. Taps made before setListener is called only change
 * the button state.
 */
class VideoPlayerControlsView : LinearLayout {
    companion object {
        private val log = Logger(VideoPlayerControlsView::class.java.simpleName)
    }

    /**
     * Colour used for every control container except on a phone in landscape.
     */
    private val darkBackground: Int by bindColor(R.color.dark_background)
    /**
     * True while the mode is anything other than Pause. setState writes it, and the posted STARTED
     * check in onReceiveEvent reads it.
     */
    private var playing: Boolean = false

    // Landscape on a phone: transparent controls with the landscape-only rows shown
    internal var deviceOrientation: Int = Configuration.ORIENTATION_PORTRAIT
        set(value) {
            field = value
            // The setter reads deviceOrientation after the field is assigned, so the new value is used.
            // Tablets always get the dark background with the landscape rows hidden.
            val bgColor = if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE && !resources.getBoolean(R.bool.isTablet)) {
                Color.TRANSPARENT
            } else {
                darkBackground
            }
            findViewById<LinearLayout>(R.id.play_controls_container).setBackgroundColor(bgColor)
            findViewById<FrameLayout>(R.id.play_controls_speed_container).setBackgroundColor(bgColor)
            findViewById<LinearLayout>(R.id.play_controls_landscape_actions).setBackgroundColor(bgColor)
            findViewById<LinearLayout>(R.id.play_controls_landscape_actions).visibility = if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE && !resources.getBoolean(R.bool.isTablet)) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.play_controls_landscape_audio).setBackgroundColor(bgColor)
            findViewById<LinearLayout>(R.id.play_controls_landscape_audio).visibility = if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE && !resources.getBoolean(R.bool.isTablet)) View.VISIBLE else View.GONE
        }

    private var listener: PlayControlsListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Click handlers are attached here because the child buttons exist only after inflation. Both
     * play buttons share onPlay, which tells them apart by the view that was tapped.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<ImageButton>(R.id.play_forward_imagebutton).setOnClickListener { onPlay(it) }
        findViewById<ImageButton>(R.id.play_reverse_imagebutton).setOnClickListener { onPlay(it) }
        findViewById<ImageButton>(R.id.stop_imagebutton).setOnClickListener { onStop() }
        findViewById<ImageButton>(R.id.increase_speed_imagebutton).setOnClickListener { onIncreaseSpeed() }
        findViewById<ImageButton>(R.id.decrease_speed_imagebutton).setOnClickListener { onDecreaseSpeed() }
        findViewById<ImageButton>(R.id.step_forward_imagebutton).setOnClickListener { onStepForward() }
        findViewById<ImageButton>(R.id.step_back_imagebutton).setOnClickListener { onStepBackward() }
    }

    fun setListener(listener: PlayControlsListener) {
        this.listener = listener
    }

    /**
     * The sign is dropped, so reverse speeds show the same label as forward ones. Speeds below 1
     * appear as a truncated fraction: 0.25 gives 1/4x, and 0.3 gives 1/3x because 1/0.3 truncates
     * to 3. A speed of 2.5 shows as 2x.
     */
    fun updatePlaybackSpeedLabel(playbackSpeed: Double) {
        val speed: Double = Math.abs(playbackSpeed)
        if (speed < 1) {
            findViewById<TextView>(R.id.current_speed_textview)?.text = String.format("1/%dx", (1 / speed).toInt())
        } else {
            findViewById<TextView>(R.id.current_speed_textview)?.text = String.format("%dx", speed.toInt())
        }
    }

    /**
     * Pause, Forward and Reverse each select exactly one of the three buttons. Any other mode
     * selects none and counts as playing.
     */
    internal fun setState(playbackMode: VideoPlayerFragment.PlaybackMode) {
        // State as linked boolean buttons
        findViewById<ImageButton>(R.id.stop_imagebutton)?.isSelected = playbackMode == VideoPlayerFragment.PlaybackMode.Pause
        findViewById<ImageButton>(R.id.play_forward_imagebutton)?.isSelected = playbackMode == VideoPlayerFragment.PlaybackMode.Forward
        findViewById<ImageButton>(R.id.play_reverse_imagebutton)?.isSelected = playbackMode == VideoPlayerFragment.PlaybackMode.Reverse

        // Disable/enable step buttons depending on playback state
        playing = playbackMode != VideoPlayerFragment.PlaybackMode.Pause
        setStepButtonsEnabled(!playing)
    }

    /**
     * Only the two play buttons route here, so any view other than the forward button is treated
     * as reverse.
     */
    private fun onPlay(v: View) {
        if (v == findViewById<ImageButton>(R.id.play_forward_imagebutton)) {
            setState(VideoPlayerFragment.PlaybackMode.Forward)
            listener?.onPlayForward()
        } else {
            setState(VideoPlayerFragment.PlaybackMode.Reverse)
            listener?.onPlayReverse()
        }
    }

    /**
     * Local state is updated before the listener is notified, so the buttons reflect the tap
     * whatever the listener does.
     */
    private fun onStop() {
        setState(VideoPlayerFragment.PlaybackMode.Pause)
        listener?.onPausePlayback()
    }

    private fun onIncreaseSpeed() {
        listener?.onIncreaseSpeed()
    }

    private fun onDecreaseSpeed() {
        listener?.onDecreaseSpeed()
    }

    private fun onStepForward() {
        listener?.onStepForward()
    }

    private fun onStepBackward() {
        listener?.onStepBackward()
    }

    /**
     * Posting to the main looper means calls made while handling EventBus notifications change the
     * buttons only on the main thread. Posts run in the order they were queued, so the most recent
     * call decides the final enabled state.
     */
    private fun setStepButtonsEnabled(enabled: Boolean) {
        Handler(Looper.getMainLooper()).post {
            log.d("Set step buttons enabled: $enabled")
            findViewById<ImageButton>(R.id.step_forward_imagebutton)?.isEnabled = enabled
            findViewById<ImageButton>(R.id.step_back_imagebutton)?.isEnabled = enabled
        }
    }

    @Subscribe
    fun onReceiveEvent(notification: Notification) {
        // STARTED re-enables stepping only while paused, so it can't undo setState during
        // playback: playing is read on the main thread, where setState writes it. SEEKING disables
        // stepping in any mode.
        if (notification.notification == NotificationType.VC_STATE_STARTED) {
            Handler(Looper.getMainLooper()).post {
                if (!playing) {
                    log.d("Video player started")
                    setStepButtonsEnabled(true)
                }
            }
        } else if (notification.notification == NotificationType.VC_STATE_SEEKING) {
            log.d("Video player seeking")
            setStepButtonsEnabled(false)
        }
    }

    /**
     * Implemented by whoever owns the controls. Each method is a one-way notification, invoked
     * from the click handler of the matching button.
     */
    interface PlayControlsListener {
        fun onPlayForward()
        fun onPlayReverse()
        fun onPausePlayback()
        fun onStepForward()
        fun onStepBackward()
        fun onIncreaseSpeed()
        fun onDecreaseSpeed()
    }
}
