/*
 * Drives a paging grid of camera video cells for one NVR, built from an NvrInfo passed in the
 * fragment arguments. A RecyclerView, its adapter and a VideoController all share that NvrInfo.
 * Live mode and the search/event modes each keep their own PlayModeState (grid layout, zoom flag,
 * stream quality), and currentPlayModeState picks one by streamMode. onCreate starts a recurring
 * camera refresh and registers a local broadcast receiver for search results, and onViewCreated
 * wires the buttons and restores saved state. onResume configures the views, adds a layout
 * listener for the recycler and starts playback, while onPause and onStop pause and stop the
 * controller. Most methods that touch layoutManager assume doInitialRecyclerViewConfig has already
 * run; PTZ, audio and backchannel actions act on the camera in the first completely visible cell.
 */
package net.rendadex.mobile.ui.player

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.LayoutTransition
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.google.gson.Gson

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import kotlinx.android.parcel.Parcelize

import net.rendadex.mobile.R
import net.rendadex.mobile.model.CameraInfo
import net.rendadex.mobile.model.CamerasChangedListener
import net.rendadex.mobile.model.CloudNvrInfo
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.model.SearchEvent
import net.rendadex.mobile.model.Version
import net.rendadex.mobile.ui.APXActivity
import net.rendadex.mobile.ui.APXFragment
import net.rendadex.mobile.ui.MainActivity
import net.rendadex.mobile.ui.search.DateTimePickerDialog
import net.rendadex.mobile.ui.search.SearchOptionsActivity
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.NotificationDialogs
import net.rendadex.mobile.util.ScheduledTask
import net.rendadex.mobile.util.extensions.argument
import net.rendadex.mobile.util.extensions.bindColor
import net.rendadex.mobile.util.extensions.bindDrawable
import net.rendadex.mobile.util.extensions.bindString
import net.rendadex.mobile.util.extensions.requireView

/**
 * Acts as the single listener for camera cell taps and zoom, controller callbacks (timestamps,
 * relay status), the playback control bar, the date picker and NVR camera list changes. Those
 * callbacks all feed the same fields: streamMode, playbackMode, playbackSpeed and playbackTime.
 */
