package net.rendadex.mobile.ui.player

import android.content.res.Configuration
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver

import net.rendadex.mobile.R

/**
 * A GlobalLayoutListener for handling updates to the view when there's a specified layout
 * @property measuredView The view to be measured
 * @property fragment The parent video player fragment
 */
internal class ConfigurationChangedListener(private val measuredView: View, private val fragment: VideoPlayerFragment, private val newConfig: Configuration) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {

        // We want the view to be measured and have loaded content before we act on it
        if (measuredView.measuredWidth > 0 && measuredView.measuredHeight > 0) {
            measuredView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            val recyclerView = measuredView as RecyclerView

            // Returns with the listener already removed if the adapter is missing or of another
            // type.
            val adapter = recyclerView.adapter as? VideoPlayerAdapter ?: return

            // Width comes from the display, not the recycler's measuredWidth, which is only
            // logged; with no activity the metrics stay zero.
            val metrics = DisplayMetrics()
            fragment.activity?.windowManager?.defaultDisplay?.getMetrics(metrics)

            VideoPlayerFragment.log.d("parent width: ${fragment.view!!.findViewById<RecyclerView>(R.id.video_player_recycler_view).measuredWidth}, window width: ${metrics.widthPixels}")

            adapter.parentWidth = metrics.widthPixels
            adapter.orientation = newConfig.orientation

            adapter.configure(fragment.streamMode, fragment.currentPlayModeState)
            // The zoomed state always lays out as Single, whatever layout is stored.
            val layout = if (fragment.currentPlayModeState.zoomed) GridLayout.Single else fragment.currentPlayModeState.getLayout()
            fragment.updateGridLayout(layout)
            // Clearing the pool before notifying keeps cached views built under the old
            // configuration from being reused.
            fragment.view!!.findViewById<RecyclerView>(R.id.video_player_recycler_view).recycledViewPool.clear()
            adapter.notifyDataSetChanged()

            VideoPlayerFragment.log.d("Scrolling to last snap position: ${fragment.lastSnapPosition}")
            // Offset 0 puts the last snapped item at the start edge.
            fragment.layoutManager.scrollToPositionWithOffset(fragment.lastSnapPosition, 0)
        }

    }

}
