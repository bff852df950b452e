/*
 * Keeps the microphone overlay's visibility in step with the fragment's audio backchannel flag;
 * meant to run on the UI thread.
 */
package net.rendadex.mobile.ui.player

import android.view.View
import android.widget.ImageView

import net.rendadex.mobile.R

internal class AudioBackchannelOverlayRunnable(private val callback: AudioBackchannelReadyCallback) :
    Runnable {
    override fun run() {
        val micOverlay = callback.fragment.view!!.findViewById<ImageView>(R.id.camera_mic_overlay)
        // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
        micOverlay.visibility = if (callback.fragment.audioBackchannelEnabled) View.VISIBLE else View.GONE
    }
}
