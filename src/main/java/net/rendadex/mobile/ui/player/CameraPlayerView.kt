/*
 * Shows one camera's video from a VideoPane in a TextureView and turns touches into either local
 * digital pan and zoom or PTZ commands sent to the camera over HTTP. VideoPane calls back with
 * status and resolution changes, which drive the overlay (spinner, no-video icon or error icon)
 * and the TextureView size. configure must run before camera, start or stop are used, because they
 * read the lateinit videoPane. onTouchEvent picks the gesture path from gestureMode. In Default
 * mode, scaleFactor, the TextureView translation and the previous touch point are updated. In PTZ
 * mode, ptzCommandType, ptzMove and ptzZoom are filled in, and a timer repeatedly sends them
 * through sendPtzRequest.
 */
package net.rendadex.mobile.ui.player

import android.content.Context
import android.content.res.Configuration
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority

import java.util.Timer

import kotlin.concurrent.timer
import kotlin.math.pow

import net.rendadex.mobile.R
import net.rendadex.mobile.model.CameraInfo
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.ui.APXActivity
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.extensions.bindDrawable
import net.rendadex.mobile.util.extensions.minus

class CameraPlayerView : LinearLayout, VideoPane.VideoStreamStatusListener {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @Retention(AnnotationRetention.RUNTIME)
    internal annotation class DeviceOrientationMode

    /**
     * Receives the adapter position when a single tap is confirmed, and digital-zoom on/off
     * changes from pinch and double tap in Single mode.
     */
    internal var cameraInteractionListener: CameraInteractionListener? = null
    /**
     * Set by start and cleared by stop, so the loading spinner is forced on only for the first
     * start after a stop, not when the stream is switched.
     */
    private var isStarted = false
    /**
     * Supplies the PTZ endpoint, HTTP client, headers and extra query parameters for every request
     * built in sendPtzRequest.
     */
    internal var nvrInfo: NvrInfo? = null
    /**
     * Last touch position in Default mode; each move adds the distance from this point to the
     * translation.
     */
    private var previousX = 0f
    private var previousY = 0f
    /**
     * Created on each PTZ ACTION_DOWN and cancelled on ACTION_UP or ACTION_CANCEL; while it runs,
     * it resends the current pan/tilt or zoom.
     */
    private var ptzContinuousRequestTimer: Timer? = null
    /**
     * Holds -1, 0 or 1. A pinch sets it, and it keeps the last direction until the gesture ends
     * and it is sent and cleared.
     */
    private var ptzZoom = 0f

    private lateinit var videoPane: VideoPane
    internal var displayMode: CameraDisplayMode = CameraDisplayMode.Multi
    /**
     * Digital zoom multiplier, kept between 1 and 5 by pinching and set to 3 by a double tap.
     */
    private var scaleFactor = 1.0f
    private var ptzCommandType = PtzCommandType.PtzCommandTypeMove
    private var ptzMove = PointF(0f, 0f)
    /**
     * Stays -1 until configure runs; it is passed back to the listener on a single tap.
     */
    private var adapterPosition: Int = -1

    private val streamInfoIcon by bindDrawable(R.drawable.stream_info_icon)
    private val noVideoIcon by bindDrawable(R.drawable.no_video)

    /**
     * Setting the same mode returns early so the current pan/zoom survives; a real change resets
     * the transform, then shows the PTZ hints or hides them on the UI thread.
     */
    internal var gestureMode = CameraGestureMode.Default
        set(newGestureMode) {
            if (field == newGestureMode) {
                return
            }

            field = newGestureMode
            resetPanZoom()

            when (field) {
                CameraGestureMode.PTZ -> showGestureHints()
                else -> {
                    (context as? APXActivity)?.runOnUiThread {
                        findViewById<ImageView>(R.id.camera_ptz_center_dot).visibility = View.INVISIBLE
                        findViewById<LinearLayout>(R.id.camera_ptz_gesture_hints).visibility = View.INVISIBLE
                        findViewById<LinearLayout>(R.id.camera_ptz_gesture_hints).alpha = 0f                                        
                    }
                }
            }
        }

