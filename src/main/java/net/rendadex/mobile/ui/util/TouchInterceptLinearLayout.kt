package net.rendadex.mobile.ui.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

/**
 * Watches touch events: a pointer-down starts a timer that runs [callback] after [delayTimeMs];
 * once it has run, touches are intercepted until the next down event.
 */

class TouchInterceptLinearLayout : LinearLayout {
  /**
   * The flag is set before the callback runs, so interception begins with the next event.
   */
  private val handle = Runnable {
    intercepting = true
    callback()
  }

  private var intercepting = false
  var delayTimeMs = 5000L
  var callback: () -> Unit = {}

  constructor(ctx: Context?) : super(ctx)
  constructor(ctx: Context?, attrs: AttributeSet?) : super(ctx, attrs)
  constructor(ctx: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr)

  override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
    val action = ev?.actionMasked

    when (action) {
      MotionEvent.ACTION_DOWN -> {
        // A new gesture ends interception; a pending timer is not cancelled here.
        intercepting = false
      }
      // The timer starts only when a second pointer goes down, so one-finger touches never trigger
      // the callback.
      MotionEvent.ACTION_POINTER_DOWN ->
        handler.postDelayed(handle, delayTimeMs)
      MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> handler.removeCallbacks(handle)
    }
    // True once the callback has run, taking the rest of the gesture from the children.
    return intercepting
  }
}
