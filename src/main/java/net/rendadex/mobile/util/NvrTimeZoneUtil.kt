package net.rendadex.mobile.util

import android.os.Parcel
import android.os.Parcelable
import android.text.format.DateFormat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeSet
import java.util.concurrent.TimeUnit

import net.rendadex.mobile.APXApplication
import net.rendadex.mobile.model.TimeZoneTransition
import net.rendadex.mobile.util.extensions.iterator

import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Class that will map a given time to a formatted date string with the correct time zone offset.
 */
data class NvrTimeZoneUtil(val tzName: String, val defaultOffsetMillis: Int, val transitions: TreeSet<TimeZoneTransition>) : KoinComponent, Parcelable {

    /**
     * Used only to read the device's 24-hour setting when the formatter is first built.
     */
    private val context: APXApplication by inject()

    /**
     * Creates a date formatter whose time zone starts out with the default offset.
     * The offset is replaced with the one in effect whenever a date is formatted.
     */
    private val formatter: java.text.DateFormat by lazy {
        val tf = when (DateFormat.is24HourFormat(context)) {
            true -> "HH"
            false -> "hh"
        }

        // getBestDateTimePattern reorders the skeleton to suit the locale.
        val format = SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMddyyy $tf:mm:ss a"), Locale.getDefault())

        // Starting from GMT gives a zone with no daylight rules, so the offset comes only from
        // rawOffset.
        val timeZone = TimeZone.getTimeZone("GMT")
        timeZone.id = tzName
        timeZone.rawOffset = defaultOffsetMillis
        format.timeZone = timeZone

        format
    }

    /**
     * Builds a new fixed-offset zone on each call, using the default offset and ignoring
     * transitions.
     */
    fun getDefaultTimeZone(): TimeZone {
        val timeZone = TimeZone.getTimeZone("GMT")
        timeZone.id = tzName
        timeZone.rawOffset = defaultOffsetMillis
        return timeZone
    }

    /**
     * Builds a formatted time string with the correct time zone offset.
     */
    fun getFormattedDateString(timestamp: Long): String {

        var transition: TimeZoneTransition? = null

        // Keeps the last transition, in set order, whose timeMillis is at or before the timestamp.
        // If none matches, the default offset is used. Example: transitions at 1000 (3600000) and
        // 5000 (7200000) with timestamp 4000 give 3600000.
        for (potentialTransition in transitions) {
            if (potentialTransition.timeMillis <= timestamp) {
                transition = potentialTransition
            }
        }

        log.d("Using transition: $transition")
        val tzOffset: Int = if (transition != null) transition.offsetMillis.toInt() else defaultOffsetMillis

        // Apply the offset of the latest transition at or before the timestamp
        formatter.timeZone.rawOffset = tzOffset

        // Get the date string for the current position
        var dateString = formatter.format(Date(timestamp))

        // Check if we need to display the metadata time zone as a comparison
        if (!TimeZone.getTimeZone(tzName).id.equals(TimeZone.getDefault().id, ignoreCase = true)) dateString += " " + tzName

        return dateString
    }

    override fun toString(): String = "Name: $tzName\nOffset: $defaultOffsetMillis\nTransitions: $transitions"

    /**
     * 0 because no file descriptors are written.
     */
    override fun describeContents(): Int = 0

    /**
     * Compares only the constructor values. The injected context and the lazy formatter are not
     * part of equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NvrTimeZoneUtil) return false
        return tzName == other.tzName && defaultOffsetMillis == other.defaultOffsetMillis && transitions == other.transitions
    }

    /**
     * Uses the same fields as equals, so equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = tzName.hashCode()
        result = 31 * result + defaultOffsetMillis.hashCode()
        result = 31 * result + transitions.hashCode()
        return result
    }

    /**
     * Field order must match createFromParcel: name, offset, count, then each transition.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {

        dest.writeString(tzName)
        dest.writeInt(defaultOffsetMillis)

        dest.writeInt(transitions.size)
        for (transition: TimeZoneTransition in transitions) {
            transition.writeToParcel(dest, 0)
        }
    }

    companion object {

        private val log = Logger(NvrTimeZoneUtil::class.java.simpleName)

        /**
         * A missing tzname falls back to the device zone id. A missing tzoffset falls back to the
         * device raw offset, converted to minutes because tzoffset is read in minutes. Example:
         * tzoffset -300 gives -18000000 ms.
         */
        fun makeTimeZoneUtil(transitionData: JSONObject): NvrTimeZoneUtil {

            // Fill defaults with device data in the event that the data does not exist server-side
            val tzName: String = transitionData.optString("tzname", TimeZone.getDefault().id)
            // "tzoffset" is in minutes, so the device default is converted to minutes as well
            val tzOffset: Int = TimeUnit.MINUTES.toMillis(transitionData.optLong("tzoffset", TimeUnit.MILLISECONDS.toMinutes(TimeZone.getDefault().rawOffset.toLong()))).toInt()

            val transitions = TreeSet<TimeZoneTransition>()
            val transitionsArray = transitionData.optJSONArray("transitions")
            if (transitionsArray != null) {
                for (transitionJson in transitionsArray) {
                    val transition = TimeZoneTransition.makeTransition(transitionJson)
                    // Entries that makeTransition rejects are skipped. Entries the TreeSet treats
                    // as equal are kept only once.
                    if (transition != null) transitions.add(transition)
                }
            }

            return NvrTimeZoneUtil(tzName, tzOffset, transitions)
        }

        @JvmField val CREATOR: Parcelable.Creator<NvrTimeZoneUtil> = object : Parcelable.Creator<NvrTimeZoneUtil> {
            override fun createFromParcel(inParcel: Parcel): NvrTimeZoneUtil {

                val tzName = inParcel.readString()
                val tzOffset = inParcel.readInt()

                val transitions = TreeSet<TimeZoneTransition>()
                // Reads exactly as many transitions as writeToParcel counted.
                var transitionSize = inParcel.readInt()
                while (transitionSize != 0) {
                    val transition = TimeZoneTransition.CREATOR.createFromParcel(inParcel)
                    transitions.add(transition)
                    transitionSize--
                }

                return NvrTimeZoneUtil(tzName, tzOffset, transitions)
            }

            override fun newArray(size: Int): Array<NvrTimeZoneUtil?> = arrayOfNulls(size)
        }
    }
}