    /**
     * Used only in Default mode for the digital pinch zoom; the PTZ pinch goes to
     * ptzZoomGestureDetector.
     */
    private var scaleDetector = ScaleGestureDetector(context, ScaleGestureListener())
    private var doubleTapDetector = GestureDetector(context, DoubleTapListener())
    private var ptzZoomGestureDetector = ScaleGestureDetector(context, PtzZoomGestureListener())

    /**
     * The type number is passed to cameraPtzApi to choose the endpoint; it also decides whether
     * sendPtzRequest sends zoom or pan/tilt.
     */
    private enum class PtzCommandType(val type: Int) {
        PtzCommandTypeMove(1),
        PtzCommandTypeZoom(2)
    }

    interface CameraInteractionListener {
        fun onCameraSelected(adapterPosition: Int)
        fun onCameraDigitalZoom(zoomed: Boolean)
    }

    internal val camera: CameraInfo
        get() = videoPane.cameraInfo

    /**
     * The isInitialized check comes first, so camera, which reads videoPane, is not touched on the
     * first call. The listener and name label are set up again only when a different VideoPane
     * object arrives. Assigning gestureMode goes through its setter, so a mode change also resets
     * pan/zoom.
     */
    internal fun configure(videoPane: VideoPane, adapterPosition: Int, displayMode: CameraDisplayMode, gestureMode: CameraGestureMode) {
        log.d("Configure: with ${videoPane.cameraInfo}, adapterPosition: $adapterPosition, displayMode: $displayMode, gestureMode: $gestureMode")
        if (!this::videoPane.isInitialized || camera !== videoPane.cameraInfo) {
            videoPane.setVideoStatusChangedListener(this)
            findViewById<TextView>(R.id.camera_name_textView).text = videoPane.cameraInfo.name
            this.videoPane = videoPane
        }

        this.displayMode = displayMode
        this.gestureMode = gestureMode
        this.adapterPosition = adapterPosition
    }

    internal fun setDeviceOrientation(@DeviceOrientationMode orientation: Int) {
        // hide camera names in landscape mode
        val visibility = if (orientation == Configuration.ORIENTATION_LANDSCAPE) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.camera_name_textView).visibility = visibility

