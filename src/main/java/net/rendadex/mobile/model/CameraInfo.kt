/*
 * Models one camera reported by an NVR. cameraFromJson builds it from the server's camera JSON,
 * the Parcelable pair carries it between Android components, and fetchRecordingDays later fills
 * recordingDays asynchronously. Stream choice walks fixed lists of logical names against the
 * parsed streams and picks the first defined match, with separate lists for live and recorded
 * playback. Cameras order by sortOrder, then name and id, while equality looks at identity, state,
 * PTZ flags and the set of streams. writeToParcel and createFromParcel must write and read fields
 * in the same order, using int flags to mark nullable values.
 */
package net.rendadex.mobile.model

import android.os.Parcel
import android.os.Parcelable

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import java.util.TimeZone
import java.util.TreeSet

import net.rendadex.mobile.ui.player.StreamMode
import net.rendadex.mobile.ui.player.StreamQuality
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.extensions.iterator

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class CameraInfo(
    override val name: String,
    override val id: String,
    var streams: List<StreamInfo>,
    val sortOrder: Int?,
    val cameraState: String,
    val hiddenInLive: Boolean,
    val hiddenInSearch: Boolean,
    val ptzEnabled: Boolean,
    val ptzAllowed: Boolean,
    val ptzSetPresetsAllowed: Boolean,
    val hasAudio: Boolean,
    val audioAllowed: Boolean,
    val hasBackchannel: Boolean,
    val backchannelAllowed: Boolean,
    var activeStream: StreamInfo? = null,
    internal val recordingDays: TreeSet<Long> = TreeSet()
) : Parcelable, Comparable<CameraInfo>, NvrSearchSource {

    companion object {
        private val log = Logger(CameraInfo::class.java.simpleName)
        private const val CAMERA_STATE_IN_SERVICE = "InService"
        private const val CAMERA_STATE_UNDEFINED = "Undefined"

        /**
         * Each array lists logical stream names in the order they are tried, and the first defined
         * stream whose name matches wins, so Med quality falls back to low before high.
         */
        private val liveStreamPriorityLow = arrayOf("low", "med", "high")
        private val liveStreamPriorityMed = arrayOf("med", "low", "high")
        private val liveStreamPriorityHigh = arrayOf("high", "med", "low")
        /**
         * These are the recorded-playback priorities: the High list prefers the event stream, and
         * the other list prefers default.
         */
        private val searchStreamPriorityHigh = arrayOf("event", "default")
        private val searchStreamPriorityLow = arrayOf("default", "event")

        @Throws(JSONException::class)
        fun cameraFromJson(cameraJson: JSONObject): CameraInfo {
            val name = cameraJson.getString("name")
            val id = cameraJson.getString("id")
            // A missing or non-numeric sortOrder becomes null, which makes compareTo place this
            // camera after every camera that has one.
            val sortOrder = cameraJson.optString("sortOrder", null)?.toIntOrNull()
            val cameraState = cameraJson.getString("state")
            val hasAudio = cameraJson.optBoolean("audio", false)
            // Permission flags default to true when absent, while capability flags such as audio
            // and backchannel default to false.
            val audioAllowed = cameraJson.optBoolean("audioAllowed", true)
            val hasBackchannel = cameraJson.optBoolean("backchannelEnabled", false)
            val backchannelAllowed = cameraJson.optBoolean("backchannelAllowed", true)
            val hiddenLive = cameraJson.optBoolean("hiddenInLive")
            val hiddenSearch = cameraJson.optBoolean("hiddenInSearch")
            val ptzEnabled = cameraJson.optBoolean("ptzEnabled")
            val ptzAllowed = cameraJson.optBoolean("ptzControlAllowed", true)
            val ptzSetPresetsAllowed = cameraJson.optBoolean("setPtzPresetsAllowed", true)

            // getJSONArray throws if the key is missing, so a camera with no stream array fails as
            // a whole, unlike a single bad stream entry below.
            val streamsJson = cameraJson.getJSONArray("namedCameraStreams")
            val streams = parseStreams(streamsJson)

            return CameraInfo(
                name,
                id,
                streams,
                sortOrder,
                cameraState,
                hiddenLive,
                hiddenSearch,
                ptzEnabled,
                ptzAllowed,
                ptzSetPresetsAllowed,
                hasAudio,
                audioAllowed,
                hasBackchannel,
                backchannelAllowed
            )
        }

        private fun parseStreams(streamsJson: JSONArray): ArrayList<StreamInfo> {
            val resultStreams = ArrayList<StreamInfo>()
            // An entry lacking logicalName or streamUrl is logged and skipped, so the result may
            // hold fewer streams than the array.
            for (stream in streamsJson) {
                try {
                    val streamLogicalName = stream.getString("logicalName")
                    val streamUrl = stream.getString("streamUrl")
                    resultStreams.add(StreamInfo(streamLogicalName, streamUrl))
                } catch (e: JSONException) {
                    log.e("Error parsing Camera Stream JSON: " + e.message)
                }
            }
            return resultStreams
        }

        @Suppress("unused")
        @JvmField
        val CREATOR = object : Parcelable.Creator<CameraInfo> {
            override fun createFromParcel(source: Parcel): CameraInfo {
                val name = source.readString()!!
                val id = source.readString()!!
                // Counts down the stream count that writeToParcel wrote, and each StreamInfo reads
                // its own fields from the parcel.
                var numStreams = source.readInt()
                val streams = ArrayList<StreamInfo>(numStreams)
                while (numStreams != 0) {
                    streams.add(StreamInfo.CREATOR.createFromParcel(source))
                    numStreams--
                }
                // A 0 flag means sortOrder was null and no value follows; any other flag means the
                // next int is the value.
                val sortOrder = when (source.readInt()) {
                    0 -> null
                    else -> source.readInt()
                }
                val cameraState = source.readString()!!
                val hiddenInLive = source.readInt() != 0
                val hiddenInSearch = source.readInt() != 0
                val ptzEnabled = source.readInt() != 0
                val ptzAllowed = source.readInt() != 0
                val ptzSetPresetsAllowed = source.readInt() != 0
                val hasAudio = source.readInt() != 0
                val audioAllowed = source.readInt() != 0
                val hasBackchannel = source.readInt() != 0
                val backchannelAllowed = source.readInt() != 0
                // Uses the same presence-flag scheme as sortOrder, so a StreamInfo is read only
                // when one was written.
                val activeStream = when (source.readInt()) {
                    0 -> null
                    else -> StreamInfo.CREATOR.createFromParcel(source)
                }

                // The days were written in ascending order from the TreeSet, and adding them again
                // rebuilds the same set.
                var numDays = source.readInt()
                val days = TreeSet<Long>()
                while (numDays != 0) {
                    days.add(source.readLong())
                    numDays--
                }

                return CameraInfo(
                    name,
                    id,
                    streams,
                    sortOrder,
                    cameraState,
                    hiddenInLive,
                    hiddenInSearch,
                    ptzEnabled,
                    ptzAllowed,
                    ptzSetPresetsAllowed,
                    hasAudio,
                    audioAllowed,
                    hasBackchannel,
                    backchannelAllowed,
                    activeStream,
                    days
                )
            }

            override fun newArray(size: Int): Array<CameraInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun hasLive(): Boolean {
        // The low list serves here only as the set of live logical names, so any defined low, med
        // or high stream counts.
        val liveStream = streams.firstOrNull() {
            it.isStreamDefined() && liveStreamPriorityLow.contains(it.logicalName)
        }
        // Live is offered only in the InService or Undefined state, even when a live stream
        // exists.
        val hasLive = (cameraState == CAMERA_STATE_IN_SERVICE || cameraState == CAMERA_STATE_UNDEFINED)
                && liveStream != null
        log.v("$name has live: $hasLive")
        return hasLive
    }

    /**
     * Any mode other than StreamModeLive is treated as recorded playback.
     */
    fun getStream(streamMode: StreamMode, streamQuality: StreamQuality): StreamInfo? {
        return if (streamMode === StreamMode.StreamModeLive) {
            getLiveStream(streamQuality)
        } else {
            getRecordingStream(streamQuality)
        }
    }

    fun getRecordingStream(streamQuality: StreamQuality): StreamInfo? {
        val priority = when (streamQuality) {
            StreamQuality.High -> searchStreamPriorityHigh
            else -> searchStreamPriorityLow
        }

        // The returned StreamInfo carries the combined name rather than the matched stream's name.
        // For example, High quality with only a defined default stream skips event, matches
        // default, and returns StreamInfo("event,default", the default stream's URL).
        for (i in priority) {
            streams.firstOrNull {
                it.isStreamDefined() && it.logicalName == i
            }?.also {
                val inStreamLogicalName = when (streamQuality) {
                    StreamQuality.High -> "event,default"
                    else -> "default,event"
                }
                return StreamInfo(inStreamLogicalName, it.streamURL)
            }
        }
        return null
    }

    private fun getLiveStream(streamQuality: StreamQuality): StreamInfo? {
        // The when covers all three qualities, so every quality has a list, and the matched stream
        // object itself is returned.
        val priority = when (streamQuality) {
            StreamQuality.Low -> liveStreamPriorityLow
            StreamQuality.Med -> liveStreamPriorityMed
            StreamQuality.High -> liveStreamPriorityHigh
        }

        for (i in priority) {
            streams.firstOrNull {
                it.isStreamDefined() && it.logicalName == i
            }?.also { return it }
        }
        return null
    }

    fun getEarliestRecordingDay(): Long {
        // The TreeSet keeps days in ascending order, so first() is the earliest day. An empty set
        // returns Long.MAX_VALUE, which loses any minimum comparison against a camera that has
        // days.
        if (recordingDays.isEmpty()) {
            return Long.MAX_VALUE
        }

        log.d("$id - Earliest day: ${recordingDays.first()}")
        return recordingDays.first()
    }

    /**
     * The getter builds a new listener on each access, and every listener writes into this
     * camera's recordingDays.
     */
    private val recordingDaysRequestListener: JSONObjectRequestListener
        get() = object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                log.d("($name) Got recording days: $response")

                try {
                    val daysArray = response.getJSONArray("content")
                    // Entries without a day key are skipped. A JSONException stops the loop, but
                    // days already added stay. Days are only ever added here, never cleared, and
                    // repeated days collapse in the set.
                    for (jsonObject in (0 until daysArray.length())
                        .map { daysArray.getJSONObject(it) }
                        .filter { it.has("day") }
                    ) {
                        recordingDays.add(jsonObject.getLong("day"))
                    }
                } catch (e: JSONException) {
                    log.e("Error filtering recording days: " + e.message)
                }
            }

            override fun onError(error: ANError?) {
                // Failures are only logged, and recordingDays stays as it was.
                val errorMessage = error?.response?.toString() ?: "Unknown Error"
                log.i("Error fetching recording dates: $errorMessage")
            }
        }

    fun fetchRecordingDays(nvr: NvrInfo) {
        // The request runs asynchronously, so recordingDays fills only after the response arrives.
        // utcoffset is the default zone's raw offset in minutes, so 7200000 ms at UTC+2 gives 120;
        // rawOffset leaves out daylight saving.
        AndroidNetworking.get(nvr.recordingDatesUrl())
            .addHeaders(nvr.credentials)
            .setOkHttpClient(nvr.httpClient)
            .addQueryParameter(nvr.parameters)
            .addQueryParameter("camera", id)
            .addQueryParameter("stream", "event,default")
            .addQueryParameter(
                "utcoffset",
                "${TimeZone.getDefault().rawOffset / 60000L}"
            )
            .build()
            .getAsJSONObject(recordingDaysRequestListener)
    }

    /**
     * Cameras with a sortOrder sort before those without, and equal sortOrders fall back to id.
     * Two without fall back to a case-insensitive name and then to id, so distinct ids never
     * compare equal.
     */
    override fun compareTo(other: CameraInfo): Int {
        // For example, two cameras with sortOrder 2 fall back to id, so id "a" sorts before "b". A
        // camera with sortOrder 5 compared against one with null gives -1.
        val result: Int = if (sortOrder != null && other.sortOrder != null) {
            sortOrder.compareTo(other.sortOrder).let { if (it != 0) it else id.compareTo(other.id) }
        } else if (sortOrder != null) {
            -1
        } else if (other.sortOrder != null) {
            1
        } else {
            val nameResult = name.compareTo(other.name, true)
            if (nameResult != 0) {
                nameResult
            } else {
                id.compareTo(other.id)
            }
        }
        return result
    }

    override fun equals(other: Any?) = when (other) {
        is CameraInfo -> {
            // Audio, backchannel, activeStream and recordingDays take no part in equality.
            val equalValues = (name == other.name
                    && id == other.id
                    && sortOrder == other.sortOrder
                    && cameraState == other.cameraState
                    && hiddenInLive == other.hiddenInLive
                    && hiddenInSearch == other.hiddenInSearch
                    && ptzEnabled == other.ptzEnabled
                    && ptzAllowed == other.ptzAllowed
                    && ptzSetPresetsAllowed == other.ptzSetPresetsAllowed)

            // Streams compare as sets, so their order and any duplicate entries do not matter.
            var equalStreams = streams.isEmpty() && other.streams.isEmpty()
            if (!equalStreams) {
                equalStreams = streams.toSet() == other.streams.toSet()
            }

            equalValues && equalStreams
        }
        else -> false
    }

    /**
     * Hashing only id stays consistent with equals, since equal cameras always share an id.
     */
    override fun hashCode() = id.hashCode()

    override fun toString() = "$name\n$id\n${streams.toString()}"

    /**
     * Both stream values are null when activeStream has not been set.
     */
    fun mapForJni() = hashMapOf<String, Any?>(
        "cameraId" to id,
        "logicalName" to activeStream?.logicalName,
        "rtspUrl" to activeStream?.streamURL
    )

    override fun describeContents() = 0

    /**
     * The field order here must mirror createFromParcel exactly, so any change here needs the same
     * change there.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(id)
        dest.writeInt(streams.size)
        for (it in streams) {
            it.writeToParcel(dest, 0)
        }
        if (sortOrder != null) {
            dest.writeInt(1)
            dest.writeInt(sortOrder)
        } else {
            dest.writeInt(0)
        }
        dest.writeString(cameraState)
        dest.writeInt(if (hiddenInLive) 1 else 0)
        dest.writeInt(if (hiddenInSearch) 1 else 0)
        dest.writeInt(if (ptzEnabled) 1 else 0)
        dest.writeInt(if (ptzAllowed) 1 else 0)
        dest.writeInt(if (ptzSetPresetsAllowed) 1 else 0)
        dest.writeInt(if (hasAudio) 1 else 0)
        dest.writeInt(if (audioAllowed) 1 else 0)
        dest.writeInt(if (hasBackchannel) 1 else 0)
        dest.writeInt(if (backchannelAllowed) 1 else 0)
        if (activeStream != null) {
            dest.writeInt(1)
            activeStream!!.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        // The days are written in the set's ascending iteration order, after their count.
        dest.writeInt(recordingDays.size)
        for (it in recordingDays) {
            dest.writeLong(it)
        }
    }
}
