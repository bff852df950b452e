/*
 * Wraps a native playback engine that is reached through the external functions declared below,
 * for one NVR. Each attached VideoPane gets its own native stream controller, built from JSON of
 * the NVR and camera info. start() sets up a one-second timer that polls the playback time and
 * passes changes to the listener. For cloud NVRs it also sets up a ten-second timer that polls the
 * connection type. Playback state changes arrive in onPlaybackStateChanged and are posted as
 * notifications on this controller's own EventBus. stop() cancels both timers before resetting the
 * engine.
 */
package net.rendadex.mobile.ui.player

import com.google.gson.Gson
import net.rendadex.mobile.model.CloudNvrInfo
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.Notification
import net.rendadex.mobile.util.NotificationType
import org.greenrobot.eventbus.EventBus
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class VideoController constructor(private val nvrInfo: NvrInfo) {
  private var listener: VideoControllerListener? = null
  private var updateTimestampTimer: Timer? = null
  /**
   * This is a separate EventBus instance rather than the default one, so subscribers must register
   * on this exact object.
   */
  internal var eventBus: EventBus = EventBus()
  private val panes: MutableList<VideoPane> = mutableListOf()
  /**
   * Only ever compared with the native connection type by ordinal, so the enum order must match
   * the native integer codes.
   */
  private var currentConnectionType: CloudConnectionType = CloudConnectionType.None
  /**
   * Seeded with the wall clock, so the first polled playback time is reported unless it equals
   * this value exactly.
   */
  private var lastTimestamp: Long = System.currentTimeMillis()
  private var checkRelayStatusTimer: Timer? = null

  init {
    log.d("Initializing video controller")
    // The native engine is initialised during construction, before any pane can attach.
    init()
  }

  internal fun setVideoControllerListener(listener: VideoControllerListener?) {
    this.listener = listener
  }

  internal fun attach(pane: VideoPane): Int {
    // A pane that is already attached gets 0 back and no new native controller; VideoPane reads a
    // handle of 0 as not attached.
    if (panes.contains(pane)) return 0
    panes.add(pane)
    log.d("Attaching pane  " + pane.cameraInfo.name)
    return createStreamController(Gson().toJson(nvrInfo.mapForJni()),
        Gson().toJson(pane.cameraInfo.mapForJni()))
  }

  internal fun detach(pane: VideoPane) {
    log.d("Detaching pane " + pane.cameraInfo.name)
    destroyStreamController(pane.streamControllerHandle)
    // Detaching any pane also tears down the backchannel, whatever pane it was opened for.
    destroyBackchannel()
    panes.remove(pane)
  }

  internal fun start() {
    // Cancelling an earlier timer first means calling start twice does not leave two polling
    // timers running.
    updateTimestampTimer?.cancel()
    val t = Timer()
    t.scheduleAtFixedRate(updateTimestampTask(), 0, 1000)
    updateTimestampTimer = t
    // The relay timer is always cancelled, but it is only recreated when the NVR is a
    // CloudNvrInfo.
    checkRelayStatusTimer?.cancel()
    if (nvrInfo is CloudNvrInfo) {
      val checkStatusTimer = Timer()
      checkStatusTimer.scheduleAtFixedRate(checkRelayStatus(), 0, 1000 * 10)
      checkRelayStatusTimer = checkStatusTimer
    }
    startLive()
  }

  /**
   * This overload starts no timers; the timestamp timer is created when the engine reports the
   * Started state.
   */
  internal fun start(startTime: Long) {
    log.d("Starting at: " + Date(startTime))
    startAt(startTime)
  }

  internal fun stop() {
    updateTimestampTimer?.cancel()
    // The timer is nulled, not just cancelled, so onPlaybackStateChanged can tell that it must
    // create a new one.
    updateTimestampTimer = null
    checkRelayStatusTimer?.cancel()
    checkRelayStatusTimer = null
    reset()
  }

  private fun updateTimestampTask(): TimerTask {
    return object : TimerTask() {
      override fun run() {
        // Runs on the Timer thread, so the listener is called off the main thread.
        val t = getPlaybackTime()
        // A value of -1 or lower means no time is available, and an unchanged time is not reported
        // again. For example, 5000 followed by 5000 reports only once.
        if (t > -1 && t != lastTimestamp) {
          lastTimestamp = t
          log.v("Updating timestamp: " + Date(lastTimestamp))
          listener?.updateTimestamp(lastTimestamp)
        }
      }
    }
  }

  private fun checkRelayStatus(): TimerTask {
    return object : TimerTask() {
      override fun run() {
        // When no listener is set, currentConnectionType is left unchanged, so the next poll after
        // a listener is set still reports the current state.
        if (listener == null) return
        if (nvrInfo is CloudNvrInfo && nvrInfo.connectionType == NvrInfo.ConnectionType.CloudConn) {
          val status = getConnectionType(nvrInfo.cloudId)
          if (status != currentConnectionType.ordinal) {
            // The native status is used as an index into the enum. Only a change to RelayHttp
            // reports true; any other type reports false.
            currentConnectionType = CloudConnectionType.values()[status]
            listener?.onRelayStatusChanged(currentConnectionType == CloudConnectionType.RelayHttp)
          }
        }
      }
    }
  }

  private external fun init()
  private external fun reset()
  external fun setAudioPlayback(playing: Boolean)
  external fun setSpeed(speed: Double)
  external fun setPaused(paused: Boolean)
  private external fun startAt(startTime: Long)
  private external fun startLive()
  external fun getPlaybackTime(): Long
  external fun stepForward()
  external fun stepBackward()
  private external fun createStreamController(nvrInfoJson: String, cameraInfoJson: String): Int
  private external fun destroyStreamController(streamControllerHandle: Int)
  external fun setIndexStreamController(streamControllerHandle: Int)
  external fun getConnectionType(deviceId: String): Int
  private external fun setBackchannelEnabled(
      enabled: Boolean,
      nvrJson: String,
      cameraIds: Array<String>)
  external fun destroyBackchannel()

  /**
   * These callbacks are kept until the native side reports the backchannel as ready or as failed.
   */
  private var backchannelReadyCallback: (() -> Unit)? = null
  private var backchannelErrorCallback: ((Int) -> Unit)? = null

  /**
   * Stores the callbacks before calling the private native overload of the same name, so they are
   * set before any report can arrive.
   */
  internal fun setBackchannelEnabled(
      enabled: Boolean,
      nvrJson: String,
      cameraIds: Array<String>,
      backchannelReadyCallback: (() -> Unit)?,
      errorCallback: ((Int) -> Unit)?) {
    this.backchannelReadyCallback = backchannelReadyCallback
    this.backchannelErrorCallback = errorCallback
    setBackchannelEnabled(enabled, nvrJson, cameraIds)
  }

  private fun onBackchannelError(errorCode: Int) {
    log.d("Backchannel error " + errorCode)
    backchannelErrorCallback?.invoke(errorCode)
    // The error callback fires once and is then cleared; the ready callback stays set and can fire
    // again.
    backchannelErrorCallback = null
  }

  private fun onBackchannelReady() {
    log.d("Backchannel ready")
    backchannelReadyCallback?.invoke()
  }

  internal interface VideoControllerListener {
    fun updateTimestamp(timestamp: Long)
    fun onRelayStatusChanged(isRelayConnection: Boolean)
  }

  fun onPlaybackStateChanged(playbackState: Int) {
    log.d("Playback state changed: " + playbackState)
    val currentState: PlaybackState =
        PlaybackState.values().getOrNull(playbackState) ?: PlaybackState.NotStarted

    if (currentState == PlaybackState.Seeking) {
      eventBus.post(Notification(NotificationType.VC_STATE_SEEKING))
    } else if (currentState == PlaybackState.Started) {
      eventBus.post(Notification(NotificationType.VC_STATE_STARTED))
      // Recreates the timestamp timer only when none exists. This covers playback begun with
      // start(startTime) or resumed after stop().
      if (updateTimestampTimer == null) {
        val t = Timer()
        t.scheduleAtFixedRate(updateTimestampTask(), 0, 1000)
        updateTimestampTimer = t
      }
    }
  }

  companion object {
    private val log = Logger(VideoController::class.java.simpleName)
  }
}
