/*
 * Writes a message to Android's log and leaves a matching Bugsnag breadcrumb, but only for calls
 * whose priority is at least the level given at construction.
 */
package net.rendadex.mobile.util

import android.util.Log

import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag

class Logger @JvmOverloads constructor(private val tag: String, private val level: Int = Log.INFO) {

    companion object {
        /**
         * Mirror Log's priorities so callers can pass a level without importing android.util.Log.
         */
        const val VERBOSE     = Log.VERBOSE
        const val DEBUG       = Log.DEBUG
        const val INFO        = Log.INFO
        const val WARN        = Log.WARN
        const val ERROR       = Log.ERROR
    }

    fun v(msg: String) {
        // Example: with the default INFO level, v and d do nothing, while i, w and e both log and
        // leave a breadcrumb.
        if (level <= Log.VERBOSE) {
            Bugsnag.leaveBreadcrumb(tag, BreadcrumbType.LOG, hashMapOf("message" to msg, "level" to "Verbose"))
            Log.v(tag, msg)
        }
    }

    fun d(msg: String) {
        if (level <= Log.DEBUG) {
            Bugsnag.leaveBreadcrumb(tag, BreadcrumbType.LOG, hashMapOf("message" to msg, "level" to "Debug"))
            Log.d(tag, msg)
        }
    }

    fun i(msg: String) {
        if (level <= Log.INFO) {
            Bugsnag.leaveBreadcrumb(tag, BreadcrumbType.LOG, hashMapOf("message" to msg, "level" to "Info"))
            Log.i(tag, msg)
        }
    }

    fun w(msg: String) {
        if (level <= Log.WARN) {
            Bugsnag.leaveBreadcrumb(tag, BreadcrumbType.LOG, hashMapOf("message" to msg, "level" to "Warn"))
            Log.w(tag, msg)
        }
    }

    fun e(msg: String) {
        if (level <= Log.ERROR) {
            Bugsnag.leaveBreadcrumb(tag, BreadcrumbType.LOG, hashMapOf("message" to msg, "level" to "Error"))
            Log.e(tag, msg)
        }
    }
}