class VideoPlayerFragment : APXFragment(),
    CameraPlayerView.CameraInteractionListener,
    VideoController.VideoControllerListener,
    VideoPlayerControlsView.PlayControlsListener,
    DateTimePickerDialog.DateTimePickerListener,
    CamerasChangedListener {

    /**
     * Holds the bundle keys used by onSaveInstanceState and read back in onViewCreated, together
     * with the tuning values shared by the playback and refresh code.
     */
    companion object {
        internal val log = Logger(VideoPlayerFragment::class.java.simpleName)

        /**
         * Each key is written in onSaveInstanceState and read back under the same name in
         * onViewCreated, so the two must stay in step.
         */
        const val PLAYBACK_TIME = "PLAYBACK_TIME"
        const val STREAM_MODE = "STREAM_MODE"
        const val STREAM_STATE_LIVE = "STREAM_STATE_LIVE"
        const val STREAM_STATE_SEARCH = "STREAM_STATE_SEARCH"
        const val LAST_SNAP_POSITION = "LAST_SNAP_POSITION"

        /**
         * Passed to requestPermissions when the microphone button is pressed without RECORD_AUDIO
         * granted.
         */
        private const val RecordAudioPermissionRequest = 12345

        /**
         * Limits speed doubling and halving to powers of two: onIncreaseSpeed stops once the
         * magnitude reaches 32, and onDecreaseSpeed stops once it reaches 1/32.
         */
        private const val maxPlaybackSpeed = 32

        /**
         * Refresh intervals in milliseconds: 60 seconds normally, 10 seconds when the debug
         * preference is set.
         */
        private const val CameraRefreshIntervalDefault = 60000L
        private const val CameraRefreshIntervalDebug = 10000L

        // PTZ preset actions are shown only for NVRs at or above this software version
        private val PtzActionsVersion = Version(1, 3, 0, 0)

        /**
         * Set from shared preferences in onCreate before cameraRefreshTask is built. The task
         * receives the interval value at construction, so a later change to this flag does not
         * alter a task that already exists.
         */
        internal var debugCameraRefresh = false
        internal val cameraRefreshInterval: Long
            get() = if (debugCameraRefresh) CameraRefreshIntervalDebug else CameraRefreshIntervalDefault
    }

    /**
     * Pause is the starting mode. updateStreamMode sets Forward for live and Pause for the other
     * modes.
     */
    enum class PlaybackMode {
        Forward,
        Reverse,
        Pause
    }

    /**
     * Read from the "NvrInfo" argument. Most members dereference it with !!, so the fragment must
     * be created with this argument.
     */
    private val nvrInfo by argument<NvrInfo>("NvrInfo")

    /**
     * Built lazily on first use, after the arguments exist. The adapter below receives this same
     * controller instance.
     */
    private val videoController by lazy {
        VideoController(nvrInfo!!)
    }

    /**
     * Created on first access. That first access can come from the saved-state branch of
     * onViewCreated or from doInitialRecyclerViewConfig, whichever runs first.
     */
    internal val adapter by lazy {
        VideoPlayerAdapter(nvrInfo!!, videoController)
    }

    /**
     * Created in onCreate, started in every onResume and stopped in onPause, so cameras refresh
     * only while the fragment is resumed.
     */
    private var cameraRefreshTask: ScheduledTask? = null

    /**
     * Captured in onViewCreated before any fullscreen change. Fullscreen replaces the recycler's
     * params with MATCH_PARENT ones, and leaving fullscreen puts these back.
     */
    private lateinit var initialRecyclerLayoutParams: ConstraintLayout.LayoutParams

    /**
     * Its layout must match the adapter's current cell layout. updateStreamMode and
     * onCameraSelected update both together.
     */
    private val pageSnapHelper = VideoPlayerSnapHelper()
    private val scrollListener = ScrollListener()

    /**
     * Adapter position of the first cell on the current page. It is set by the snap callback and
     * by scrollToAdapterPosition, saved across recreation, and used by onStart to scroll back.
     */
    internal var lastSnapPosition = 0

    internal var playbackMode = PlaybackMode.Pause
    /**
     * Signed rate: a negative value plays in reverse. The magnitude changes only by doubling or
     * halving, apart from resets to 1.0 or -1.0.
     */
    private var playbackSpeed = 1.0
    /**
     * Epoch milliseconds. It is kept current by updateTimestamp from the controller and handed to
     * the date picker, the search options screen and startPlayback.
     */
    private var playbackTime = System.currentTimeMillis()
    /**
     * -1 means no pending event. Any other value is a camera index that checkSearchEvent consumes
     * once and then resets to -1.
     */
    private var eventCameraIndex = -1
    internal var eventPlaybackTime = -1L

    /**
     * Records the user's audio choice. Backchannel use mutes the controller without changing this
     * flag, so the choice can be restored afterwards.
     */
    internal var audioPlaybackEnabled = false
    internal var audioBackchannelEnabled = false

    /**
     * Live and search start from different grids. Each state object keeps its own layout, zoom and
     * quality, so switching modes restores what that mode last used.
     */
    private var liveState = PlayModeState(layout = GridLayout.Sex)
    private var searchState = PlayModeState(layout = GridLayout.Quad)
    /**
     * Event mode shares searchState with Search mode. Only Live uses liveState.
     */
    internal val currentPlayModeState
        get() = when (streamMode) {
            StreamMode.StreamModeLive -> liveState
            else -> searchState
        }
    /**
     * Reads and writes go to whichever state object currentPlayModeState returns at that moment.
     * Changing streamMode therefore also changes which quality this property sees.
     */
    private var streamQuality
        get() = currentPlayModeState.streamQuality
        set(value) { currentPlayModeState.streamQuality = value }

    /**
     * Assigned only in doInitialRecyclerViewConfig. onStart checks isInitialized, but the other
     * users of this field assume that method has already run.
     */
    internal lateinit var layoutManager: VideoPlayerLayoutManager

    /**
     * Drives live versus recorded playback, and it can be changed by arguments, saved state, NVR
     * permissions, the broadcast receiver and the mode buttons.
     */
    var streamMode = StreamMode.StreamModeLive

    /**
     * Set when a relay timeout cannot pop the back stack. The next onResume pops instead and skips
     * the rest of its setup.
     */
    private var popOnResume = false

    /**
     * Exists only while a cloud NVR reports relay use. onCameraSelected restarts it, so each
     * camera selection delays the timeout again.
     */
    private var relayVideoTimeoutTask: ScheduledTask? = null
    /**
     * Taken from the options menu in onCreateOptionsMenu. It stays null until the menu is created,
     * and setRelayStatusVisible tolerates that.
     */
    private var relayStatus: MenuItem? = null

    private val darkBackground by bindColor(R.color.dark_background)
    private val darkBackgroundTrans by bindColor(R.color.dark_background_trans)
    private val buttonTextColor by bindColor(R.color.button_text_color)
    private val segmentedControlBackground by bindColor(R.color.segmented_control_background)
    private val segmentedControlSelectedBackground by bindColor(R.color.segmented_control_selected_background)
    private val orange by bindColor(R.color.clementine)
    private val mediumGrey by bindColor(R.color.medium_grey)
    private val white by bindColor(android.R.color.white)

    private val search by bindString(R.string.search)
    private val eventsList by bindString(R.string.video_player_events_list)

    private val audioPlayIcon by bindDrawable(R.drawable.audio_play)
    private val audioMuteIcon by bindDrawable(R.drawable.audio_mute)

    /**
     * Set to true at the end of doInitialRecyclerViewConfig and cleared in onDestroyView.
     * configureViewForLayoutConfiguration waits until it is true.
     */
    private var recyclerLayoutComplete = false

    /**
     * Receives "SearchBroadcast" intents from the local broadcast manager. A search event switches
     * the player to event playback, and a chosen date only moves playbackTime; both cases then
     * bring the player activity forward.
     */
    private val searchBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // For an event, playback runs forward at normal speed, starting from the thumbnail
            // timestamp when the intent has one and from the event start otherwise.
            if (intent.hasExtra("SearchEvent")) {
                val event = intent.getParcelableExtra<SearchEvent>("SearchEvent")
                log.d("Got an event: $event")
                playbackMode = PlaybackMode.Forward
                playbackSpeed = 1.0

                // Both timestamp sources are in microseconds and are converted to milliseconds
                // here; for example, 1,500,000 µs becomes 1,500 ms.
                eventPlaybackTime = if (intent.hasExtra("EventSearchThumbnailTimestamp")) {
                    val tsMicros = intent.getLongExtra("EventSearchThumbnailTimestamp", playbackTime)
                    TimeUnit.MICROSECONDS.toMillis(tsMicros)
                } else {
                    TimeUnit.MICROSECONDS.toMillis(event.startTime)
                }
                // indexOfFirst also returns -1 when the camera is not in the search list, which
                // gives the same result as a missing list, so checkSearchEvent then does nothing.
                eventCameraIndex = when (val cameras = nvrInfo?.getSearchCameras()) {
                    null -> -1
                    else -> cameras.indexOfFirst { it.id == event.cameraId }
                }
                // Set directly, without calling updateStreamMode, so no views are reconfigured
                // here; the following resume path handles that.
                streamMode = StreamMode.StreamModeEvent
            } else if (intent.hasExtra("DateTimeSelected")) {
                // Only moves the playback time. The stream mode and playback mode are left as they
                // are.
                playbackTime = intent.getLongExtra("DateTimeSelected", playbackTime)
            }

            // bring the player activity back to the front
            val newIntent = Intent(activity, VideoPlayerActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing player activity instance forward
            // instead of stacking a new one.
            startActivity(newIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        assert(nvrInfo != null)
        val apxActivity = activity as APXActivity
        // The preference is read before the refresh task is built, because cameraRefreshInterval
        // reads debugCameraRefresh only at that moment.
        debugCameraRefresh =
            apxActivity.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE)
                .getBoolean("debug_camera_refresh", false)
        log.d("Debug camera refresh: $debugCameraRefresh")

        // The recurring callback only asks the NVR to refresh. Changes come back through
        // onCamerasChanged once onResume has registered this fragment as the listener.
        cameraRefreshTask =
            ScheduledTask(cameraRefreshInterval, recurring = true) { nvrInfo!!.refreshCameras() }

        // Registered for the whole life of the fragment, not just while it is resumed, and
        // unregistered in onDestroy, so search results sent while another screen is on top are
        // still received.
        LocalBroadcastManager.getInstance(apxActivity).registerReceiver(
            searchBroadcastReceiver,
            IntentFilter("SearchBroadcast"))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        log.d("Lifecycle: onCreateView")
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.video_player_fragment, container, false)
    }

    /**
     * Uses the recycler's measuredWidth, so it must run after a measure pass. It sets up the
     * adapter, the layout manager and the snap helper, and only after this may other methods use
     * layoutManager.
     */
    internal fun doInitialRecyclerViewConfig() {
        log.d("Performing initial RecyclerView configuration")
        adapter.apply {
            parentWidth = requireView().findViewById<RecyclerView>(R.id.video_player_recycler_view).measuredWidth
            orientation = resources.configuration.orientation
            cameraInteractionListener = this@VideoPlayerFragment
            // The adapter takes the mode and state object now current, so a mode change before
            // this point is reflected in the first layout.
            configure(streamMode, currentPlayModeState)
        }

        requireView().findViewById<RecyclerView>(R.id.video_player_recycler_view).adapter = adapter

        // The span count is the number of rows in the cell layout. With horizontal orientation,
        // each column holds that many cells.
        layoutManager = VideoPlayerLayoutManager(requireContext(),
            adapter.currentLayout.rows,
            RecyclerView.HORIZONTAL,
            false)
        requireView().findViewById<RecyclerView>(R.id.video_player_recycler_view).layoutManager = layoutManager

        // The snap callback is the normal way lastSnapPosition follows user swipes. The
        // block-start callback is intentionally empty.
        pageSnapHelper.apply {
            layout = adapter.currentLayout
            setSnapBlockCallback(object : VideoPlayerSnapHelper.SnapBlockCallback {
                override fun onBlockSnap(snapPosition: Int) {}
                override fun onBlockSnapped(snapPosition: Int) {
                    lastSnapPosition = snapPosition
                    log.d("Updated last snap position: $lastSnapPosition")
                }
            })
        }

        // A value of 0 means nothing has been restored yet, so it is mapped from camera index 0 to
        // that camera's adapter position. A nonzero restored position is kept unchanged.
        if (lastSnapPosition == 0) {
            lastSnapPosition = adapter.getAdapterPositionForCameraIndex(lastSnapPosition)
        }
        pageSnapHelper.attachToRecyclerView(requireView().findViewById(R.id.video_player_recycler_view))

        // Only when there is more than one page, the list starts at position getPaddedItemCount(),
        // which is the same position ScrollListener jumps to when wrapping to the first item.
        if (adapter.getPaddedItemCount() > adapter.currentLayout.cellsPerPage) {
            requireView().findViewById<RecyclerView>(R.id.video_player_recycler_view).scrollToPosition(
                adapter.getPaddedItemCount())
        }

        // Runs before the scroll listener is attached and while eventCameraIndex still holds any
        // pending event.
        checkSearchEvent()

        // This runs on every resume, so the one listener is removed before it is added again.
        requireView().findViewById<RecyclerView>(R.id.video_player_recycler_view).removeOnScrollListener(scrollListener)
        requireView().findViewById<RecyclerView>(R.id.video_player_recycler_view).addOnScrollListener(scrollListener)

        // Setting this last means that deferred calls to configureViewForLayoutConfiguration can
        // touch the recycler only after its adapter and layout manager exist.
        recyclerLayoutComplete = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        log.d("Lifecycle: onViewCreated")

        setHasOptionsMenu(true)

        activity?.actionBar?.title = nvrInfo?.name
        activity?.actionBar?.setDisplayHomeAsUpEnabled(true)

        // Both mode buttons go through updateStreamMode, which rebuilds the layout and decides
        // whether to open the search options screen.
        requireView().findViewById<Button>(R.id.live_mode_button).setOnClickListener {
            onLiveModeSelected()
        }
        requireView().findViewById<Button>(R.id.search_mode_button).setOnClickListener {
            onSearchModeSelected()
        }

        requireView().findViewById<Button>(R.id.date_time_button).setOnClickListener {
            onDateTimeSelected()
        }

        // The portrait actions panel and the landscape control bar each have an audio button, and
        // both toggle the same flag.
        requireView().findViewById<ImageButton>(R.id.player_actions_audio_play_button).setOnClickListener {
            setAudioEnabled(!audioPlaybackEnabled)
        }
        requireView().findViewById<ImageButton>(R.id.play_controls_landscape_audio_play_button).setOnClickListener {
            setAudioEnabled(!audioPlaybackEnabled)
        }
        updateAudioButtonVisualState()

        // The backchannel stays on only while the microphone button is held: pressing enables it
        // and releasing disables it. Returning false leaves the touch to the button's own
        // handling.
        requireView().findViewById<ImageButton>(R.id.player_actions_audio_mic_button).setOnTouchListener { _, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> setAudioBackchannelEnabled(true)
                MotionEvent.ACTION_UP -> setAudioBackchannelEnabled(false)
            }
            false
        }
        requireView().findViewById<ImageButton>(R.id.play_controls_landscape_audio_mic_button).setOnTouchListener { _, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> setAudioBackchannelEnabled(true)
                MotionEvent.ACTION_UP -> setAudioBackchannelEnabled(false)
            }
            false
        }
        updateAudioMicButtonVisualState()

        requireView().findViewById<Button>(R.id.player_actions_ptz_home_button).setOnClickListener {
            onPtzHomeSelected()
        }
        requireView().findViewById<Button>(R.id.player_actions_ptz_presets_button).setOnClickListener {
            onPtzPresetsSelected()
        }

        // The play controls view is registered on the controller's event bus here and unregistered
        // in onDestroyView, so the pair follows the view's lifetime.
        videoController.eventBus.register(requireView().findViewById<View>(R.id.play_controls_view))
        (requireView().findViewById<View>(R.id.play_controls_view) as? VideoPlayerControlsView)?.apply {
            setListener(this@VideoPlayerFragment)
        }

        (requireView().findViewById<ConstraintLayout>(R.id.video_player_layout)).layoutTransition.apply {
            enableTransitionType(LayoutTransition.CHANGING)
        }

        // Toggles PTZ using the button's own selected state, which setPtzControlsEnabled keeps in
        // step.
        requireView().findViewById<ImageButton>(R.id.player_actions_ptz_toggle_button).setOnClickListener {
            setPtzControlsEnabled(
                !requireView().findViewById<ImageButton>(R.id.player_actions_ptz_toggle_button).isSelected)
        }

        // An event passed as arguments needs both a timestamp and a camera index. If either is
        // missing (-1), the arguments are ignored.
        arguments?.let {
            val eventPlaybackTime = it.getLong("tim", -1L)
            val eventCameraIndex = it.getInt("cams", -1)
            if (eventPlaybackTime != -1L && eventCameraIndex != -1) {
                this.eventPlaybackTime = eventPlaybackTime
                this.eventCameraIndex = eventCameraIndex
                streamMode = StreamMode.StreamModeEvent
                log.d("Got event data for camera index $eventCameraIndex at timestamp $eventPlaybackTime")
            }
        }

        // Runs after the argument check. It may force Live when search is not allowed, or force
        // Search when live is not allowed.
        configureViewForUserPermissions()

        // Saved values are applied last, so a restored streamMode overrides both the arguments and
        // the permission adjustment above.
        savedInstanceState?.let {
            (it[STREAM_MODE] as? StreamMode)?.let { streamMode = it }
            liveState = it.getParcelable(STREAM_STATE_LIVE) ?: PlayModeState(layout = GridLayout.Sex)
            searchState = it.getParcelable(STREAM_STATE_SEARCH) ?: PlayModeState(layout = GridLayout.Quad)
            lastSnapPosition = it.getInt(LAST_SNAP_POSITION)
            playbackTime = it.getLong(PLAYBACK_TIME)

            // May be the first access to the lazy adapter. It reconfigures the adapter for the
            // restored mode and state.
            adapter.configure(streamMode, currentPlayModeState)

            // Reapplies the restored quality so that both quality icons and the adapter match it.
            updateSelectedStream(streamQuality)
        }

        // Taken here, before any orientation handling, so it holds the layout's own margins for
        // restoring when leaving fullscreen.
        initialRecyclerLayoutParams =
            requireView().findViewById<RecyclerView>(R.id.video_player_recycler_view).layoutParams as ConstraintLayout.LayoutParams

        requireView().findViewById<ImageButton>(R.id.player_actions_stream_quality_button).setOnClickListener {
            onStreamQualityButtonSelected()
        }
        requireView().findViewById<ImageButton>(R.id.play_controls_stream_quality_button).setOnClickListener {
            onStreamQualityButtonSelected()
        }

        requireView().findViewById<ImageButton>(R.id.player_actions_grid_selection_button).setOnClickListener {
            onGridSelectionButtonSelected()
        }
        requireView().findViewById<ImageButton>(R.id.play_controls_grid_selection_button).setOnClickListener {
            onGridSelectionButtonSelected()
        }
    }

    /**
     * The relay item is kept so setRelayStatusVisible can show or hide it later.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.video_player_menu, menu)
        relayStatus = menu.findItem(R.id.relay_menuItem)
    }

    /**
     * After a stop, the adapter is reattached and the list returns to the saved page. This happens
     * only if doInitialRecyclerViewConfig has run on this instance.
     */
    override fun onStart() {
        super.onStart()
        log.d("Lifecycle: onStart")

        if (::layoutManager.isInitialized) {
            requireView().findViewById<RecyclerView>(R.id.video_player_recycler_view).adapter = adapter
            layoutManager.scrollToPositionWithOffset(lastSnapPosition, 0)
        }
    }

    /**
     * Handles a pending event once. Live is switched to Search so the grid and controls fit
     * recorded video, while Event mode stays as it is. Because eventCameraIndex is still set
     * during that switch, updateStreamMode starts playback rather than opening the search options
     * screen.
     */
    private fun checkSearchEvent() {
        if (eventCameraIndex != -1) {
            log.d("Configuring for search event")
            if (streamMode == StreamMode.StreamModeLive) {
                log.d("Setting stream mode == Search")
                updateStreamMode(StreamMode.StreamModeSearch)
            }

            // The index is copied before the field is cleared, so the layout listener keeps the
            // value.
            val cameraIndex = eventCameraIndex
            requireView().findViewById<RecyclerView>(R.id.video_player_recycler_view).viewTreeObserver.addOnGlobalLayoutListener(
                CheckSearchEventListener(requireView().findViewById(R.id.video_player_recycler_view), cameraIndex, this))

            // Cleared so later calls from doInitialRecyclerViewConfig don't select the camera again.
            eventCameraIndex = -1
        }
    }

    /**
     * Every resume reapplies orientation and mode styling, restarts the refresh task and restarts
     * playback from playbackTime.
     */
    override fun onResume() {
        super.onResume()
        log.d("Lifecycle: onResume")

        // Set by onRelayVideoTimeout when popping failed earlier. The pop happens now, and no
        // player setup follows.
        if (popOnResume) {
            fragmentManager?.let {
                it.popBackStack()
            }
            return
        }

        // The listener is set here and cleared in onPause, so controller callbacks reach the
        // fragment only while it is resumed.
        videoController.setVideoControllerListener(this)

        configureViewForLayoutConfiguration(resources.configuration)

        configureViewForCurrentStreamMode()

        // Recycler work that needs measured sizes is handed to ConfigureViewLayoutListener, which
        // runs on the next global layout pass.
        requireView().findViewById<RecyclerView>(R.id.video_player_recycler_view).viewTreeObserver.addOnGlobalLayoutListener(
            ConfigureViewLayoutListener(requireView().findViewById(R.id.video_player_recycler_view), this, resources.configuration))

        nvrInfo!!.camerasChangedListener = this

        cameraRefreshTask?.startTask()

        // Refreshes the date button before playback starts, using the current or restored time.
        updateTimestamp(playbackTime)
        startPlayback()
    }

    /**
     * Audio and backchannel are switched off at the controller on every rotation, and cell sizes
     * are recalculated once the new layout has been measured.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        videoController.setAudioPlayback(false)
        videoController.setBackchannelEnabled(false, "", emptyArray(), null, null)

        configureViewForLayoutConfiguration(newConfig)

        // Update video player cell sizes
        requireView().findViewById<RecyclerView>(R.id.video_player_recycler_view).viewTreeObserver.addOnGlobalLayoutListener(
            ConfigurationChangedListener(requireView().findViewById(R.id.video_player_recycler_view), this, newConfig))
    }

    /**
     * Switches between fullscreen and windowed chrome. If the recycler is not configured yet, a
     * one-shot listener that removes itself retries on the next layout, and this repeats until
     * recyclerLayoutComplete is true.
     */
    internal fun configureViewForLayoutConfiguration(layoutConfig: Configuration) {
        if (!recyclerLayoutComplete) {
            view?.let { view ->
                view.viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            configureViewForLayoutConfiguration(layoutConfig)
                        }
                    })
            }

            return
        }

        val actionBar = activity?.actionBar

        // Only phones in landscape go fullscreen. Tablets keep the action bar and panels in both
        // orientations.
        val fullscreen = (layoutConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                && !resources.getBoolean(R.bool.isTablet))

        if (fullscreen) {
            // hide action bar
            actionBar?.hide()
            // Fullscreen hides the action bar, removes the recycler margins and makes the toolbar
            // and actions panel see-through.
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

            // translucent toolbar background
            requireView().findViewById<LinearLayout>(R.id.video_player_toolbars).setBackgroundColor(darkBackgroundTrans)

            // remove margin on the recycler view
            requireView().findViewById<RecyclerView>(R.id.video_player_recycler_view).layoutParams =
                ConstraintLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)

            // hide actions panel background
            requireView().findViewById<View>(R.id.video_player_actions_view).setBackgroundColor(Color.TRANSPARENT)
        } else {
            // show title bar
            actionBar?.show()
            // Clearing the flag and restoring the saved params undo every change made in the
            // fullscreen branch.
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

            requireView().findViewById<LinearLayout>(R.id.video_player_toolbars).setBackgroundColor(Color.BLACK)

            requireView().findViewById<RecyclerView>(R.id.video_player_recycler_view).layoutParams =
                initialRecyclerLayoutParams

            requireView().findViewById<View>(R.id.video_player_actions_view).setBackgroundColor(darkBackground)
        }

        // hide the actions panel in landscape outside of live mode
        requireView().findViewById<View>(R.id.video_player_actions_view).visibility =
            if (fullscreen && streamMode != StreamMode.StreamModeLive) View.GONE else View.VISIBLE

        // hide stream mode buttons in landscape
        requireView().findViewById<LinearLayout>(R.id.stream_mode_button_layout).visibility =
            if (fullscreen) View.INVISIBLE else View.VISIBLE
        // The date button is hidden with INVISIBLE, so it still takes up space and the layout does
        // not shift.
        requireView().findViewById<Button>(R.id.date_time_button).visibility = if (fullscreen) View.INVISIBLE else View.VISIBLE
        // The control bar is told the orientation, and it uses it to lay out its own controls.
        requireView().findViewById<VideoPlayerControlsView>(R.id.play_controls_view).deviceOrientation =
            layoutConfig.orientation
    }

    /**
     * Stops the refresh, pauses playback and detaches the controller listener before the
     * superclass call.
     */
    override fun onPause() {
        log.d("Lifecycle: onPause")
        cameraRefreshTask?.stopTask()
        videoController.setPaused(true)
        videoController.setVideoControllerListener(null)
        super.onPause()
    }

    /**
     * Saves both state objects, not just the current one, so each mode's layout and quality
     * survive recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        log.d("Lifecycle: onSaveInstanceState")
        super.onSaveInstanceState(outState)
        outState.apply {
            putSerializable(STREAM_MODE, streamMode)
            putParcelable(STREAM_STATE_LIVE, liveState)
            putParcelable(STREAM_STATE_SEARCH, searchState)
            putInt(LAST_SNAP_POSITION, lastSnapPosition)
            putLong(PLAYBACK_TIME, playbackTime)
        }
    }

    /**
     * Stopping the controller ends playback, and clearing the keep-awake flag lets the screen
     * sleep again.
     */
    override fun onStop() {
        log.d("Lifecycle: onStop")
        videoController.stop()
        configureDisplaySleep(false)
        super.onStop()
    }

    /**
     * Unregisters from the event bus while requireView still returns the view. Clearing the flag
     * makes the next view defer layout work again until its recycler is configured.
     */
    override fun onDestroyView() {
        log.d("Lifecycle: onDestroyView")

        videoController.eventBus.unregister(requireView().findViewById<View>(R.id.play_controls_view))
        recyclerLayoutComplete = false

        setAudioEnabled(false)
        videoController.destroyBackchannel()

        super.onDestroyView()
    }

    /**
     * Pairs with the registration in onCreate. It is skipped if there is no context at this point.
     */
    override fun onDestroy() {
        log.d("Lifecycle: onDestroy")
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(searchBroadcastReceiver)
        }
        super.onDestroy()
    }

    /**
     * FLAG_KEEP_SCREEN_ON prevents the display from sleeping while video plays, and clearing it
     * allows sleep again.
     */
    private fun configureDisplaySleep(keepAwake: Boolean) {
        if (keepAwake) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Show only the stream mode buttons allowed by the NVR
    private fun configureViewForUserPermissions() {
        // When both are allowed, both buttons are shown. With no search, the player is forced to
        // Live and the search button is hidden. With no live, Live becomes Search, Event is kept,
        // and the live button is hidden. If neither is allowed, the no-search branch applies and
        // Live is forced.
        if (nvrInfo?.hasLive() == true && nvrInfo?.hasSearch() == true) {
            requireView().findViewById<Button>(R.id.live_mode_button).apply {
                isEnabled = true
                visibility = View.VISIBLE
            }
            requireView().findViewById<Button>(R.id.search_mode_button).apply {
                isEnabled = true
                visibility = View.VISIBLE
            }
        } else if (nvrInfo?.hasSearch() == false) {
            streamMode = StreamMode.StreamModeLive
            requireView().findViewById<Button>(R.id.search_mode_button).apply {
                isEnabled = false
                visibility = View.GONE
            }
        } else if (nvrInfo?.hasLive() == false) {
            streamMode =
                if (streamMode == StreamMode.StreamModeLive) StreamMode.StreamModeSearch else streamMode
            requireView().findViewById<Button>(R.id.live_mode_button).apply {
                isEnabled = false
                visibility = View.GONE
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // CLEAR_TOP together with SINGLE_TOP returns to the existing main activity without
            // stacking a new one, and finishing removes the player from the back stack.
            android.R.id.home -> {
                // return to the main activity
                val intent = Intent(activity, MainActivity::class.java).setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(intent)
                activity?.finish()
                true
            }
            // The relay menu item only shows an explanation dialog; it triggers no other action.
            R.id.relay_menuItem -> {
                context?.let {
                    NotificationDialogs.infoAlertDialog(it, R.string.relay_info).show()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Opens the picker at the current playback time. The chosen time comes back through
     * onSearchTimeSelected, because this fragment is set as the dialog's listener.
     */
    private fun onDateTimeSelected() {
        log.d("Date Time Selected")

        val dialogFragment = DateTimePickerDialog()
        val bundle = Bundle().apply {
            putLong("InitialTime", playbackTime)
            putParcelable("NvrInfo", nvrInfo)
        }
        dialogFragment.arguments = bundle
        dialogFragment.listener = this
        dialogFragment.show(fragmentManager, "date_time_picker")
    }

    /**
     * Rounds down to the first position of the page with integer division. For example, with 4
     * cells per page, position 6 gives 6 / 4 * 4 = 4. The result becomes lastSnapPosition.
     */
    internal fun scrollToAdapterPosition(adapterPosition: Int) {
        val index = adapterPosition / adapter.currentLayout.cellsPerPage * adapter.currentLayout.cellsPerPage
        log.d("Scrolling layout manager to position: $index")
        layoutManager.scrollToPositionWithOffset(index, 0)
        lastSnapPosition = index
    }

    /**
     * Records the fully visible cameras before the switch so the same camera stays on screen
     * afterwards. It then restyles the views, rebuilds the grid from the new mode's state, and
     * either opens the search options screen or starts playback.
     */
    private fun updateStreamMode(newStreamMode: StreamMode) {
        val first = layoutManager.findFirstCompletelyVisibleItemPosition()
        val last = layoutManager.findLastCompletelyVisibleItemPosition()
        val currentCameras = adapter.getCamerasInRange(first, last)

        val oldStreamMode = streamMode
        streamMode = newStreamMode
        // Live video always plays forward. Search and Event start paused until the user presses
        // play or picks a time.
        playbackMode = when (streamMode) {
            StreamMode.StreamModeLive -> PlaybackMode.Forward
            else -> PlaybackMode.Pause
        }

        configureViewForCurrentStreamMode()
        updateSelectedStream(currentPlayModeState.streamQuality)

        // Every mode change turns off audio playback and tears down any backchannel.
        setAudioEnabled(false)
        videoController.destroyBackchannel()

        // A zoomed state shows one cell. Otherwise the stored grid is used for the current
        // orientation, and the layout manager span and snap helper both take the same rows.
        when {
            currentPlayModeState.zoomed -> {
                CellLayout.single
            }
            else -> {
                CellLayout.from(currentPlayModeState.getLayout(), adapter.orientation)
            }
        }.apply {
            layoutManager.spanCount = rows
            pageSnapHelper.layout = this
        }

        adapter.configure(streamMode, currentPlayModeState)
        // Scrolls to the page holding the first camera that was visible before the switch, or to
        // position 0 if none was visible.
        scrollToAdapterPosition(currentCameras.firstOrNull()?.let { adapter.getAdapterPositionForCamera(it) } ?: 0)
        toggleActionButtonsVisibility()
        setPtzControlsEnabled(false)

        // Entering Search or Event with no pending event opens the search options screen with the
        // visible cameras and the current time. Coming from Event uses REORDER_TO_FRONT; any other
        // previous mode uses NEW_TASK.
        if (streamMode != StreamMode.StreamModeLive && eventCameraIndex < 0) {
            Intent(activity, SearchOptionsActivity::class.java).apply {
                when (oldStreamMode) {
                    StreamMode.StreamModeEvent -> {
                        setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    }
                    else -> {
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
            }.putParcelableArrayListExtra("CurrentCameras", currentCameras)
                .putExtra("InitialTime", playbackTime)
                .putExtra("NvrInfo", nvrInfo)
            .also { intent -> startActivity(intent) }
        } else {
            startPlayback()
        }
    }

    private fun onLiveModeSelected() {
        log.d("Live Mode Selected")
        updateStreamMode(StreamMode.StreamModeLive)
    }

    internal fun onSearchModeSelected() {
        log.d("Search Mode Selected")
        updateStreamMode(StreamMode.StreamModeSearch)
    }

    /**
     * Live starts without a time. Recorded modes start at playbackTime, apply the current pause
     * state and signed speed, and keep the screen awake only while not paused.
     */
    internal fun startPlayback() {
        when (streamMode) {
            StreamMode.StreamModeLive -> {
                log.d("Starting live")
                videoController.start()
                configureDisplaySleep(true)
            }
            StreamMode.StreamModeSearch, StreamMode.StreamModeEvent -> {
                log.d("Starting playback at ${Date(playbackTime)}")
                videoController.start(playbackTime)
                videoController.setPaused(playbackMode == PlaybackMode.Pause)
                videoController.setSpeed(playbackSpeed)
                configureDisplaySleep(playbackMode != PlaybackMode.Pause)
            }
        }
    }

    /**
     * Recolors the mode buttons at once. It then animates the date button's text color over 600
     * ms: toward white in Live, where the button is disabled, and toward the button text color in
     * the recorded modes.
     */
    private fun configureViewForCurrentStreamMode() {
        var colorAnimation = when (streamMode) {
            StreamMode.StreamModeLive -> {
                ValueAnimator.ofObject(ArgbEvaluator(), buttonTextColor, white).apply {
                    requireView().findViewById<Button>(R.id.live_mode_button).setBackgroundColor(segmentedControlSelectedBackground)
                    requireView().findViewById<Button>(R.id.search_mode_button).setBackgroundColor(segmentedControlBackground)
                    requireView().findViewById<Button>(R.id.search_mode_button).text = search
                    requireView().findViewById<View>(R.id.play_controls_view).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.date_time_button).apply {
                        isEnabled = false
                    }
                }
            }
            StreamMode.StreamModeSearch, StreamMode.StreamModeEvent -> {
                ValueAnimator.ofObject(ArgbEvaluator(), white, buttonTextColor).apply {
                    requireView().findViewById<Button>(R.id.live_mode_button).setBackgroundColor(segmentedControlBackground)
                    val bgColor = when (streamMode) {
                        StreamMode.StreamModeEvent -> orange
                        else -> segmentedControlSelectedBackground
                    }
                    requireView().findViewById<Button>(R.id.search_mode_button).setBackgroundColor(bgColor)
                    requireView().findViewById<Button>(R.id.search_mode_button).text =
                        if (streamMode == StreamMode.StreamModeEvent) eventsList else search
                    // The control bar is set to the current playbackMode before it is shown, so
                    // its buttons match the state.
                    requireView().findViewById<VideoPlayerControlsView>(R.id.play_controls_view).setState(playbackMode)
                    requireView().findViewById<View>(R.id.play_controls_view).visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.date_time_button).apply {
                        isEnabled = true
                    }
                }
            }
        }

        // The listener looks up the date button on every animation frame and sets its text color
        // to the animated value.
        colorAnimation.addUpdateListener { animator ->
            requireView().findViewById<Button>(R.id.date_time_button)?.setTextColor(animator.animatedValue as Int)
        }

        AnimatorSet().apply {
            playTogether(colorAnimation)
            duration = 600
            start()
        }
    }

    /**
     * Decides which buttons to show from the camera in the first fully visible cell. PTZ needs
     * zoom, Live mode, a PTZ-capable camera and an NVR with PTZ. Audio and microphone need only
     * zoom and camera support, in any mode.
     */
    internal fun toggleActionButtonsVisibility() {
        val zoomed = adapter.zoomed
        val show = zoomed && streamMode == StreamMode.StreamModeLive
        val first = layoutManager.findFirstCompletelyVisibleItemPosition()
        val cameraPlayerView: CameraPlayerView? =
            layoutManager.findViewByPosition(first) as? CameraPlayerView
        // A missing cell counts as no PTZ, while a null ptzAllowed counts as allowed. The audio
        // and backchannel checks below use the same pattern.
        val cameraPtzEnabled = (cameraPlayerView?.camera?.ptzEnabled ?: false) && (cameraPlayerView?.camera?.ptzAllowed ?: true)
        val nvrPtzEnabled = nvrInfo?.hasPtz() ?: false
        requireView().findViewById<ImageButton>(R.id.player_actions_ptz_toggle_button).apply {
            // INVISIBLE keeps the PTZ button's space, whereas the audio and microphone buttons use
            // GONE and give their space up.
            visibility = if (show && cameraPtzEnabled && nvrPtzEnabled) View.VISIBLE else View.INVISIBLE
        }
        val hasAudio = zoomed && (cameraPlayerView?.camera?.hasAudio ?: false) && (cameraPlayerView?.camera?.audioAllowed ?: true)
        requireView().findViewById<ImageButton>(R.id.player_actions_audio_play_button).visibility = if (hasAudio) View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(R.id.play_controls_landscape_audio_play_button).visibility = if (hasAudio) View.VISIBLE else View.GONE

        val hasBackchannel = zoomed && (cameraPlayerView?.camera?.hasBackchannel ?: false) && (cameraPlayerView?.camera?.backchannelAllowed ?: true)
        requireView().findViewById<ImageButton>(R.id.player_actions_audio_mic_button).visibility = if (hasBackchannel) View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(R.id.play_controls_landscape_audio_mic_button).visibility = if (hasBackchannel) View.VISIBLE else View.GONE
    }

    /**
     * The flag is the user's setting. The controller may still be muted separately while the
     * backchannel is active.
     */
    internal fun setAudioEnabled(enabled: Boolean) {
        audioPlaybackEnabled = enabled
        updateAudioButtonVisualState()
        videoController.setAudioPlayback(audioPlaybackEnabled)
    }

    /**
     * Both audio buttons, in portrait and landscape, get the same selected state and icon.
     * runOnUiThread runs at once when already on the UI thread and posts otherwise.
     */
    private fun updateAudioButtonVisualState() {
        val buttonDrawable = if (audioPlaybackEnabled) audioPlayIcon else audioMuteIcon

        activity?.runOnUiThread {
            requireView().findViewById<ImageButton>(R.id.player_actions_audio_play_button).apply {
                isSelected = audioPlaybackEnabled
                setImageDrawable(buttonDrawable)
            }
            requireView().findViewById<ImageButton>(R.id.play_controls_landscape_audio_play_button).apply {
                isSelected = audioPlaybackEnabled
                setImageDrawable(buttonDrawable)
            }
        }
    }

    /**
     * Turning the backchannel on first needs RECORD_AUDIO. Without it, the permission is requested
     * and the press changes nothing. Playback audio is muted while the backchannel is on and then
     * follows audioPlaybackEnabled again when it turns off.
     */
    private fun setAudioBackchannelEnabled(enabled: Boolean) {
        if (enabled && ContextCompat.checkSelfPermission(activity!!, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), RecordAudioPermissionRequest)
            return
        }

        audioBackchannelEnabled = enabled
        videoController.setAudioPlayback(!audioBackchannelEnabled && audioPlaybackEnabled)

        updateAudioMicButtonVisualState()

        val gson = Gson()
        // The NVR credential map is serialized to JSON with Gson and passed to the controller
        // together with the IDs of the fully visible cameras.
        val nvrCredentialsJson = gson.toJson(nvrInfo?.mapForJni())
        val cameraIds = adapter
            .getCamerasInRange(layoutManager.findFirstCompletelyVisibleItemPosition(),
                layoutManager.findLastCompletelyVisibleItemPosition())
            .map { it.id }
            .toTypedArray()
        // show the microphone overlay once the backchannel is ready
        val readyCallback: () -> Unit = AudioBackchannelReadyCallback(this)
        // On error, the backchannel is turned off through this same method, which updates the
        // buttons and controller, and is then destroyed.
        val errorCallback: (Int) -> Unit = {
            log.d("Backchannel error $it")
            setAudioBackchannelEnabled(false)
            videoController.destroyBackchannel()
        }
        // Called for both enable and disable. When disabling, the callbacks and IDs are still
        // built but describe the current cells.
        videoController.setBackchannelEnabled(audioBackchannelEnabled,
            nvrCredentialsJson,
            cameraIds,
            readyCallback,
            errorCallback)
    }

    /**
     * Only the disabled state hides the microphone overlay. Showing it is left to the ready
     * callback.
     */
    private fun updateAudioMicButtonVisualState() {
        activity?.runOnUiThread {
            requireView().findViewById<ImageButton>(R.id.player_actions_audio_mic_button).apply {
                isSelected = audioBackchannelEnabled
            }
            requireView().findViewById<ImageButton>(R.id.play_controls_landscape_audio_mic_button).apply {
                isSelected = audioBackchannelEnabled
            }
            if (!audioBackchannelEnabled) {
                requireView().findViewById<ImageView>(R.id.camera_mic_overlay).visibility = View.GONE
            }
        }
    }

    /**
     * Sends a PUT to the NVR's PTZ home endpoint for the camera in the first fully visible cell.
     * No listener is attached, so the response and any error are ignored.
     */
    private fun onPtzHomeSelected() {
        log.d("PTZ Home")

        val first = layoutManager.findFirstCompletelyVisibleItemPosition()
        (layoutManager.findViewByPosition(first) as? CameraPlayerView)?.camera?.id?.let {
            AndroidNetworking.put(nvrInfo?.cameraPtzHomeApi(it))
                .setOkHttpClient(nvrInfo?.httpClient)
                .addHeaders(nvrInfo?.credentials)
                .addQueryParameter(nvrInfo?.parameters)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsString(null)
        }
    }

    /**
     * Asks for a preset number of at most four digits (0–9999). "Go" activates that preset, and
     * "Set" stores the current position as that preset.
     */
    private fun onPtzPresetsSelected() {
        val number = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(4))
        }

        val dialogBuilder = AlertDialog.Builder(activity)
            .setTitle(getString(R.string.video_player_ptz_preset))
            .setView(number)
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
            .setPositiveButton(getString(R.string.video_player_ptz_go)) { _, _ ->
                val preset = number.text.toString().toIntOrNull()
                // toIntOrNull returns null for empty text, so no request is sent then.
                preset?.let { activatePtzPreset(preset) }
            }

        // only show set button if server supports it for this camera
        val first = layoutManager.findFirstCompletelyVisibleItemPosition()
        // The Set button appears unless the camera explicitly forbids setting presets. A null flag
        // or no visible cell still shows it.
        val cameraPlayerView = layoutManager.findViewByPosition(first) as? CameraPlayerView
        if (cameraPlayerView?.camera?.ptzSetPresetsAllowed != false) {
            dialogBuilder.setNeutralButton(getString(R.string.video_player_ptz_set)) { _, _ ->
                val preset = number.text.toString().toIntOrNull()
                preset?.let { setPtzPreset(preset) }
            }
        }

        // The buttons exist only after create(). The show listener disables them, and the text
        // watcher enables them once any digit has been typed.
        val dialog = dialogBuilder.create()

        // preset buttons stay disabled until a number is entered
        dialog.setOnShowListener { shownDialog ->
            (shownDialog as AlertDialog).apply {
                // getButton returns null for a button that was never added, such as Set when it is
                // hidden, and the safe calls skip it.
                getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
                getButton(AlertDialog.BUTTON_NEUTRAL)?.isEnabled = false
            }
        }
        number.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val hasPreset = !s.isNullOrEmpty()
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = hasPreset
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.isEnabled = hasPreset
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Opens the soft keyboard with the dialog so the number can be typed straight away.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        dialog.show()
    }

    /**
     * Sends a PUT to move the visible camera to the given preset. As with PTZ home, the response
     * is ignored.
     */
    private fun activatePtzPreset(preset: Int) {
        log.d("Activating preset $preset")

        val first = layoutManager.findFirstCompletelyVisibleItemPosition()
        (layoutManager.findViewByPosition(first) as? CameraPlayerView)?.camera?.id?.let {
            AndroidNetworking.put(nvrInfo?.cameraPtzGoToPresetApi(it, preset))
                .setOkHttpClient(nvrInfo?.httpClient)
                .addHeaders(nvrInfo?.credentials)
                .addQueryParameter(nvrInfo?.parameters)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsString(null)
        }
    }

    /**
     * Sends a POST that stores the camera's current position under presetNumber. Unlike the other
     * PTZ calls, it shows a toast for success or failure.
     */
    private fun setPtzPreset(preset: Int) {
        log.d("Set PTZ preset $preset")

        val first = layoutManager.findFirstCompletelyVisibleItemPosition()
        (layoutManager.findViewByPosition(first) as? CameraPlayerView)?.camera?.id?.let {
            AndroidNetworking.post(nvrInfo?.cameraPtzSetPresetApi(it))
                .setOkHttpClient(nvrInfo?.httpClient)
                .addHeaders(nvrInfo?.credentials)
                .addQueryParameter(nvrInfo?.parameters)
                .addQueryParameter("presetNumber", preset.toString())
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(response: String?) {
                        log.d("Set preset success")
                        Toast.makeText(activity,
                            R.string.ptz_set_preset_success_message,
                            Toast.LENGTH_SHORT).show()
                    }

                    override fun onError(error: ANError?) {
                        log.d("Set preset fail")
                        Toast.makeText(activity,
                            R.string.ptz_set_preset_failure_message,
                            Toast.LENGTH_SHORT).show()
                    }
                })
        }
    }

    /**
     * Marks the toggle and tints it orange when on and grey when off. Preset actions appear only
     * when PTZ is on and the NVR version is at least PtzActionsVersion. The first visible cell's
     * gestures switch to PTZ, and paging is locked while PTZ is on.
     */
    internal fun setPtzControlsEnabled(enabled: Boolean) {
        log.d("Set PTZ controls enabled: $enabled")

        requireView().findViewById<ImageButton>(R.id.player_actions_ptz_toggle_button).apply {
            this.isSelected = enabled
        }
        val ptzDrawableColor = if (enabled) orange else mediumGrey
        requireView().findViewById<ImageButton>(R.id.player_actions_ptz_toggle_button).setColorFilter(ptzDrawableColor)

        requireView().findViewById<LinearLayout>(R.id.player_actions_ptz_preset_actions).visibility =
            if (enabled && PtzActionsVersion <= nvrInfo?.softwareVersion) View.VISIBLE else View.INVISIBLE

        val first = layoutManager.findFirstCompletelyVisibleItemPosition()
        (layoutManager.findViewByPosition(first) as? CameraPlayerView)?.let {
            it.gestureMode = if (enabled) CameraGestureMode.PTZ else CameraGestureMode.Default
        }

        layoutManager.scrollingEnabled = !enabled
    }

    /**
     * The picker receives the mode and current quality. Its selection comes back through
     * updateSelectedStream.
     */
    private fun onStreamQualityButtonSelected() {
        val streamQualityPickerDialog = StreamQualityPickerDialog()
        streamQualityPickerDialog.setStreamQualitySelectionListener {
            updateSelectedStream(it)
        }
        val bundle = Bundle().apply {
            putSerializable("stream_mode", streamMode)
            putSerializable("current_stream_quality", streamQuality)
        }
        streamQualityPickerDialog.arguments = bundle
        streamQualityPickerDialog.show(fragmentManager, "streamQuality")
    }

    /**
     * Writes the quality into the current mode's state, then updates both quality icons and the
     * adapter.
     */
    private fun updateSelectedStream(stream: StreamQuality) {
        streamQuality = stream
        val icon = when (stream) {
            StreamQuality.Low -> R.drawable.stream_quality_low_icon
            StreamQuality.Med -> R.drawable.stream_quality_med_icon
            StreamQuality.High -> R.drawable.stream_quality_high_icon
        }

        requireView().findViewById<ImageButton>(R.id.play_controls_stream_quality_button)
            .setImageResource(icon)
        requireView().findViewById<ImageButton>(R.id.player_actions_stream_quality_button)
            .setImageResource(icon)
        adapter.streamQuality = stream
    }

    /**
     * A zoomed state is presented as Single, so the picker marks the one-cell option even though
     * the stored grid is unchanged.
     */
    private fun onGridSelectionButtonSelected() {
        val gridLayoutPickerDialog = GridLayoutPickerDialog()

        gridLayoutPickerDialog.setGridLayoutSelectionListener {
            updateGridLayout(it)
        }

        gridLayoutPickerDialog.arguments = Bundle().apply {
            putSerializable("stream_mode", streamMode)
            putSerializable("selected_layout", when {
                currentPlayModeState.zoomed -> {
                    GridLayout.Single
                }
                else -> {
                    currentPlayModeState.getLayout()
                }
            })
        }

        gridLayoutPickerDialog.show(fragmentManager, "gridLayout")
    }

    /**
     * Single only sets the zoom flag, while other layouts replace the grid. The camera in the
     * first fully visible cell (index 0 if none) is then selected in the new layout, so it stays
     * on screen.
     */
    internal fun updateGridLayout(layout: GridLayout) {
        log.d("Update layout: $layout")
        currentPlayModeState.setLayout(layout)

        // clear zoomed cell and keep playing video on new grid
        val newIndex = adapter.getCameraIndexForAdapterPosition(
            layoutManager.findFirstCompletelyVisibleItemPosition()) ?: 0
        adapter.updateLayout(layout)
        onCameraSelected(adapter.getAdapterPositionForCameraIndex(newIndex))
    }

    /**
     * Brings the layout manager span and snap helper in line with the adapter's current layout,
     * scrolls to the page holding the cell, and copies the adapter's zoom state into the current
     * state object.
     */
    override fun onCameraSelected(adapterPosition: Int) {
        log.d("Camera selected: $adapterPosition")

        layoutManager.spanCount = adapter.currentLayout.rows
        pageSnapHelper.layout = adapter.currentLayout
        scrollToAdapterPosition(adapterPosition)
        currentPlayModeState.zoomed = adapter.zoomed

        // A camera selection counts as activity and restarts any relay timeout.
        relayVideoTimeoutTask?.restartTask()

        // post to run when layouts catch up
        requireView().findViewById<RecyclerView>(R.id.video_player_recycler_view).viewTreeObserver.addOnGlobalLayoutListener(
            CameraSelectedLayoutListener(requireView().findViewById(R.id.video_player_recycler_view), this))
    }

    /**
     * Paging is locked while a cell is digitally zoomed so that pan gestures stay inside the cell.
     */
    override fun onCameraDigitalZoom(zoomed: Boolean) {
        layoutManager.scrollingEnabled = !zoomed
    }

    /**
     * Updates the adapter's collection first. The button and PTZ refresh is wrapped in a
     * zero-delay ScheduledTask so it runs after that call instead of inline.
     */
    override fun onCamerasChanged(oldCollection: Collection<CameraInfo>) {
        log.d("Cameras changed - updating player and layout")
        adapter.updateCollection()
        ScheduledTask(0L) {
            toggleActionButtonsVisibility()

            // reset PTZ state for playing camera
            val ptzActiveOnScreen = requireView().findViewById<ImageButton>(R.id.player_actions_ptz_toggle_button).isSelected
                    && (requireView().findViewById<View>(R.id.video_player_actions_view).visibility == View.VISIBLE)
            // PTZ is kept on only if the toggle was selected and the actions panel is visible.
            // Otherwise it is switched off for the playing camera.
            setPtzControlsEnabled(ptzActiveOnScreen)
        }.startTask()
    }

    /**
     * Only a cloud NVR using relay starts a timeout and shows the relay menu item. Any other
     * report hides the item, and an existing timeout task is left unchanged in that case.
     */
    override fun onRelayStatusChanged(isRelay: Boolean) {
        log.d("relay status changed: ${if (isRelay) "using relay" else "not using relay"}")
        when {
            isRelay && nvrInfo is CloudNvrInfo -> {
                // rvt is in seconds, so 300 gives 300,000 ms before onRelayVideoTimeout leaves the
                // player. A task from an earlier report is stopped before it is replaced.
                relayVideoTimeoutTask?.stopTask()
                relayVideoTimeoutTask = nvrInfo!!.let {
                    ScheduledTask(
                        interval = TimeUnit.SECONDS.toMillis((it as CloudNvrInfo).rvt.toLong()),
                        callback = { onRelayVideoTimeout() }
                    )
                }
                relayVideoTimeoutTask?.startTask()

                // Menu changes are posted to the UI thread through runOnUiThread.
                activity?.runOnUiThread { setRelayStatusVisible(true) }
            }
            else -> {
                activity?.runOnUiThread { setRelayStatusVisible(false) }
            }
        }
    }

    /**
     * Leaves the player when the relay timeout fires: it pops a fragment entry if there is one,
     * and otherwise goes back in the activity. popBackStackImmediate throws IllegalStateException
     * after state has been saved, and in that case the pop is left to onResume.
     */
    private fun onRelayVideoTimeout() {
        log.d("Relay video timeout task fired")
        try {
            if ((fragmentManager?.backStackEntryCount ?: 0) > 0) {
                fragmentManager?.popBackStackImmediate()
            } else {
                activity?.onBackPressed()
            }
        } catch (e: IllegalStateException) {
            popOnResume = true
        }
    }

    /**
     * Changes the menu item only while canCommitTransaction is true; at other times the call does
     * nothing.
     */
    private fun setRelayStatusVisible(visible: Boolean) {
        if (canCommitTransaction) {
            relayStatus?.isVisible = visible
        }
    }

    /**
     * Synchronizes on the fragment itself, the same lock used by onSearchTimeSelected, so the two
     * never write playbackTime at the same time.
     */
    override fun updateTimestamp(timestamp: Long) {
        activity?.runOnUiThread {
            synchronized(this) {
                log.v("Updating playback time to ${Date(timestamp)}")
                playbackTime = timestamp

                requireView().findViewById<Button>(R.id.date_time_button)?.let {
                    it.text = nvrInfo?.timeZoneUtil?.getFormattedDateString(timestamp)
                }
            }
        }
    }

    /**
     * Creates wrap-around paging. When a fling settles, the 1-based page is computed as (offset +
     * width) / width. Landing in the leading padded pages jumps near the end, and landing past
     * lastPage minus lastPaddedPage jumps to position getPaddedItemCount(). For example, with 4
     * cells per page, 4 padded items and 16 items, page 1 jumps to position 7, and pages 4 and
     * above jump to position 4.
     */
    inner class ScrollListener : RecyclerView.OnScrollListener() {
        private var lastScrollState = RecyclerView.SCROLL_STATE_IDLE

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            log.d("onScrollStateChanged: $recyclerView, newState: $newState")
            // Reacts only to the end of a fling (settling followed by idle). A drag that stops
            // directly does not wrap.
            if (lastScrollState == RecyclerView.SCROLL_STATE_SETTLING && newState == RecyclerView.SCROLL_STATE_IDLE) {
                val lastPage = adapter.itemCount / adapter.currentLayout.cellsPerPage
                val lastPaddedPage = adapter.getPaddedItemCount() / adapter.currentLayout.cellsPerPage
                val currentPage = (recyclerView.computeHorizontalScrollOffset() + recyclerView.width) / recyclerView.width

                // scroll to the last item if we overscroll to the first
                when {
                    currentPage <= lastPaddedPage -> {
                        log.d("scrolling to last: ${adapter.getPaddedItemCount() * 2 - adapter.currentLayout.cellsPerPage}")
                        recyclerView.scrollToPosition(adapter.getPaddedItemCount() * 2 - 1)
                    }
                    // scroll to the first item if we overscroll to the last
                    currentPage > (lastPage - lastPaddedPage) -> {
                        log.d("scrolling to first: ${adapter.getPaddedItemCount()}")
                        recyclerView.scrollToPosition(adapter.getPaddedItemCount())
                    }
                }
                // Runs after every settled fling, whether or not it wrapped, because a different
                // camera may now be in the first cell.
                toggleActionButtonsVisibility()
            }
            // The previous state has to be remembered, because settling-to-idle is detected only
            // by comparing it with the new state.
            lastScrollState = newState
        }
    }

    /**
     * Any picked time switches to Search, even from Event, and restarts the controller at that
     * time with the current pause state and speed.
     */
    override fun onSearchTimeSelected(timestamp: Long) {
        synchronized (this) {
            playbackTime = timestamp
            streamMode = StreamMode.StreamModeSearch
            startPlayback()
        }
    }

    /**
     * Pressing forward again resets the speed to 1.0. From Reverse or Pause, the magnitude is kept
     * and made positive, so -4 becomes 4. Either way, playback resumes and the screen stays awake.
     */
    override fun onPlayForward() {
        when (playbackMode) {
            PlaybackMode.Forward -> {
                playbackSpeed = 1.0 // already playing forward: reset to normal speed
                (requireView().findViewById<View>(R.id.play_controls_view) as? VideoPlayerControlsView)
                    ?.updatePlaybackSpeedLabel(playbackSpeed)

            }
            else -> {
                playbackSpeed = abs(playbackSpeed)
                playbackMode = PlaybackMode.Forward
            }
        }

        videoController.setSpeed(playbackSpeed)
        videoController.setPaused(false)
        configureDisplaySleep(true)
    }

    /**
     * Mirrors onPlayForward: pressing again resets the speed to -1.0, and otherwise the sign turns
     * negative, so 2 becomes -2.
     */
    override fun onPlayReverse() {
        when (playbackMode) {
            PlaybackMode.Reverse -> {
                playbackSpeed = -1.0 // already playing in reverse: reset to normal speed
                (requireView().findViewById<View>(R.id.play_controls_view) as? VideoPlayerControlsView)
                    ?.updatePlaybackSpeedLabel(playbackSpeed)
            }
            else -> {
                playbackSpeed = -abs(playbackSpeed)
                playbackMode = PlaybackMode.Reverse
            }
        }

        videoController.setSpeed(playbackSpeed)
        videoController.setPaused(false)
        configureDisplaySleep(true)
    }

    /**
     * Pressing pause again only resets the speed to 1.0 and its label. The controller is paused
     * and screen sleep is allowed in both cases.
     */
    override fun onPausePlayback() {
        when (playbackMode) {
            PlaybackMode.Pause -> {
                playbackSpeed = 1.0 // already paused: reset to normal speed
                (requireView().findViewById<View>(R.id.play_controls_view) as? VideoPlayerControlsView)
                    ?.updatePlaybackSpeedLabel(playbackSpeed)
            }
            else -> {
                playbackMode = PlaybackMode.Pause
            }
        }
        videoController.setPaused(true)
        configureDisplaySleep(false)
    }

    /**
     * Multiplying keeps the direction, so -4 becomes -8. At a magnitude of 32 the call has no
     * effect.
     */
    override fun onIncreaseSpeed() {
        if (abs(playbackSpeed) < maxPlaybackSpeed) {
            playbackSpeed *= 2
            videoController.setSpeed(playbackSpeed)
            (requireView().findViewById<View>(R.id.play_controls_view) as? VideoPlayerControlsView)
                ?.updatePlaybackSpeedLabel(playbackSpeed)
        }
    }

    /**
     * Halving keeps the direction. At a magnitude of 1/32, for example after 1.0 has been halved
     * five times, the call has no effect.
     */
    override fun onDecreaseSpeed() {
        if (abs(playbackSpeed) > 1 / (maxPlaybackSpeed.toDouble())) {
            playbackSpeed /= 2
            videoController.setSpeed(playbackSpeed)
            (requireView().findViewById<View>(R.id.play_controls_view) as? VideoPlayerControlsView)
                ?.updatePlaybackSpeedLabel(playbackSpeed)
        }
    }

    override fun onStepForward() {
        videoController.stepForward()
    }

    override fun onStepBackward() {
        videoController.stepBackward()
    }

    @Parcelize
    data class PlayModeState(var streamQuality: StreamQuality = StreamQuality.Low,
                             var zoomed: Boolean = false,
                             private var layout: GridLayout = GridLayout.Quad) : Parcelable {

        fun getLayout(): GridLayout = layout

        // Single is kept as the zoomed flag so the grid layout is preserved
        fun setLayout(value: GridLayout) {
            // Picking the stored layout again returns here, so the zoom flag stays as it was.
            if (layout == value) {
                return
            }
            // Single only sets zoomed; the stored grid stays, for example Quad, and is what
            // updateStreamMode uses when the state is not zoomed.
            if (value == GridLayout.Single) {
                zoomed = true
            } else {
                zoomed = false
                layout = value
            }
        }
    }
}
