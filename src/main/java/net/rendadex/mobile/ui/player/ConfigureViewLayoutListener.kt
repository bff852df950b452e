/*
 * Waits for the measured view to be laid out, then removes itself and runs the fragment's initial
 * RecyclerView setup followed by the configuration-specific layout.
 */
package net.rendadex.mobile.ui.player

import android.content.res.Configuration
import android.view.View
import android.view.ViewTreeObserver

internal class ConfigureViewLayoutListener(private val measuredView: View, private val fragment: VideoPlayerFragment, private val layoutConfig: Configuration) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // A zero width or height means the view is not measured yet, so the listener stays
        // registered and checks again on the next layout pass.
        if (measuredView.measuredWidth > 0 && measuredView.measuredHeight > 0) {
            measuredView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            fragment.doInitialRecyclerViewConfig()
            fragment.configureViewForLayoutConfiguration(layoutConfig)
        }
    }

}
