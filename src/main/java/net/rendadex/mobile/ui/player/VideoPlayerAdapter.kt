/*
 * Supplies a RecyclerView with one cell per camera of the NVR, in live or search mode, laying
 * cameras out row by row within each page while adapter positions run down each column, and
 * filling the last page with blank padding views. itemPositionMap is the shared state:
 * mapItemsToGrid rebuilds it whenever the layout, zoom or camera list changes, and binding, view
 * types and position lookups read it through the position modulo the padded count. When the
 * cameras fill more than one page, the list repeats three times so it can scroll continuously.
 * Cells stream only while attached, and taps switch between a single zoomed cell and the grid.
 */
package net.rendadex.mobile.ui.player

import android.content.res.Configuration
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import net.rendadex.mobile.R
import net.rendadex.mobile.model.CameraInfo
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.util.Logger

class VideoPlayerAdapter(private val nvrInfo: NvrInfo, private val videoController: VideoController) :
    RecyclerView.Adapter<VideoPlayerAdapter.ViewHolder>(), CameraPlayerView.CameraInteractionListener {

    companion object {
        private val log = Logger(VideoPlayerAdapter::class.java.simpleName)

        /**
         * This is how many copies of the padded list are shown when cameras span more than one
         * page; positions wrap with modulo, and getAdapterPositionForCameraIndex targets the
         * middle copy.
         */
        const val ContinuousScrollMultiplier = 3
        const val ViewTypeNormal = 0
        const val ViewTypePadding = 1
    }

    var parentWidth = 0
    var orientation = Configuration.ORIENTATION_PORTRAIT
    var zoomed = false
        /**
         * Every assignment runs this, even with an unchanged value: it swaps currentLayout between
         * the single cell and the saved multi layout, then rebuilds the map and rebinds every
         * view.
         */
        private set(value) {
            field = value
            currentLayout = if (value) CellLayout.single else multi
            updateCollection()
        }
    var currentLayout = CellLayout.from(GridLayout.Sex, orientation)
        private set

    internal var cameraInteractionListener: CameraPlayerView.CameraInteractionListener? = null
    private var streamMode = StreamMode.StreamModeLive
    /**
     * This holds the last multi-cell layout, so leaving zoom restores it.
     */
    private var multi = currentLayout
    /**
     * Keys are adapter positions within one padded copy and values are camera indexes; padding
     * cells have no key.
     */
    private val itemPositionMap = mutableMapOf<Int, Int>()

    var streamQuality = StreamQuality.Low
        set(newStreamQuality) {
            // Only a real change rebinds; running views pick up the new quality when they restart
            // on attach.
            if (field != newStreamQuality) {
                field = newStreamQuality
                notifyDataSetChanged()
            }
        }

    init {
        mapItemsToGrid()
    }

    private fun getCameras() = when (streamMode) {
        StreamMode.StreamModeLive ->nvrInfo.getLiveCameras()
        else -> nvrInfo.getSearchCameras()
    }

    fun getPaddedItemCount(): Int {
        // This pads the count to whole pages unless zoomed; for example, 5 cameras on 4-cell pages
        // leave remainder 1 and give 5 + 3 = 8.
        val remainder = getCameras().size % currentLayout.cellsPerPage

        return (if (zoomed || remainder == 0)
            getCameras().size
        else
            getCameras().size + (currentLayout.cellsPerPage - remainder))
            .also { log.v("paddedItemCount: $it") }
    }

    internal fun configure(newStreamMode: StreamMode, state: VideoPlayerFragment.PlayModeState) {
        log.d("Configuring adapter. newStreamMode: $newStreamMode, state: $state")
        // The order matters: streamMode comes first so the rebuild reads the right camera list,
        // and multi must be set before zoomed, whose setter applies it and rebuilds.
        streamMode = newStreamMode
        streamQuality = state.streamQuality
        multi = CellLayout.from(state.getLayout(), orientation)
        zoomed = state.zoomed
    }

    fun updateCollection() {
        mapItemsToGrid()
        notifyDataSetChanged()
    }

    fun updateLayout(layout: GridLayout) {
        val newLayout = CellLayout.from(layout, orientation)
        // An unchanged layout returns early without a rebuild or refresh.
        if(newLayout == currentLayout) return

        if(newLayout == CellLayout.single) {
            zoomed = true
        } else {
            // multi is assigned before zoomed so the setter applies the new layout.
            multi = newLayout
            zoomed = false
        }
    }

    private fun mapItemsToGrid() {
        // horribly un-optimized, should only be called when changes occur

        itemPositionMap.clear()

        // maps each cell's column-major index within a page to its row-major index
        val gridMap = mutableMapOf<Int, Int>()

        for (col in 0 until currentLayout.cols) {
            for (row in 0 until currentLayout.rows) {
                // With 2 columns and 2 rows this gives 0→0, 1→2, 2→1, 3→3, so going down the first
                // column shows cameras 0 then 2.
                gridMap[row + col * currentLayout.rows] = currentLayout.cols * row + col
            }
        }

        for (idx in 0 until getPaddedItemCount()) {
            // Position 5 on 4-cell pages is page 1, cell 1, which maps to 2, so it shows camera 6;
            // with only 5 cameras it gets no entry and becomes padding.
            val page = idx / currentLayout.cellsPerPage
            val gridMapIndex = idx - (currentLayout.cellsPerPage * page)
            val cellMapping = gridMap[gridMapIndex]!!
            val cameraIndex = cellMapping + (currentLayout.cellsPerPage * page)

            log.d("idx: $idx, page: $page, gridMapIndex: $gridMapIndex, cellMapping: $cellMapping, cameraIndex: $cameraIndex")
            if (cameraIndex < getCameras().size) {
                itemPositionMap[idx] = cameraIndex
            }
        }

        log.d("$itemPositionMap")
    }

    internal fun getCamerasInRange(start: Int, end: Int): ArrayList<CameraInfo> {
        val cameras = ArrayList<CameraInfo>()

        // Both ends are inclusive, and padding positions are skipped.
        for (i in start..end) {
            if (getCameras().getOrNull(getCameraIndexForAdapterPosition(i) ?: continue) != null)
                cameras.add(getCameras()[getCameraIndexForAdapterPosition(i)!!])

        }

        return cameras
    }

    internal fun getCameraIndexForAdapterPosition(adapterPosition: Int): Int? {
        return itemPositionMap.filter {
            // This wraps the position into one padded copy, so all copies resolve to the same
            // camera; null marks padding.
            it.key == adapterPosition % getPaddedItemCount() }.values.firstOrNull()
    }

    /**
     * Returns the adapter position of the camera, offset by the padded item
     * count when the items span more than one page.
     */
    internal fun getAdapterPositionForCameraIndex(cameraIndex: Int): Int {
        return (itemPositionMap.filterValues { it == cameraIndex }.keys.firstOrNull() ?: 0)
            .let {
                // if items span more than one page, use the second copy of the items
                if(getPaddedItemCount() > currentLayout.cellsPerPage)
                    it + getPaddedItemCount()
                else
                    it
            }
    }

    /**
     * @see [getAdapterPositionForCameraIndex]
     */
    internal fun getAdapterPositionForCamera(camera: CameraInfo)
            = getCameras().indexOf(camera).let {
        // A camera that is not in the current list falls back to the position of camera index 0.
        if(it == -1)
            getAdapterPositionForCameraIndex(0)
        else
            getAdapterPositionForCameraIndex(it)
    }

    override fun getItemCount(): Int {
        // For example, 8 padded items on 4-cell pages give 24 positions; a single page is not
        // repeated.
        val itemCount = if(getPaddedItemCount() <= currentLayout.cellsPerPage) getPaddedItemCount() else getPaddedItemCount() * ContinuousScrollMultiplier
        log.v("itemCount: $itemCount")
        return itemCount
    }
    override fun getItemViewType(position: Int) =
        itemPositionMap[position % getPaddedItemCount()]?.let {ViewTypeNormal } ?: ViewTypePadding

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoPlayerAdapter.ViewHolder {
        log.d("onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder")
        val layoutView = when(viewType) {
            // Padding cells are bare views with no stream.
            ViewTypeNormal -> LayoutInflater.from(parent.context).inflate(R.layout.camera_player_view, parent, false)
            else -> View(parent.context)
        }

        if(layoutView is CameraPlayerView) layoutView.nvrInfo = nvrInfo

        return ViewHolder(layoutView)
    }

    override fun onBindViewHolder(holder: VideoPlayerAdapter.ViewHolder, position: Int) {
        log.d("onBindViewHolder(holder: ViewHolder, position: $position)")

        itemPositionMap[position % getPaddedItemCount()]?.also { cameraIndex ->
            val item = getCameras()[cameraIndex]
            log.d("Item == $item")
            val videoPane = VideoPane(
                videoController,
                item,
            )

            val cameraDisplayMode =
                if (currentLayout == CellLayout.single) CameraDisplayMode.Single else CameraDisplayMode.Multi

            (holder.itemView as? CameraPlayerView)?.apply {
                configure(videoPane, holder.adapterPosition, cameraDisplayMode, CameraGestureMode.Default)
                setDeviceOrientation(this@VideoPlayerAdapter.orientation)
                // The adapter takes each view's selection and zoom callbacks and forwards them to
                // its own listener.
                cameraInteractionListener = this@VideoPlayerAdapter
            }
        }
        // Every cell, padding included, gets an equal share of the parent width; for example, 1080
        // over 3 columns gives 360.
        holder.itemView.layoutParams = ViewGroup.LayoutParams(parentWidth / currentLayout.cols, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        (holder.itemView as? CameraPlayerView)?.apply {
            log.d("Starting ${camera.name} (attached to window)")
            // Streams run only while a cell is on screen, using the adapter's current mode and
            // quality.
            start(streamMode, streamQuality)
        }
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        (holder.itemView as? CameraPlayerView)?.apply {
            log.d("Stopping ${camera.name} (detached from window)")
            stop()
        }
    }

    override fun onCameraSelected(adapterPosition: Int) {
        // The camera index is read before zoom is toggled, because the toggle rebuilds the map for
        // the new layout.
        var index = getCameraIndexForAdapterPosition(adapterPosition)!!

        // rotate between zoom and grid
        zoomed = !zoomed

        // The new layout's position of the camera, in the middle copy when the list is repeated.
        index = getAdapterPositionForCameraIndex(index)

        log.d("AdapterPosition: $adapterPosition, cameraIndex: $index")

        // The listener gets an adapter position in the new layout, not a camera index.
        cameraInteractionListener?.onCameraSelected(index)
    }

    override fun onCameraDigitalZoom(zoomed: Boolean) {
        // Digital zoom changes pass straight through to the outer listener.
        cameraInteractionListener?.onCameraDigitalZoom(zoomed)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