        // The same orientation value is also applied as this LinearLayout's orientation.
        setOrientation(orientation)
    }

    /**
     * Does nothing when the camera has no stream for this mode and quality. Otherwise it stops a
     * pane that is already attached, switches the active stream, and restarts the pane with the
     * TextureView as its surface source.
     */
    internal fun start(streamMode: StreamMode, streamQuality: StreamQuality) {
        log.d("start")

        camera.getStream(streamMode, streamQuality)?.let { stream ->
            if (videoPane.isAttached) {
                videoPane.stop()
            }

            camera.activeStream = stream

            findViewById<TextureView>(R.id.camera_texture_view).surfaceTextureListener = videoPane
            videoPane.start()

            if (!isStarted) {
                showStatusSpinner()
                isStarted = true
            }
        }
    }

    /**
     * Clears isStarted, so the next start shows the spinner again.
     */
    internal fun stop() {
        log.d("stop")

        videoPane.stop()
        isStarted = false
    }

    private fun showStatusSpinner() {
        findViewById<View>(R.id.camera_opaque_overlay).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.camera_stream_status_spinner).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.camera_stream_status_imageview).visibility = View.GONE
    }

    /*
    * VideoStreamStatusListener
     */
    override fun onVideoStatusChanged(status: MediaStatus) {
        log.d("Video status changed: $status")

        // Need to perform UI interactions on the main thread
        Handler(Looper.getMainLooper()).post {
            // Idle changes no views; Starting shows the spinner; MediaPresent clears the overlay;
            // NoMediaPresent and Error keep the dark overlay with an icon in place of the spinner.
            when (status) {
                MediaStatus.Idle -> {}
                MediaStatus.Starting -> {
                    showStatusSpinner()
                }
                MediaStatus.MediaPresent -> {
                    findViewById<View>(R.id.camera_opaque_overlay).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.camera_stream_status_spinner).visibility = View.GONE
                    findViewById<ImageView>(R.id.camera_stream_status_imageview).visibility = View.GONE
                }
                MediaStatus.NoMediaPresent -> {
                    findViewById<View>(R.id.camera_opaque_overlay).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.camera_stream_status_spinner).visibility = View.GONE
                    findViewById<ImageView>(R.id.camera_stream_status_imageview).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.camera_stream_status_imageview).setImageDrawable(noVideoIcon)
                }
                MediaStatus.Error -> {
                    findViewById<View>(R.id.camera_opaque_overlay).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.camera_stream_status_spinner).visibility = View.GONE
                    findViewById<ImageView>(R.id.camera_stream_status_imageview).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.camera_stream_status_imageview).setImageDrawable(streamInfoIcon)
                    // A reconnect is tried on every Error; the attempt count is kept until some
                    // other status arrives.
                    videoPane.attemptReconnect()
                }
            }

            // Reset re-connect attempts unless the stream failed
            if (status != MediaStatus.Error) {
                videoPane.resetReconnectAttempts()
            }
        }
    }

    /**
     * Fits the video inside the container while keeping its aspect ratio. For example, a 1920x1080
     * video in a 1000x500 container gives widthRatio 1.92 and heightRatio 2.16. The else branch
     * then sets the height to 500 and the width to (500 * 1.778).toInt() = 888.
     */
    override fun onVideoResolutionChanged(width: Int, height: Int) {
        val videoAspectRatio = width / height.toDouble()
        val widthRatio = width / findViewById<FrameLayout>(R.id.camera_texture_view_container).width.toDouble()
        val heightRatio = height / findViewById<FrameLayout>(R.id.camera_texture_view_container).height.toDouble()

        val newWidth: Int
        val newHeight: Int

        // If the width excess (as a ratio to the container) is greater than the height excess,
        // fit the width and adjust height
        if (widthRatio > heightRatio) {
            newHeight = (findViewById<FrameLayout>(R.id.camera_texture_view_container).width / videoAspectRatio).toInt()
            newWidth = findViewById<FrameLayout>(R.id.camera_texture_view_container).width
        } else {
            newWidth = (findViewById<FrameLayout>(R.id.camera_texture_view_container).height * videoAspectRatio).toInt()
            newHeight = findViewById<FrameLayout>(R.id.camera_texture_view_container).height
        }

        // Set the new parameters and apply the layout changes
        val textureLayoutParams = findViewById<TextureView>(R.id.camera_texture_view).layoutParams
        with(textureLayoutParams) {
            this.width = newWidth
            this.height = newHeight
        }

        (context as? APXActivity)?.runOnUiThread {
            log.d("Updating TextureView layout params")
            findViewById<TextureView>(R.id.camera_texture_view).layoutParams = textureLayoutParams
        }
    }

    /**
     * Only Default is handled as digital pan/zoom; every other gesture mode goes to the PTZ
     * handler.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        log.v("Received touch event: $event")

        return when (gestureMode) {
            CameraGestureMode.Default -> handleDefaultGesture(event)
            else -> handlePtzGesture(event)
        }
    }

    /**
     * Pivot points set by a double tap are left in place; only translation and scale go back to
     * neutral.
     */
    private fun resetPanZoom() {
        log.d("Reset pan / zoom transforms")

        findViewById<TextureView>(R.id.camera_texture_view).translationX = 0f
        findViewById<TextureView>(R.id.camera_texture_view).translationY = 0f
        scaleFactor = 1.0f
        findViewById<TextureView>(R.id.camera_texture_view).scaleX = scaleFactor
        findViewById<TextureView>(R.id.camera_texture_view).scaleY = scaleFactor 
    }

    private fun handleDefaultGesture(event: MotionEvent): Boolean {
        var isEventHandled = false

        // Multi-view mode does not provide digital PTZ
        if (displayMode == CameraDisplayMode.Single) {
            // The pinch detector sees every event in Single mode, before the pan logic below uses
            // the same event.
            isEventHandled = scaleDetector.onTouchEvent(event)

            // Two finger touch starts digital zoom
            if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                if (event.pointerCount > 1) {
                    cameraInteractionListener?.onCameraDigitalZoom(true)
                }
            } else if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                previousX = event.x
                previousY = event.y
            } else if (event.actionMasked == MotionEvent.ACTION_MOVE && event.historySize > 0) {
                // move the video frame as the finger moves across the screen
                val dx = event.x - previousX
                val dy = event.y - previousY
                val translationX = findViewById<TextureView>(R.id.camera_texture_view).translationX + dx
                val translationY = findViewById<TextureView>(R.id.camera_texture_view).translationY + dy
                val width = findViewById<TextureView>(R.id.camera_texture_view).width.toFloat()
                val height = findViewById<TextureView>(R.id.camera_texture_view).height.toFloat()
                val pivotX = findViewById<TextureView>(R.id.camera_texture_view).pivotX
                val pivotY = findViewById<TextureView>(R.id.camera_texture_view).pivotY
                val currentScale = scaleFactor
                // Clamps the pan so the scaled frame always covers the view. With width 1000,
                // pivot 500 and scale 2, the left bound is 500 and the right bound is 500 - 1000 =
                // -500. At scale 1 both bounds are 0, so no panning is possible.
                val leftBound = pivotX * currentScale - pivotX
                val topBound = pivotY * currentScale - pivotY
                val rightBound = leftBound - (width * currentScale - width)
                val bottomBound = topBound - (height * currentScale - height)

                findViewById<TextureView>(R.id.camera_texture_view).translationX = Math.max(rightBound, Math.min(leftBound, translationX))
                findViewById<TextureView>(R.id.camera_texture_view).translationY = Math.max(bottomBound, Math.min(topBound, translationY))

                previousX = event.x
                previousY = event.y
            } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                if (event.pointerCount <= 1) {
                    // Reports the end of digital zoom only once the scale is back near 1x; a lift
                    // while still zoomed keeps the listener in zoom state.
                    if (scaleFactor < 1.01) {
                        // No longer zooming
                        cameraInteractionListener?.onCameraDigitalZoom(false)
                    }
                }
            }
        }

        // A non-short-circuit or is used, so the double-tap detector gets every event, including
        // in Multi mode, where it is the only handler.
        return isEventHandled or doubleTapDetector.onTouchEvent(event)
    }

    /**
     * The hints stay fully shown for 2000 ms, then fade out over 600 ms. fillAfter keeps them
     * transparent even though their visibility stays VISIBLE.
     */
    private fun showGestureHints() {
        (context as? APXActivity)?.runOnUiThread {
            findViewById<ImageView>(R.id.camera_ptz_center_dot).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.camera_ptz_gesture_hints).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.camera_ptz_gesture_hints).alpha = 1.0f

            val fadeAnimation = AlphaAnimation(1.0f, 0.0f).apply {
                duration = 600
                startOffset = 2000
                fillAfter = true
            }

            findViewById<LinearLayout>(R.id.camera_ptz_gesture_hints).startAnimation(fadeAnimation)
        }
    }

    private fun handlePtzGesture(event: MotionEvent): Boolean {
        // Pointer count is checked before the action, so every multi-finger event but a cancel,
        // including a pointer lifting, goes to zoom, and the pan/tilt point is dropped so a move
        // cannot continue during the pinch.
        if (event.pointerCount > 1 && event.actionMasked != MotionEvent.ACTION_CANCEL) {
            // Two finger gestures are PTZ Zoom. Scale gesture determines In / Out limit.
            ptzCommandType = PtzCommandType.PtzCommandTypeZoom
            // Clearing the move point means the end-of-gesture request carries only the zoom
            // direction.
            ptzMove = PointF(0f, 0f)
            ptzZoomGestureDetector.onTouchEvent(event)
        } else if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            log.d("Starting PTZ gesture")
            ptzCommandType = PtzCommandType.PtzCommandTypeMove
            // A touch starts a pan/tilt, and the first point is computed right away so that the
            // timer's first send has a direction.
            updatePanTiltRequestLocation(PointF(event.x, event.y))

            // The timer runs on a non-daemon thread: the first request goes out after 500 ms, then
            // one every PtzCommandIntervalMs. Requests are therefore sent from that thread, not
            // the UI thread.
            ptzContinuousRequestTimer = timer("ptzRequest", false, 500L, PtzCommandIntervalMs) {
                sendPtzRequest()
            }
        } else if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            if (ptzCommandType == PtzCommandType.PtzCommandTypeMove) {
                // Only update where the request should be going if we're not presently processing
                // a zoom command
                log.d("Updating PTZ Move point")
                updatePanTiltRequestLocation(PointF(event.x, event.y))
            }
        } else if (event.actionMasked == MotionEvent.ACTION_CANCEL || event.actionMasked == MotionEvent.ACTION_UP) {
            // If a direction is still pending, it is sent once and then cleared; the final request
            // carries zeros, which acts as the stop, using whichever command type was last active.
            log.d("Finished PTZ gesture")
            // Cancel the PTZ timer
            ptzContinuousRequestTimer?.cancel()

            // If we had a move or a zoom make a single request for it.
            if (ptzMove != PointF(0f, 0f) || ptzZoom != 0f) {
                sendPtzRequest()
                ptzMove = PointF(0f, 0f)
                ptzZoom = 0f
            }

            // Send a stop so the camera stops moving
            sendPtzRequest()
        }

        return true
    }

    // Parameters look like:
    //      pan:    -1.0 (left) to 1.0 (right)
    //      tilt:   -1.0 (down) to 1.0 (up)
    //      zoom:   -1.0 (out) to 1.0 (in)
    private fun updatePanTiltRequestLocation(location: PointF) {
        // Treat the center of the camera frame as the 0,0 coordinate and adjust the relative
        // pan and tilt parameters accordingly (left, right, right + up, etc). Touches in the
        // middle of the frame won't cause any movement until beyond the visible center due
        // to the cubing below.
        val centerPoint = PointF(
                findViewById<TextureView>(R.id.camera_texture_view).width / 2f,
        findViewById<TextureView>(R.id.camera_texture_view).height / 2f
        )
        // atan2 takes x first, so the angle is measured from straight below the center: 0° is
        // below, +90° right, -90° left, ±180° above.
        val offset = location - centerPoint
        val angle = Math.toDegrees(Math.atan2(offset.x.toDouble(), offset.y.toDouble()))
        var absAngle = Math.abs(angle)

        // If we're up / down more than left / right then null out the X movement
        val xWeight = if (absAngle < 22.5 || absAngle > 157.5) 0.0 else 1.0
        // For example, a touch at (900, 250) in a 1000x500 view gives an offset of (400, 0) and an
        // angle of 90°. Pan is 0.8³ = 0.512 and tilt is 0.
        val xNorm = Math.abs(offset.x / centerPoint.x) * xWeight

        // Dampen the pan
        val xNormalized = xNorm.pow(3.0) * if (angle > 0) 1 else -1

        // If we're left / right more than up / down then null out the Y movement
        val yWeight = if (absAngle < 67.5 || absAngle > 112.5) 1.0 else 0.0
        val yNorm = Math.abs(offset.y / centerPoint.y) * yWeight

        // Dampen the tilt
        val yNormalized = yNorm.pow(3.0) * if (angle > 90 || angle < -90) 1 else -1

        // Cubing keeps values within ±1 inside the view; the clamp only matters for touches that
        // land beyond the view's edges.
        val clampedX = xNormalized.coerceIn(-1.0, 1.0)
        val clampedY = yNormalized.coerceIn(-1.0, 1.0)

        log.d("Pan: $clampedX, Tilt: $clampedY")
        ptzMove = PointF(clampedX.toFloat(), clampedY.toFloat())
    }

    /**
     * Zoom commands send only zoom, and move commands send only pan and tilt. No response listener
     * is given, so the reply is not handled here.
     */
    private fun sendPtzRequest() {
        log.d("Sending PTZ request with pan: ${ptzMove.x}, tilt: ${ptzMove.y}")

        val ptzApi = nvrInfo?.cameraPtzApi(camera.id, ptzCommandType.type)
        val parameters = if (ptzCommandType == PtzCommandType.PtzCommandTypeZoom)
            mapOf(Pair("zoom", ptzZoom.toString()))
        else
            mapOf(Pair("pan", ptzMove.x.toString()),
                  Pair("tilt", ptzMove.y.toString()))

        AndroidNetworking.get(ptzApi)
                .setOkHttpClient(nvrInfo?.httpClient)
                .addHeaders(nvrInfo?.credentials)
                .addQueryParameter(nvrInfo?.parameters)
                .addQueryParameter(parameters)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(null)
    }

    /**
     * Digital pinch zoom for Default mode in Single display.
     */
    private inner class ScaleGestureListener : ScaleGestureDetector.OnScaleGestureListener {

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The detector reports the change since the last callback, so the scale builds up as a
            // product. For example, 2.0 × 1.1 gives 2.2, and anything past 5 is held at 5.
            scaleFactor *= detector.scaleFactor

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(1.0f, Math.min(scaleFactor, 5.0f))
            log.d("Setting scale factor: $scaleFactor")

            findViewById<TextureView>(R.id.camera_texture_view).scaleX = scaleFactor 
            findViewById<TextureView>(R.id.camera_texture_view).scaleY = scaleFactor

            // Reset the image to the center view when zoom is at base level
            if (scaleFactor < 1.01) {
                resetPanZoom()
            }

            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            log.d("Scale begin")
            // Stops parent views from taking over the touch stream while pinching; this stays in
            // effect until the zoom ends back at 1x.
            parent.requestDisallowInterceptTouchEvent(true)
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // Allow the parent views to intercept again once we've return to base zoom level
            if (scaleFactor == 1.0f) {
                log.d("Scale end - allowing touch intercept")
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }
    }

    /**
     * Handles taps in every display mode: a single tap selects the camera, and a double tap
     * toggles digital zoom in Single mode.
     */
    private inner class DoubleTapListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Returning true on down lets the detector keep following the gesture, so taps and double
         * taps can be recognized.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            log.d("Single Tap Confirmed")

            // We'll get single taps before confirmation of a double tap - reset the transform
            // to 1.0x factor when we get a single tap confirmed
            resetPanZoom()
            cameraInteractionListener?.onCameraSelected(adapterPosition)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            log.d("Double Tap: $e")

            // A double tap zooms to 3x around the tapped point when at 1x, and otherwise resets to
            // 1x. Both paths return false.
            if (displayMode == CameraDisplayMode.Single) {
                // Reset the drawing view to it's base state if we get a double tap
                if (scaleFactor > 1.0) {
                    resetPanZoom()
                } else {
                    findViewById<TextureView>(R.id.camera_texture_view).pivotX = e.x
                    findViewById<TextureView>(R.id.camera_texture_view).pivotY = e.y
                    scaleFactor = 3.0f 
                    findViewById<TextureView>(R.id.camera_texture_view).scaleX = scaleFactor 
                    findViewById<TextureView>(R.id.camera_texture_view).scaleY = scaleFactor 
                    cameraInteractionListener?.onCameraDigitalZoom(true)
                }

                return false
            }

            return false
        }
    }

    /**
     * Turns the PTZ pinch into a zoom direction instead of a zoom amount.
     */
    private inner class PtzZoomGestureListener: ScaleGestureDetector.OnScaleGestureListener {

        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            val detectorValue = detector?.scaleFactor ?: 0f

            // Changes inside the 0.995–1.01 dead band are ignored, so small finger drift does not
            // flip the direction. For example, 1.02 gives zoom in (1) and 0.98 gives zoom out
            // (-1).
            if (detectorValue !in 0.995..1.01) {
                log.d("PTZ Zoom Scale ${detector?.scaleFactor}")
                ptzZoom = if (detectorValue >= 1f) 1f else -1f
            }

            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector?) {

        }
    }

    companion object {
        private val log = Logger(CameraPlayerView::class.java.simpleName)

        /**
         * Period, in ms, at which the PTZ timer resends the current command while a finger stays
         * down.
         */
        private const val PtzCommandIntervalMs = 250L
    }
}
