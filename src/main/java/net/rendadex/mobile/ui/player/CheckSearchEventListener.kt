package net.rendadex.mobile.ui.player

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewTreeObserver

import net.rendadex.mobile.R

/**
 * A GlobalLayoutListener for restoring playback state
 * @property measuredView The view to be measured
 * @property fragment The parent video player fragment
 */
internal class CheckSearchEventListener(private val measuredView: View, private val cameraIndex: Int, private val fragment: VideoPlayerFragment) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {

        // We want the view to be measured and have loaded content before we act on it
        if (measuredView.measuredWidth > 0 && measuredView.measuredHeight > 0) {

            // Unregister before acting: global layout fires on every pass, and switching to Single
            // below triggers another pass that would rerun this setup.
            measuredView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            val recyclerView = measuredView as RecyclerView

            // Start playing the desired index
            fragment.adapter.updateLayout(GridLayout.Single)
            fragment.onCameraSelected(cameraIndex)
            fragment.playbackMode = VideoPlayerFragment.PlaybackMode.Forward
            // Runs after playbackMode is set so the controls show Forward; throws if the fragment
            // has no view.
            val playerControlsView = fragment.view!!.findViewById<VideoPlayerControlsView>(R.id.play_controls_view)
            playerControlsView.setState(fragment.playbackMode)
            fragment.updateTimestamp(fragment.eventPlaybackTime)
            fragment.startPlayback()

        }

    }
}
