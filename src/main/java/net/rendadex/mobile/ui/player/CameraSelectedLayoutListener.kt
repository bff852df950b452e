package net.rendadex.mobile.ui.player

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewTreeObserver

/**
 * A GlobalLayoutListener for handling updates to the view when there's a specified layout
 * @property measuredView The view to be measured
 * @property fragment The parent video player fragment
 */
internal class CameraSelectedLayoutListener(private val measuredView: View, private val fragment: VideoPlayerFragment) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {

        // We want the view to be measured and have loaded content before we act on it
        if (measuredView.measuredWidth > 0 && measuredView.measuredHeight > 0) {
            // Removed once the view has a nonzero size, so these steps run for one layout pass
            // only.
            measuredView.viewTreeObserver.removeOnGlobalLayoutListener(this)

            val recyclerView = measuredView as RecyclerView

            // Update the visibility of the action buttons
            fragment.toggleActionButtonsVisibility()

            // Set PTZ controls
            fragment.setPtzControlsEnabled(false)

            // Set audio
            val audioEnabled = fragment.currentPlayModeState.zoomed && fragment.audioPlaybackEnabled
            // Audio is on only in the zoomed state with audio playback enabled; otherwise it is
            // switched off.
            fragment.setAudioEnabled(audioEnabled)

        }

    }

}
