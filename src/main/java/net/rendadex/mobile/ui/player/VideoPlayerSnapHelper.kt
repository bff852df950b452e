package net.rendadex.mobile.ui.player

import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SnapHelper
import android.view.View

/**
 * Snaps the player's horizontal grid to the start of a page of cells.
 *
 * VideoPlayerLayoutManager has one span per row of [layout], so adapter positions fill the grid
 * column by column and a page of layout.cellsPerPage cells (layout.cols columns) starts at every
 * multiple of cellsPerPage. With 2 rows by 3 cols, page 1 starts at position 6. Each cell is a
 * column wide, so a page start may lie outside the view even when its page is the nearest.
 *
 * The callback hears of a snap as it is started (onBlockSnap) and again once the list has come to
 * rest on a page start (onBlockSnapped), each time with the adapter position of that page start.
 */
class VideoPlayerSnapHelper : SnapHelper() {

    interface SnapBlockCallback {
        fun onBlockSnap(snapPosition: Int)
        fun onBlockSnapped(snapPosition: Int)
    }

    /**
     * The layout shown; it must change together with the layout manager's span count.
     */
    var layout: CellLayout = CellLayout.single

    private var snapBlockCallback: SnapBlockCallback? = null
    private var recyclerView: RecyclerView? = null

    /**
     * Runs after any scroll stops. Away from a page start, SnapHelper scrolls on to the one found
     * by findSnapView, and this listener hears the next stop.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                return
            }
            val layoutManager = recyclerView.layoutManager ?: return
            val snapView = findSnapView(layoutManager) ?: return
            val snapPosition = pageStartPosition(layoutManager.getPosition(snapView))
            if (calculateDistanceToFinalSnap(layoutManager, snapView)[0] == 0) {
                snapBlockCallback?.onBlockSnapped(snapPosition)
            } else {
                snapBlockCallback?.onBlockSnap(snapPosition)
            }
        }
    }

    fun setSnapBlockCallback(callback: SnapBlockCallback) {
        snapBlockCallback = callback
    }

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        this.recyclerView?.removeOnScrollListener(scrollListener)
        super.attachToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        recyclerView?.addOnScrollListener(scrollListener)
    }

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        if (!layoutManager.canScrollHorizontally()) {
            return intArrayOf(0, 0)
        }
        return intArrayOf(distanceToPageStart(layoutManager, targetView), 0)
    }

    /**
     * Returns a child of the page whose start lies nearest the start of the list. The child need
     * not be that page's first cell: calculateDistanceToFinalSnap measures to its page start.
     */
    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        var snapView: View? = null
        var minDistance = Int.MAX_VALUE

        for (i in 0 until layoutManager.childCount) {
            val child = layoutManager.getChildAt(i) ?: continue
            val distance = Math.abs(distanceToPageStart(layoutManager, child))
            if (distance < minDistance) {
                snapView = child
                minDistance = distance
            }
        }

        return snapView
    }

    /**
     * A fling forward goes to the page after the one the leftmost child is on, a fling backward to
     * the start of that page. The target never passes the start of the last page.
     */
    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        val itemCount = layoutManager.itemCount
        if (itemCount == 0) {
            return RecyclerView.NO_POSITION
        }

        val helper = OrientationHelper.createHorizontalHelper(layoutManager)
        var firstPosition = RecyclerView.NO_POSITION
        var firstStart = Int.MAX_VALUE
        for (i in 0 until layoutManager.childCount) {
            val child = layoutManager.getChildAt(i) ?: continue
            val start = helper.getDecoratedStart(child)
            if (start < firstStart) {
                firstStart = start
                firstPosition = layoutManager.getPosition(child)
            }
        }
        if (firstPosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION
        }

        val pageStart = pageStartPosition(firstPosition) + if (velocityX > 0) layout.cellsPerPage else 0
        val snapPosition = Math.min(pageStart, pageStartPosition(itemCount - 1))
        snapBlockCallback?.onBlockSnap(snapPosition)
        return snapPosition
    }

    private fun pageStartPosition(position: Int) = position / layout.cellsPerPage * layout.cellsPerPage

    /**
     * How far the start of the child's page lies from the start of the list: the child's own
     * start less one cell width for each column before it on its page.
     */
    private fun distanceToPageStart(layoutManager: RecyclerView.LayoutManager, child: View): Int {
        val helper = OrientationHelper.createHorizontalHelper(layoutManager)
        val columnInPage = layoutManager.getPosition(child) / layout.rows % layout.cols
        val pageStart = helper.getDecoratedStart(child) - columnInPage * helper.getDecoratedMeasurement(child)
        return pageStart - helper.startAfterPadding
    }
}
