/*
 * Connects a TextureView surface to a native video display fed by a stream controller handle from
 * VideoController. Rendering begins only once both the surface is ready and the handle is nonzero.
 * Whichever of the two events comes second, onSurfaceTextureAvailable or attach, starts the
 * renderer. Each render loop runs on its own thread, and stopRenderer destroys the display so a
 * new one is created on restart. attemptReconnect throttles stop-and-start cycles. The first ten
 * attempts are spaced ten seconds apart and later ones sixty seconds apart, using a one-thread
 * scheduled executor.
 */
package net.rendadex.mobile.ui.player

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import net.rendadex.mobile.model.CameraInfo
import net.rendadex.mobile.util.Logger
import java.util.TimerTask
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class VideoPane constructor(private val videoController: VideoController,
                            val cameraInfo: CameraInfo) : TextureView.SurfaceTextureListener {
  /**
   * While this future is pending, further reconnect requests are ignored.
   */
  private var reconnectFuture: ScheduledFuture<*>? = null
  /**
   * A value of 0 means not attached, which isAttached relies on.
   */
  var streamControllerHandle: Int = 0
    private set

  /**
   * A value of 0 means no native display exists yet; startRenderer creates one only in that case.
   */
  private var videoDisplayHandle: Int = 0
  private var reconnectAttempts: Int = 0
  private var renderThread: Thread? = null
  private var surface: Surface? = null
  private var surfaceReady: Boolean = false
  private var videoStreamStatusListener: VideoStreamStatusListener? = null
  private var currentRetryTimeout = QuickReconnectTimeoutMillis
  private val executorService: ScheduledExecutorService
  /**
   * Set at construction, so a reconnect requested within ten seconds of creating the pane is
   * delayed, not run at once.
   */
  private var lastReconnectAttempt = System.currentTimeMillis()

  fun setVideoStatusChangedListener(
      videoStreamStatusListener: VideoStreamStatusListener
  ) {
    this.videoStreamStatusListener = videoStreamStatusListener
  }

  val isAttached: Boolean
    get() = streamControllerHandle != 0

  init {
    // The idle thread ends after a second, so a discarded pane leaves no live thread behind.
    executorService = ScheduledThreadPoolExecutor(1).apply {
      setKeepAliveTime(1, TimeUnit.SECONDS)
      allowCoreThreadTimeOut(true)
    }
  }

  override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
    // A second availability event while a surface is held is ignored, so no second Surface is
    // wrapped around the texture.
    if (surface == null) {
      log.d("Surface texture available at " + width + "x" + height)
      surfaceReady = true
      surface = Surface(surfaceTexture)
      if (streamControllerHandle != 0) startRenderer()
    }
  }

  override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
    log.d("Surface size changed to " + width + "x" + height)
  }

  override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
    if (surface != null && surface!!.isValid) {
      log.d("Surface released")
      // Stop the renderer first, so the next available texture gets a fresh display and thread.
      stopRenderer()
      surface?.release()
      surface = null
      surfaceReady = false
    } else {
      log.i("Surface already released")
    }
    // Returning true tells TextureView that it may release the SurfaceTexture itself.
    return true
  }

  override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
    log.v("Surface texture updated")
  }

  fun start() {
    // An unattached pane attaches, and attach starts the renderer itself if the surface is ready.
    if (!isAttached) attach()
    else startRenderer()
  }

  fun stop() {
    // The renderer is stopped before detaching, so the display is destroyed before its stream
    // controller.
    stopRenderer()
    detach()
  }

  private fun attach() {
    // The handle is 0 if the controller already holds this pane, which leaves the pane unattached.
    streamControllerHandle = videoController.attach(this)
    log.d("Attach stream controller " + streamControllerHandle)
    if (surfaceReady) startRenderer()
  }

  private fun detach() {
    log.d("Detach stream controller " + streamControllerHandle)
    videoController.detach(this)
    streamControllerHandle = 0
  }

  private external fun createVideoDisplay(
      streamControllerHandle: Int,
      surface: Surface?,
      cameraId: String,
      hasAudio: Boolean): Int

  private external fun destroyVideoDisplay(rendererHandle: Int)

  private external fun runRenderLoop(rendererHandle: Int)

  private external fun stopRenderLoop(rendererHandle: Int)

  private external fun destroyAudioRenderer(cameraId: String)

  private fun startRenderer() {
    if (surfaceReady && streamControllerHandle != 0) {
      log.d("Starting renderer for stream controller " + streamControllerHandle)
      if (videoDisplayHandle == 0) {
        videoDisplayHandle = createVideoDisplay(streamControllerHandle, surface, cameraInfo.id,
            cameraInfo.hasAudio)
        log.d("Created video display " + videoDisplayHandle)
      }

      // Every call starts a new thread that runs the native loop, so this method returns at once.
      renderThread = Thread(Runnable { runRenderLoop(videoDisplayHandle) })
      renderThread?.name = "Image Conversion"
      renderThread?.start()
    }
  }

  private fun stopRenderer() {
    log.d("Stopping renderer " + videoDisplayHandle)
    // The loop is stopped before its display and audio renderer are destroyed.
    stopRenderLoop(videoDisplayHandle)
    destroyVideoDisplay(videoDisplayHandle)
    destroyAudioRenderer(cameraInfo.id)
    videoDisplayHandle = 0
    try {
      // Waits at most 250 ms. The thread reference is dropped even if the thread is still running,
      // and it is kept only if the wait is interrupted.
      renderThread?.join(250)
      renderThread = null
    } catch (e: InterruptedException) {
      e.printStackTrace()
    }
  }

  fun attemptReconnect() {
    if (reconnectFuture != null && !reconnectFuture!!.isDone) return
    // After ten attempts the wait grows to 60 s, and it stays there until resetReconnectAttempts
    // is called.
    if (reconnectAttempts >= QuickReconnectAttempts) currentRetryTimeout = LongReconnectTimeoutMillis
    val timeSinceLastReconnect = System.currentTimeMillis() - lastReconnectAttempt
    // For example, with a 10000 ms timeout and a last attempt 4000 ms ago, the reconnect is
    // scheduled in 6000 ms. At 12000 ms ago it runs at once on the caller's thread.
    if (timeSinceLastReconnect > currentRetryTimeout) {
      log.d("Reconnect immediate")
      ReconnectTimer().run()
    } else {
      log.d("Scheduling reconnect: " + (currentRetryTimeout - timeSinceLastReconnect) + "ms")
      reconnectFuture = executorService.schedule(ReconnectTimer(), currentRetryTimeout - timeSinceLastReconnect, TimeUnit.MILLISECONDS)
    }
  }

  fun resetReconnectAttempts() {
    reconnectAttempts = 0
    currentRetryTimeout = QuickReconnectTimeoutMillis
  }

  fun onVideoStatusChanged(videoStatus: Int) {
    // The native status code is used directly as an index into MediaStatus.values().
    videoStreamStatusListener?.onVideoStatusChanged(MediaStatus.values()[videoStatus])
  }

  fun onVideoResolutionChanged(width: Int, height: Int) {
    log.d("Video Resolution Changed: " + width + "x" + height)
    videoStreamStatusListener?.onVideoResolutionChanged(width, height)
  }

  interface VideoStreamStatusListener {
    fun onVideoStatusChanged(status: MediaStatus)
    fun onVideoResolutionChanged(width: Int, height: Int)
  }

  /**
   * Although declared as a TimerTask, this is run directly or passed to the executor as a
   * Runnable, never to a Timer.
   */
  private inner class ReconnectTimer : TimerTask() {
    override fun run() {
      log.d("Reconnecting " + cameraInfo.name)
      this@VideoPane.stop()
      this@VideoPane.start()
      // The attempt is counted and timestamped only after the restart, so throttling measures from
      // the end of a reconnect.
      reconnectAttempts += 1
      lastReconnectAttempt = System.currentTimeMillis()
    }
  }

  companion object {
    private val log = Logger(VideoPane::class.java.simpleName)

    private val QuickReconnectAttempts = 10
    private val QuickReconnectTimeoutMillis = 10000L
    private val LongReconnectTimeoutMillis = 60000L
  }

}
