/*
 * Logs that the backchannel is ready, then hands itself to the overlay runnable on the UI thread.
 */
package net.rendadex.mobile.ui.player

internal class AudioBackchannelReadyCallback(val fragment: VideoPlayerFragment) : () -> Unit {

    override fun invoke() {
        VideoPlayerFragment.log.d("Backchannel Ready")

        // Does nothing if the fragment has no activity.
        fragment.activity?.runOnUiThread(AudioBackchannelOverlayRunnable(this))
    }

}
