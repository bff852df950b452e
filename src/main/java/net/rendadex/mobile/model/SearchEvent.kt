/*
 * Models one recorded event from a search source, built from a JSON object by
 * searchEventFromJsonObject, which derives duration from the end and start times. Events are sent
 * between Android components as a Parcel, so writeToParcel and CREATOR must keep the same field
 * order. compareTo sorts by start time, then duration, then source id, while equals and hashCode
 * decide identity from a different subset of fields.
 */
package net.rendadex.mobile.model

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

data class SearchEvent(val sourceId: String,
                       val sourceName: String,
                       val cameraId: String,
                       val startTime: Long,
                       val endTime: Long,
                       val imageOffset: Long,
                       val duration: Long,
                       val eventType: String,
                       val eventInfo: String) :
        Parcelable,
        Comparable<SearchEvent> {

    /**
     * The earlier start time comes first. On equal starts, equal durations fall back to a
     * case-insensitive sourceId comparison; otherwise the shorter event comes first. For example,
     * two events starting at 1000 with durations 5 and 8 give -1 for the 5-long one. Events with
     * the same start, duration and sourceId compare as 0 even if cameraId or eventType differ.
     */
    override fun compareTo(other: SearchEvent): Int {

        if (this.startTime != other.startTime) {
            return if (this.startTime - other.startTime < 0) -1 else 1
        }

        if (this.duration == other.duration) {
            return this.sourceId.compareTo(other.sourceId, true)
        }

        return if (this.duration - other.duration < 0) -1 else 1
    }

    /**
     * Writes nine values in declaration order, and CREATOR.createFromParcel reads them back in
     * exactly this order, so any reordering or added field must change both.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.sourceId)
        dest.writeString(this.sourceName)
        dest.writeString(this.cameraId)
        dest.writeLong(this.startTime)
        dest.writeLong(this.endTime)
        dest.writeLong(this.imageOffset)
        dest.writeLong(this.duration)
        dest.writeString(this.eventType)
        dest.writeString(this.eventInfo)
    }

    override fun describeContents(): Int {
        return 0
    }

    // sourceName and eventInfo are not part of the identity
    override fun equals(that: Any?): Boolean {
        return when (that) {
            is SearchEvent -> this.sourceId == that.sourceId &&
                              this.cameraId == that.cameraId &&
                              this.startTime == that.startTime &&
                              this.endTime == that.endTime &&
                              this.imageOffset == that.imageOffset &&
                              this.duration == that.duration &&
                              this.eventType == that.eventType
            else -> false
        }
    }

    /**
     * Sums the hashes of four fields that equals also compares, so events that are equal under
     * equals always share a hash.
     */
    override fun hashCode(): Int {
        return this.sourceId.hashCode() +
                this.startTime.hashCode() +
                this.duration.hashCode() +
                this.eventType.hashCode()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SearchEvent> = object : Parcelable.Creator<SearchEvent> {
            override fun createFromParcel(source: Parcel): SearchEvent {
                return SearchEvent(
                        sourceId = source.readString(),
                        sourceName = source.readString(),
                        cameraId = source.readString(),
                        startTime = source.readLong(),
                        endTime = source.readLong(),
                        imageOffset = source.readLong(),
                        duration = source.readLong(),
                        eventType = source.readString(),
                        eventInfo = source.readString())
            }

            override fun newArray(size: Int): Array<SearchEvent?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns null unless sourceId, startTime and endTime are present, and a stored time of -1
         * is treated as missing too. A missing name, camera id, type or info becomes an empty
         * string, and a missing imageOffset becomes 0. With startTime 1000 and endTime 4000 the
         * event gets duration 3000.
         */
        fun searchEventFromJsonObject(event: JSONObject): SearchEvent? {
            val sourceId: String? = event.optString("sourceId", null)
            val sourceName: String = event.optString("sourceName", "")
            val cameraId: String = event.optString("cameraId", "")
            val startTime: Long = event.optLong("startTime", -1)
            val endTime: Long = event.optLong("endTime", -1)
            val imageOffset: Long = event.optLong("imageOffset", 0)
            val eventType: String = event.optString("eventType")
            val eventInfo: String = event.optString("eventInfo")

            // Sanity check data points...
            if (sourceId != null &&
                startTime != -1L &&
                endTime != -1L) {
                return SearchEvent(
                        sourceId = sourceId,
                        sourceName = sourceName,
                        cameraId = cameraId,
                        startTime = startTime,
                        endTime = endTime,
                        imageOffset = imageOffset,
                        duration = endTime - startTime,
                        eventType = eventType,
                        eventInfo = eventInfo
                )
            }

            return null
        }
    }
}
