package net.rendadex.mobile.ui.player

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewTreeObserver

/**
 * A GlobalLayoutListener for handling updates to the view when there's a specified layout
 * @property measuredView The view to be measured
 * @property fragment The parent video player fragment
 */
internal class ResumeLayoutListener(private val measuredView: View, private val fragment: VideoPlayerFragment) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {

        // We want the view to be measured and have loaded content before we act on it
        if (measuredView.measuredWidth > 0 && measuredView.measuredHeight > 0) {
            measuredView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            val recyclerView = measuredView as RecyclerView

            // Runs once the recycler has a nonzero size: restores the last snapped position, then
            // rebinds every item. Other adapter types are not rebound.
            fragment.scrollToAdapterPosition(fragment.lastSnapPosition)
            (recyclerView.adapter as? VideoPlayerAdapter)?.notifyDataSetChanged()
            fragment.toggleActionButtonsVisibility()

        }

    }
}
