/*
 * Runs a callback on the main looper after a fixed delay, and for recurring tasks repeats it at
 * that delay until stopped. startTask schedules only when not already started; stopTask removes
 * pending posts and clears started, which the runnable checks before re-posting.
 */
package net.rendadex.mobile.util

import android.os.Handler
import android.os.Looper

class ScheduledTask(
        private val interval: Long,
        private val recurring: Boolean = false,
        private val callback: () -> Unit
) {

    private val handler: Handler = Handler(Looper.getMainLooper())
    private var started: Boolean = false

    private val task: Runnable = object : Runnable {
        override fun run() {
            callback()
            // Re-posting after the callback times each interval from the end of the previous run.
            if (recurring && started) {
                handler.postDelayed(this, interval)
            }
        }
    }

    fun startTask() {
        if(!started) {
            log.d("Task Started")
            handler.postDelayed(task, interval)

            started = true
        }
    }

    fun stopTask() {
        log.d("Task Stopped")
        handler.removeCallbacks(task)

        started = false
    }

    fun restartTask() {
        log.d("Task Restarting")

        stopTask()
        startTask()
    }

    companion object {
        private val log = Logger(ScheduledTask::class.java.simpleName)
    }
}
