/*
 * Shows event search results as a vertical list that snaps whichever row is nearest a fixed
 * highlight band, and plays a looping strip of camera snapshots for the row in that band. When the
 * list stops scrolling, the snapped row becomes the adapter's selection. updateThumbnailPreview
 * then requests one bitmap per DurationMultipliers entry through AndroidNetworking, coordinated by
 * a DispatchGroup whose notify callback fills the strip and starts a timer that advances it.
 * Tapping the highlighted row, or a frame in the strip, sends a local "SearchBroadcast" intent.
 * snapPosition is shared state: the snap helper writes it, it is saved across recreation, and the
 * preview, selection and scroll restore read it.
 */
package net.rendadex.mobile.ui.search

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.BitmapRequestListener

import java.util.Timer

import kotlin.concurrent.timer

import net.rendadex.mobile.R
import net.rendadex.mobile.model.CloudNvrInfo
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.model.SearchEvent
import net.rendadex.mobile.ui.APXFragment
import net.rendadex.mobile.ui.player.StreamQuality
import net.rendadex.mobile.util.DispatchGroup
import net.rendadex.mobile.util.EventSearchDuration
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.extensions.argument

import org.json.JSONObject

/**
 * Acts as both the row-tap and the thumbnail-tap listener; each tap ends either in a local
 * broadcast or in a scroll that re-centres a row on the highlight.
 */
class EventSearchResultsFragment : APXFragment(), EventSearchResultsAdapter.EventSelectionListener, EventSearchThumbnailAdapter.ThumbnailSelectionListener {

    companion object {
        const val EventSearchResultsTag = "event_search_results"
        private val log = Logger(EventSearchResultsFragment::class.java.simpleName)
        const val ScrollPositionKey = "scroll_position"
        /**
         * Sent as the mxdf query parameter of every snapshot request.
         */
        const val MaxDiffUsec = 10000
        /**
         * In dp; converted to pixels when the thumbnail strip has no measured height yet.
         */
        const val DefaultImageHeight = 300
        /**
         * Period of the timer that advances the thumbnail strip one frame.
         */
        const val SequenceDelayMs = 500L

        private const val MinDuration = 12000000L
        /**
         * One snapshot is requested per entry, so the strip holds at most five frames; each value
         * is the fraction of the (possibly widened) event span that its frame is taken at.
         */
        val DurationMultipliers: Array<Double> = arrayOf(.1, .3, .5, .7, .9)

        /**
         * Number of row heights above the highlight band, used both for its top margin and for the
         * list's top padding.
         */
        const val LeadingCells = 2
    }

    private val nvrInfo: NvrInfo by argument("NvrInfo")
    /**
     * A null arguments bundle gives Motion; a bundle without the key gives ordinal 0, since
     * Bundle.getInt returns 0 for a missing key.
     */
    private val eventType: SearchEventType by lazy {
        arguments?.getInt("EventSearchEventType")?.let {
            return@lazy SearchEventType.values()[it]
        }
        return@lazy SearchEventType.Motion
    }

    private lateinit var eventListAdapter: EventSearchResultsAdapter
    /**
     * Adapter position of the row nearest the highlight; updated by findSnapView and committed as
     * the selection only when scrolling goes idle.
     */
    private var snapPosition = 0
    /**
     * Created once in onCreate and read lazily by orientationHelper, which keeps the first
     * instance, so it must not be reassigned afterwards.
     */
    private lateinit var layoutManager : LinearLayoutManager

    private var thumbnailPreviewAdapter = EventSearchThumbnailAdapter(this)
    /**
     * Index of the strip frame that the timer scrolls to next.
     */
    private var thumbnailPreviewPosition = 0
    /**
     * Kept so that onPause, a new preview, or a manual scroll of the strip can stop the autoplay.
     */
    private var thumbnailPreviewSequencer: Timer? = null

    /**
     * One slot per DurationMultipliers index; a failed or missing frame stays null and is dropped
     * before display.
     */
    private var thumbnails: Array<Bitmap?>? = null
    /**
     * In-flight snapshot requests, cancelled and cleared when a new preview starts and in onPause.
     */
    private var thumbnailRequests: MutableList<ANRequest<*>> = mutableListOf()

