/*
 * Pairs a stream's logical name with its URL and carries the pair through a Parcel. The constants
 * name the logical streams, and two comma-joined lists give the default and event names in
 * opposite orders.
 */
package net.rendadex.mobile.model

import android.os.Parcel
import android.os.Parcelable

data class StreamInfo(val logicalName: String?, val streamURL: String?) : Parcelable {

    companion object {
        const val SEARCH_STREAM_LOGICAL_NAME_DEFAULT = "default"
        const val SEARCH_STREAM_LOGICAL_NAME_EVENT = "event"
        const val SEARCH_STREAM_DEFAULT_EVENT = "$SEARCH_STREAM_LOGICAL_NAME_DEFAULT,$SEARCH_STREAM_LOGICAL_NAME_EVENT"
        const val SEARCH_STREAM_EVENT_DEFAULT = "$SEARCH_STREAM_LOGICAL_NAME_EVENT,$SEARCH_STREAM_LOGICAL_NAME_DEFAULT"
        const val LIVE_STREAM_LOGICAL_NAME_HIGH = "high"
        const val LIVE_STREAM_LOGICAL_NAME_MED = "med"
        const val LIVE_STREAM_LOGICAL_NAME_LOW = "low"

        @JvmField
        val CREATOR = object : Parcelable.Creator<StreamInfo> {
            override fun createFromParcel(parcel: Parcel): StreamInfo {
                return StreamInfo(
                    logicalName = parcel.readString(),
                    streamURL = parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<StreamInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * True only when both the name and the URL are non-null and non-empty.
     */
    fun isStreamDefined(): Boolean {
        return !logicalName.isNullOrEmpty() && !streamURL.isNullOrEmpty()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the name and then the URL, the order in which CREATOR reads them.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(logicalName)
        dest.writeString(streamURL)
    }

    override fun equals(other: Any?): Boolean {
        return other is StreamInfo && streamURL == other.streamURL && logicalName == other.logicalName
    }

    override fun hashCode(): Int {
        // Combines the two hashes with a bitwise AND and treats a null field as 0, so equal
        // objects get equal hashes and any null field makes the hash 0.
        return (streamURL?.hashCode() ?: 0) and (logicalName?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "($logicalName : $streamURL)"
    }
}
