package net.rendadex.mobile.ui.player

import android.content.Context
import android.support.v7.widget.GridLayoutManager

/**
 * A LayoutManager that can disable horizontal scrolling
 */
@Suppress("MemberVisibilityCanBePrivate")
class VideoPlayerLayoutManager constructor(context: Context, spanCount: Int, orientation: Int, reverseLayout: Boolean) : GridLayoutManager(context, spanCount, orientation, reverseLayout) {

    /**
     * Whether or not the LayoutManager will scroll horizontally
     */
    internal var scrollingEnabled: Boolean = true

    /**
     * When scrollingEnabled is false, horizontal drags and flings are ignored.
     */
    override fun canScrollHorizontally(): Boolean {
        return scrollingEnabled
    }

    /**
     * Always false, so vertical scrolling never happens whatever the orientation.
     */
    override fun canScrollVertically(): Boolean {
        return false
    }

}