    private var dispatchGroup: DispatchGroup? = null

    // The views of event_search_results_fragment, found in onViewCreated
    private lateinit var event_search_results_fragment: View
    private lateinit var event_search_results_fragment_start_guideline: View
    private lateinit var event_search_results_fragment_end_guideline: View
    private lateinit var thumbnail_guideline: View
    private lateinit var event_search_results_list: RecyclerView
    private lateinit var event_search_selection_highlight: View
    private lateinit var event_search_thumbnail_frame: View
    private lateinit var event_search_thumbnail_spinner: View
    private lateinit var event_search_thumbnail_timelapse: RecyclerView

    /**
     * Registered through notify after every request has been entered, so it runs as the last step
     * of a preview load.
     */
    private val dispatchGroupListener = {
        log.d("Got group notification")

        val images = thumbnails?.filterNotNull()
        event_search_thumbnail_timelapse?.visibility = View.VISIBLE
        event_search_thumbnail_spinner?.visibility = View.INVISIBLE

        log.d("Got ${images?.size} images")
        thumbnailPreviewAdapter.setThumbnails(images)
        thumbnailPreviewPosition = 0
        val sequencer = timer(period = SequenceDelayMs) {
            activity?.runOnUiThread {
                event_search_thumbnail_timelapse?.scrollToPosition(thumbnailPreviewPosition)
                thumbnailPreviewPosition += 1
                if (thumbnailPreviewPosition >= thumbnailPreviewAdapter.itemCount) {
                    thumbnailPreviewPosition = 0
                }
            }
        }

        thumbnailPreviewSequencer = sequencer
    }
    /**
     * Any scroll-state change on the strip, such as a user drag, stops the autoplay. It stays
     * stopped until the next preview load starts a new timer.
     */
    private val thumbnailScrollListener by lazy { object: RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            thumbnailPreviewSequencer?.cancel()
        }
    } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here rather than in onCreateView so the same manager survives view recreation.
        layoutManager = LinearLayoutManager(activity)

        if (savedInstanceState != null) {
            // Restores the row that was snapped when state was saved, applied after the first
            // layout.
            snapPosition = savedInstanceState.getInt(ScrollPositionKey)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val contentView = inflater.inflate(R.layout.event_search_results_fragment, container, false)

        // Allocate a blank highlight spot
        contentView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed right away so the highlight geometry is set up only once, after the
                // first layout, when sizes are known.
                contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                val rowHeight = resources.getDimension(
                        when(eventType) {
                            SearchEventType.Motion, SearchEventType.Sensor -> R.dimen.event_search_item_height_normal
                            else -> R.dimen.event_search_item_height_tall
                        }).toInt()
                // For example, a 100 px row puts the highlight's top margin at 200 px, two rows
                // down.
                val cellsPadding = LeadingCells * rowHeight
                event_search_selection_highlight.apply {
                    (layoutParams as ConstraintLayout.LayoutParams).also {
                        it.topMargin = cellsPadding
                        it.height = rowHeight
                    }
                }

                val bottomPadding = event_search_results_list.bottom - event_search_selection_highlight.top - rowHeight - cellsPadding
                // The top padding lets the first row scroll down into the highlight band, and the
                // bottom padding leaves room below so the last rows can reach it.
                event_search_results_list.setPadding(0, cellsPadding, 0, bottomPadding)

                // Restores the saved snap row, then loads its preview now that the strip has a
                // real height.
                event_search_results_list.scrollToPosition(snapPosition)
                updateThumbnailPreview()
            }
        })

        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        event_search_results_fragment = view.findViewById(R.id.event_search_results_fragment)
        event_search_results_fragment_start_guideline = view.findViewById(R.id.event_search_results_fragment_start_guideline)
        event_search_results_fragment_end_guideline = view.findViewById(R.id.event_search_results_fragment_end_guideline)
        thumbnail_guideline = view.findViewById(R.id.thumbnail_guideline)
        event_search_results_list = view.findViewById(R.id.event_search_results_list)
        event_search_selection_highlight = view.findViewById(R.id.event_search_selection_highlight)
        event_search_thumbnail_frame = view.findViewById(R.id.event_search_thumbnail_frame)
        event_search_thumbnail_spinner = view.findViewById(R.id.event_search_thumbnail_spinner)
        event_search_thumbnail_timelapse = view.findViewById(R.id.event_search_thumbnail_timelapse)

        // The search results arrive as a JSON string argument and are parsed here for the adapter.
        val jsonString: String by argument("EventSearchResults")
        val json = JSONObject(jsonString)

        val selectedCameras: Array<String> by argument("EventSearchSelectedSources")
        // Falls back to a default EventSearchDuration when the argument is absent.
        val duration = arguments?.getParcelable<EventSearchDuration>("EventSearchDuration") ?: EventSearchDuration()

        eventListAdapter = EventSearchResultsAdapter(json, eventType, selectedCameras, duration, nvrInfo, this)
        event_search_results_list.adapter = eventListAdapter
        event_search_results_list.addOnScrollListener(scrollListener)

        event_search_results_list.layoutManager = layoutManager
        // The snap helper is attached to the same list whose layoutManager orientationHelper
        // measures against.
        snapHelper.attachToRecyclerView(event_search_results_list)

        val dividerItemDecoration = DividerItemDecoration(activity, layoutManager.orientation)
        event_search_results_list.addItemDecoration(dividerItemDecoration)

        event_search_thumbnail_timelapse.adapter = thumbnailPreviewAdapter
        event_search_thumbnail_timelapse.layoutManager = LinearLayoutManager(activity, LinearLayout.HORIZONTAL, false)
        // Pages the horizontal strip so one thumbnail fills it at a time.
        PagerSnapHelper().attachToRecyclerView(event_search_thumbnail_timelapse)
        event_search_thumbnail_timelapse.addOnScrollListener(thumbnailScrollListener)
    }

    override fun onResume() {
        super.onResume()
        // Applied on every resume, as well as in onConfigurationChanged, so a recreated view also
        // starts in the layout for the current orientation.
        configureViewForLayoutConfiguration(resources.configuration)
    }

    override fun onPause() {
        // Stops network work and the autoplay while the fragment is not visible; both restart only
        // through updateThumbnailPreview.
        thumbnailRequests.onEach { it.cancel(true) }.clear()
        thumbnailPreviewSequencer?.cancel()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply { putInt(ScrollPositionKey, snapPosition) }
        super.onSaveInstanceState(outState)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        newConfig?.let { configureViewForLayoutConfiguration(it) }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * In landscape the app goes fullscreen, the list and highlight are GONE, and the thumbnail
     * frame is pinned to the fragment's own edges. In portrait the frame is pinned to the
     * guidelines and the list is shown again. Reassigning layoutParams at the end makes the new
     * constraints take effect.
     */
    private fun configureViewForLayoutConfiguration(config: Configuration) {
        val thumbnailFrameParams = (event_search_thumbnail_frame.layoutParams as ConstraintLayout.LayoutParams)
        val newVisibility = if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            thumbnailFrameParams.bottomToBottom = event_search_results_fragment.id
            thumbnailFrameParams.startToStart = event_search_results_fragment.id
            thumbnailFrameParams.endToEnd = event_search_results_fragment.id
            View.GONE
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            thumbnailFrameParams.bottomToBottom = thumbnail_guideline.id
            thumbnailFrameParams.startToStart = event_search_results_fragment_start_guideline.id
            thumbnailFrameParams.endToEnd = event_search_results_fragment_end_guideline.id
            View.VISIBLE
        }

        event_search_results_list.visibility = newVisibility
        event_search_selection_highlight.visibility = newVisibility
        event_search_thumbnail_frame.layoutParams = thumbnailFrameParams
    }

    private fun getHighlightCenter() : Int {
        // Measured relative to the list's top so it matches calculateViewCenter. For example, a
        // highlight at top 300 with height 100, in a list at top 100, gives 50 + 300 − 100 = 250.
        return (event_search_selection_highlight?.height ?: 0) / 2 + (event_search_selection_highlight?.top ?: 0) - (event_search_results_list?.top ?: 0)
    }

    private val orientationHelper by lazy { OrientationHelper.createVerticalHelper(layoutManager) }

    private fun calculateViewCenter(view: View): Int {
        // Uses decorated bounds, so the divider decoration is counted as part of the row.
        return orientationHelper.getDecoratedStart(view) + (orientationHelper.getDecoratedMeasurement(view) / 2)
    }

    private val snapHelper by lazy { object: LinearSnapHelper() {
        /**
         * Picks the attached child whose centre is closest to the highlight centre; on a tie the
         * earlier child wins because the comparison is strict. With no children, target stays null
         * and snapPosition keeps its old value. A null result leaves the list where it stopped.
         */
        override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
            var target: View? = null
            var minDiff = Integer.MAX_VALUE

            (0 until layoutManager.childCount).forEach {
                val child = layoutManager.getChildAt(it) ?: return@forEach
                val center = calculateViewCenter(child)
                val diff = Math.abs(center - getHighlightCenter())

                log.v("highlightCenter: ${getHighlightCenter()}, childCenter: $center, dist: $diff")
                if (diff < minDiff) {
                    target = child
                    minDiff = diff
                }
            }

            log.d("Closest child: ${target?.findViewById<TextView>(R.id.event_datetime_label)?.text}")

            target?.run { snapPosition = layoutManager.getPosition(this) }
            // A truncated adapter's last row is never snapped to; the row before it is used
            // instead. findViewByPosition can return null if that row is not laid out.
            if (snapPosition == eventListAdapter.itemCount - 1 && eventListAdapter.truncated) {
                snapPosition -= 1
                target = layoutManager.findViewByPosition(snapPosition)
            }

            return target
        }

        override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
            val diff = calculateViewCenter(targetView) - getHighlightCenter()
            log.d("Final snap pos: $diff")

            // Vertical-only snap. For example, a child centre at 400 with the highlight at 250
            // scrolls the list by 150 px.
            return intArrayOf(0, diff)
        }
    }}

    private val scrollListener by lazy { object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // The selection changes only once scrolling stops, so a fling passing over rows
                // fetches no previews for them.
                eventListAdapter.selectedPosition = snapPosition
                updateThumbnailPreview()
            }
        }
    } }

    private fun updateThumbnailPreview() {
        event_search_thumbnail_timelapse?.visibility = View.INVISIBLE
        event_search_thumbnail_spinner?.visibility = View.VISIBLE

        thumbnailPreviewSequencer?.cancel()
        // With no event at snapPosition, no requests are made and the spinner stays shown.
        val event = eventListAdapter.getEventAt(snapPosition) ?: return handleThumbnailResponse()
        val camera = nvrInfo.cameraList.find { it.id == event.cameraId }

        // An unmeasured strip uses the default height converted to pixels. For example, at density
        // 2.0 it becomes 300 × 2 + 0.5 = 600.5, truncated to 600.
        val imageHeight = event_search_thumbnail_timelapse?.height?.let { if (it == 0) (DefaultImageHeight * resources.displayMetrics.density + 0.5).toInt() else it }

        // The old group is reset and its requests are cancelled before a fresh group and a fresh
        // thumbnails array take over.
        dispatchGroup?.reset()
        dispatchGroup = DispatchGroup()
        thumbnails = arrayOfNulls(DurationMultipliers.size)
        thumbnailRequests.onEach { it.cancel(true) }.clear()

        // For a cloud NVR, the token refresh is handed the new group. The requests are built only
        // inside the notify callback below, which is queued after that refresh step.
        if (nvrInfo is CloudNvrInfo) {
            (nvrInfo as CloudNvrInfo).refreshSsoToken(dispatchGroup)
        }

        dispatchGroup?.notify {
            DurationMultipliers.onEachIndexed { idx, _ ->
                log.d("Starting request #$idx")
                // camera is null when no camera in nvrInfo matches the event's cameraId, and the
                // API call then gets null id and stream name.
                val snapshotsUrl = nvrInfo.cameraSnapshotApi(camera?.id, camera?.getRecordingStream(StreamQuality.High)?.logicalName)
                val target = timestampForThumbnail(event, idx)
                val formatted = String.format("%s?time=%s&p=1&height=%s&mxdf=%s", snapshotsUrl, target, imageHeight, MaxDiffUsec)

                val request: ANRequest<*> = AndroidNetworking.get(formatted)
                        .setOkHttpClient(nvrInfo.httpClient)
                        .addHeaders(nvrInfo.credentials)
                        .addQueryParameter(nvrInfo.parameters)
                        .build()

                // Each request enters the group before it starts and leaves in
                // handleThumbnailResponse, on success or error.
                dispatchGroup?.enter()
                thumbnailRequests.add(request)
                request.getAsBitmap(object: BitmapRequestListener {
                    // Captures the group current at request time, so a late response from an older
                    // preview leaves its own group and not the one that replaced it.
                    val group = dispatchGroup

                    override fun onResponse(response: Bitmap?) {
                        handleThumbnailResponse(response, idx, group)
                    }

                    override fun onError(anError: ANError?) {
                        log.i("Failed to fetch event image: ${anError?.errorDetail}")
                        handleThumbnailResponse(tag = idx, group = group)
                    }
                })
            }
            // Queued after all five enter calls, so the listener follows this batch of requests.
            dispatchGroup?.notify(dispatchGroupListener)
        }
    }

    /**
     * For timelapsing, jump to +10% of the duration, and provide frames until 90%.
     * If the event duration is less than 12 seconds, assume a 12 second duration and then select duration targets
     * based on those offsets.
     */
    private fun timestampForThumbnail(event: SearchEvent, thumbnailIndex: Int): Long {

        val offset: Double
        val duration: Double

        // An event of exactly MinDuration gets offset 0 and duration 0, the same result as the
        // else branch.
        if (event.duration <= MinDuration) {
            offset = (MinDuration - event.duration) / 2.0
            duration = offset * 2
        } else {
            // Events longer than MinDuration are sampled within their own span, from startTime
            // onward.
            offset = 0.0
            duration = 0.0
        }

        // Worked example (values in event.duration units): duration 20,000,000 takes the else
        // branch, so index 0 lands at startTime + 2,000,000 and index 4 at startTime + 18,000,000.
        // Duration 4,000,000 gives offset 4,000,000 and a 12,000,000 span, so index 0 lands
        // 2,800,000 before startTime and index 4 lands 6,800,000 after it.
        return (event.startTime - offset + ((event.duration + duration) * DurationMultipliers[thumbnailIndex])).toLong()
    }

    /**
     * Called with an index and bitmap on success, or with the index only on error, leaving that
     * slot null. Either way it leaves the group passed in.
     */
    private fun handleThumbnailResponse(image: Bitmap? = null, tag: Int = -1, group: DispatchGroup? = null) {
        log.d("Finished request #$tag")
        thumbnails?.run { set(tag, image) }
        group?.leave()
    }

    override fun onEventSelected(event: SearchEvent, position: Int) {
        val cell = event_search_results_list.findViewHolderForAdapterPosition(position)
        // A row with no view holder, because it is scrolled out of view, yields −1, which falls
        // into the scroll branch.
        val targetPos = cell?.itemView?.run { calculateViewCenter(this) } ?: -1
        // A tap within 10 px of the highlight centre counts as tapping the selected row. Anything
        // else scrolls by the offset, for example 455 − 250 = 205 px. When that scroll goes idle,
        // the row snaps and becomes the selection.
        if (Math.abs(targetPos - getHighlightCenter()) < 10) {
            log.d("Highlight row tapped")
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent("SearchBroadcast").putExtra("SearchEvent", event))
        } else {
            log.d("Scrolling to tapped row")
            event_search_results_list.smoothScrollBy(0, (targetPos - getHighlightCenter()))
        }

    }

    override fun onThumbnailSelected(position: Int) {
        // A tap before the strip is laid out again reports no position, which has no frame time.
        if (position == RecyclerView.NO_POSITION) return
        // Uses the committed selectedPosition rather than snapPosition. The strip position is
        // passed as the DurationMultipliers index, so the timestamp is the one that frame was
        // requested at.
        eventListAdapter.getEventAt(eventListAdapter.selectedPosition)?.also { selectedEvent ->
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent("SearchBroadcast")
                    .putExtra("SearchEvent", selectedEvent)
                    .putExtra("EventSearchThumbnailTimestamp", timestampForThumbnail(selectedEvent, position)) )
        }
    }
}
