/*
 * Records a time zone offset change: the offset in force and the moment it starts, both in
 * milliseconds. makeTransition parses one from JSON, converting minutes and seconds. The
 * Parcelable members move it between components in the order offset, then time. Transitions sort
 * by time alone.
 */
package net.rendadex.mobile.model

import android.os.Parcel
import android.os.Parcelable

import java.util.concurrent.TimeUnit

import net.rendadex.mobile.util.Logger

import org.json.JSONException
import org.json.JSONObject

data class TimeZoneTransition(val offsetMillis: Long,
                              val timeMillis: Long) :
        Comparable<TimeZoneTransition>, Parcelable {
    companion object {
        private val log = Logger(TimeZoneTransition::class.java.simpleName)

        @JvmField
        val CREATOR: Parcelable.Creator<TimeZoneTransition> = object : Parcelable.Creator<TimeZoneTransition> {

            override fun createFromParcel(source: Parcel): TimeZoneTransition {
                return TimeZoneTransition(
                        offsetMillis = source.readLong(),
                        timeMillis = source.readLong()
                )
            }

            override fun newArray(size: Int): Array<TimeZoneTransition?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * A null object leaves both values null and yields null. A missing or non-numeric key
         * throws JSONException, which is logged and also yields null. For example, offset -300 and
         * time 1000 give offsetMillis -18000000 and timeMillis 1000000.
         */
        fun makeTransition(jsonObject: JSONObject?): TimeZoneTransition? {
            try {
                val offsetMinutes: Long? = jsonObject?.getLong("offset")
                val transitionSeconds: Long? = jsonObject?.getLong("time")

                // Offset is given in minutes.
                // Transition time is given in seconds.
                if (offsetMinutes != null &&
                    transitionSeconds != null) {
                    return TimeZoneTransition(
                        offsetMillis = TimeUnit.MINUTES.toMillis(offsetMinutes),
                        timeMillis = TimeUnit.SECONDS.toMillis(transitionSeconds)
                    )
                }
            } catch (e: JSONException) {
                log.i("Failed to parse timezone transition: ${e.message}")
            }

            return null
        }
    }

    /**
     * Compares only timeMillis, so two transitions at the same moment with different offsets
     * compare as 0 even though equals returns false.
     */
    override fun compareTo(other: TimeZoneTransition): Int {
        return when {
            this.timeMillis < other.timeMillis -> -1
            this.timeMillis == other.timeMillis -> 0
            else -> 1
        }
    }

    override fun toString(): String {
        return "Time: $timeMillis : Offset: $offsetMillis"
    }

    override fun describeContents(): Int = 0

    override fun equals(that: Any?): Boolean {
        return when (that) {
            is TimeZoneTransition -> this.offsetMillis == that.offsetMillis &&
                                     this.timeMillis == that.timeMillis
            else -> false
        }
    }

    /**
     * Uses both fields that equals compares, with a multiply-by-31 step between them.
     */
    override fun hashCode(): Int {
        return this.offsetMillis.hashCode() * 31 +
               this.timeMillis.hashCode()
    }

    /**
     * The offset goes first and the time second, matching the reads in CREATOR.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(this.offsetMillis)
        dest.writeLong(this.timeMillis)
    }
}
