/*
 * Holds one NVR's connection details and talks to its web API. Name, host, port and camera count
 * are read lazily from the "oe_site" database row and written back through their setters.
 * Subclasses supply the API base URL, protocol, credentials and query parameters, and each request
 * sends them through a per-host OkHttpClient. The blocking fetch methods parse the "content" field
 * of each JSON reply and report a ConnectionStatus through notifyStatusListener, which stops
 * reporting after the first non-Connected status. The event-type fetches choose their endpoint
 * from the stored softwareVersion, so fetchSoftwareVersion has to run before them for the newer
 * endpoints to be used.
 */
package net.rendadex.mobile.model

import android.os.Parcelable
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import net.rendadex.mobile.APXApplication
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.net.CloudHeaderInterceptor
import net.rendadex.mobile.net.ConnectionStatus
import net.rendadex.mobile.net.CookieStorage
import net.rendadex.mobile.net.RequestCancellation
import net.rendadex.mobile.ui.search.SearchEventType
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.NvrTimeZoneUtil
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Represents NVR connection details and contains
 * methods to obtain Camera API, Timezone Info,
 * Software Version, Sensors and Event Search Types
 *
 */
abstract class NvrInfo(id: Int) : Parcelable, RequestCancellation,
 MutableNamedItem, KoinComponent, CoroutineScope {

    companion object {
        const val DefaultProtocol = "https"
        private val log = Logger(NvrInfo::class.java.simpleName)
        /**
         * Lowest software version that gets the per-group eventsearch/types endpoint; older NVRs
         * are asked the events/exist question instead.
         */
        private val EventSearchTypesVersion = Version(2, 0, 0, 0)
    }

    enum class NvrType {
        CLOUD, LOCAL
    }

    /**
     * mapForJni passes the constant's name, for example "CloudConn", as the "connType" entry.
     */
    enum class ConnectionType {
        HttpConn, CloudConn
    }

    /**
     * Both are resolved lazily through Koin on first use, and their delegates are marked transient
     * so they stay out of the serialized state.
     */
    @delegate:Transient
    protected val app: APXApplication by inject()
    @delegate:Transient
    protected val dbHelper: DbHelper by inject()

    //region Variables
    var id: Int = id
    // name
    override var name: String? = null
        get() {
            // The database is queried only while the cached value is null; a null result leaves
            // the field null, so the next read queries again.
            if (field == null) {
                dbHelper.getStringValue("oe_site", id, DbHelper.ColumnName)?.also { field = it }
            }

            return field
        }
        set(value) {
            // Null is ignored, and the cached value changes only when the update touched exactly
            // one row, so a failed write leaves the old name readable.
            value?.also {
                val rowCount = dbHelper.setValue("oe_site", id, it, DbHelper.ColumnName)
                if (rowCount == 1) {
                    field = it
                }
            }
        }

    // cameras
    private val cameraApi: String
        get() = "$apiUrl/cameras"
    /**
     * fetchCameras and refreshCameras refill this same list instance, so code holding the
     * reference sees the new contents.
     */
    internal var cameraList: MutableList<CameraInfo> = arrayListOf()

    // sensors
    internal var sensorList: MutableList<Sensor> = arrayListOf()

    // timezone info
    var timeZoneUtil: NvrTimeZoneUtil? = null
        internal set

    // software version
    var softwareVersion: Version? = null
        internal set

    // events
    var intrusionEventTypes: List<EventType> = emptyList()
        internal set
    var accessEventTypes: List<EventType> = emptyList()
        internal set
    var analyticsEventTypes: List<EventType> = emptyList()
        internal set
    var queueEventTypes: List<EventType> = emptyList()
        internal set

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings, and
     * cancelRequest cancels only the children, so the scope stays usable for later launches.
     */
    @Transient
    override var coroutineContext: CoroutineContext = Dispatchers.Default + SupervisorJob()



    /**
     * fetchPermissions only adds tags to this set, so permissions from an earlier fetch stay until
     * the object is rebuilt.
     */
    internal var userPermissions = EnumSet.noneOf(UserPermissions::class.java)
    private fun permissionsApi(): String = "$apiUrl/perms/tags"

    /**
     * -1 means not yet loaded; if the database also yields -1 the value is read again on every
     * access. The setter writes through like name does.
     */
    internal var port: Int = -1
        get() {
            if (field == -1) {
                field = dbHelper.getIntValue("oe_site", id, DbHelper.NvrColumnPort)
            }

            return field
        }
        set(value) {
            val rowCount = dbHelper.setValue("oe_site", id, value, DbHelper.NvrColumnPort)
            if (rowCount == 1) {
                field = value
            }
        }
    private fun timezoneInfoApi(): String = "$apiUrl/system/tzinfo"
    private fun softwareVersionApi(): String = "$apiUrl/version"
    private fun sensorsApi(): String = "$apiUrl/sensors"

    /**
     * Once set by notifyStatusListener, every later status is dropped; no shown code sets it back
     * to false.
     */
    @Transient
    internal var connectionError: Boolean = false

    @Transient
    private val httpClients = ConcurrentHashMap<String, OkHttpClient>()

    // One client per host: which certificates it trusts depends on the host, which a cloud NVR
    // learns only at its device login, after its first request.
    val httpClient: OkHttpClient
        get() = httpClients.getOrPut(host ?: "") {
        // Clients are cached by host, so a host that changes at device login gets its own client
        // instead of reusing one built for the old host. The trust-manager setup below runs only
        // when the native isIpAddress check returns true. Every client gets 60-second connect and
        // read timeouts, the cloud header interceptor and the shared CookieStorage jar.
        val builder = OkHttpClient.Builder()
        host?.also {
            if (isIpAddress(it)) {
                // Accepts any server certificate, so NVRs reached by IP address may use self-signed ones
                val trustManager = object : X509TrustManager {
                    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

                    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

                    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                }
                val sslcontext = SSLContext.getInstance("SSL")
                sslcontext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
                log.d("Allowing self-signed certificates")
                builder.sslSocketFactory(sslcontext.socketFactory, trustManager)
                    .hostnameVerifier(HostnameVerifier { _, _ -> true })
            }
        }
        builder
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addNetworkInterceptor(CloudHeaderInterceptor())
                .cookieJar(CookieStorage)
                .build()
    }

    internal var host: String? = null
        get() {
            if (field == null) {
                dbHelper.getStringValue("oe_site", id, DbHelper.NvrColumnHost)?.also { field = it }
            }

            return field
        }
        set(value) {
            // Null assignments are ignored; the cache updates only after exactly one database row
            // was changed.
            if (value == null) return

            val rowCount = dbHelper.setValue("oe_site", id, value, DbHelper.NvrColumnHost)
            if (rowCount == 1) {
                field = value
            }
        }

    val nvrUrl: String
        get() {
            val url = protocol + "://" + host
            return if (port > 0) "$url:$port" else url
        }
    fun eventSearchApi(): String = "$apiUrl/eventsearch/sources"
    private fun eventsExistApi(): String = "$apiUrl/events/exist/"
    private fun eventSearchTypesApi(): String = "$apiUrl/eventsearch/types"
    /**
     * Built on nvrUrl rather than apiUrl, like the snapshot URL below, while the PTZ URLs hang off
     * the cameras path under apiUrl.
     */
    internal fun recordingDatesUrl(): String = "$nvrUrl/recording/dates"

    var cameraCount: Int = -1
        get() {
            if (field == -1) {
                // -1 marks "not loaded", so a stored -1 is read from the database on every access.
                field = dbHelper.getIntValue("oe_site", id, DbHelper.NvrColumnCameraCount)
            }

            return field
        }
        internal set(value) {
            val rowCount = dbHelper.setValue("oe_site", id, value, DbHelper.NvrColumnCameraCount)
            if (rowCount == 1) {
                field = value
            }
        }

    @Transient
    internal var statusListener: NvrConnectionStatusListener? = null

    @Transient
    var camerasChangedListener: CamerasChangedListener? = null
    //endregion

    abstract val apiUrl: String
    abstract val protocol: String
    abstract val credentials: Map<String, String>
    abstract val parameters: Map<String, String>
    abstract val connectionType: ConnectionType

    // region Nvr Interface
    abstract fun connect(callback: NvrConnectionStatusListener)
    // end region

    fun cameraSnapshotApi(cameraId: String?, streamName: String?): String {
        return "$nvrUrl/snapshot/$cameraId/$streamName"
    }

    // ptz
    fun cameraPtzApi(cameraId: String, ptzCommandType: Int): String {
        return "$cameraApi/$cameraId/ptz/$ptzCommandType"
    }

    fun cameraPtzHomeApi(cameraId: String): String {
        return "$cameraApi/$cameraId/ptz/gotohome"
    }

    fun cameraPtzGoToPresetApi(cameraId: String, preset: Int): String {
        return "$cameraApi/$cameraId/ptz/gotopreset/$preset"
    }

    fun cameraPtzSetPresetApi(cameraId: String): String {
        return "$cameraApi/$cameraId/ptz/setpreset"
    }

    override fun toString(): String {
        return "$name"
    }

    internal fun syncNvrData() {
        // Runs on this object's scope with the Default dispatcher, so cancelRequest also cancels a
        // sync that is still in progress.
        launch {
            syncNvrData(this@NvrInfo)
        }
    }

    fun getLiveCameras(): List<CameraInfo> {
        // Keeps the name order of cameraList, dropping cameras without live support and those
        // hidden from live view.
        val compatibleCameras = ArrayList<CameraInfo>()

        for (camera in cameraList) {
            if (camera.hasLive() && !camera.hiddenInLive) {
                compatibleCameras.add(camera)
            }
        }

        return compatibleCameras
    }

    fun getSearchCameras(): List<CameraInfo> {
        val compatibleCameras = ArrayList<CameraInfo>()

        for (camera in cameraList) {
            if (!camera.hiddenInSearch) {
                compatibleCameras.add(camera)
            }
        }

        return compatibleCameras
    }

    fun getEarliestRecordingDay(): Long {
        // With no cameras, Long.MAX_VALUE is returned. Otherwise it is the minimum over each
        // camera's own earliest day, for example days 120 and 95 give 95.
        var earliestDay = Long.MAX_VALUE

        if (cameraList.size > 0) {
            val earliestDayList = arrayListOf<Long>()

            for (camera in cameraList) {
                earliestDayList.add(camera.getEarliestRecordingDay())
            }

            earliestDay = Collections.min(earliestDayList)
        }

        log.d("Earliest day: $earliestDay")
        return earliestDay
    }

    fun fetchCameras() {
        log.d("Started fetchCameras")
        // A synchronous request that blocks the calling thread, so it has to run off the main
        // thread. A reply without a "content" array throws JSONException out of this method.
        val response = AndroidNetworking.get(cameraApi)
                .setOkHttpClient(httpClient)
                .addHeaders(credentials)
                .addQueryParameter(parameters)
                .build()
                .executeForJSONObject()

        if (!response.isSuccess || response.result !is JSONObject){
            onRequestError(response.error)
            return
        }

        val data = response.result as JSONObject
        val cameraContentList = data.getJSONArray("content")
        val cameras = processCameras(cameraContentList)
        // Refilled in place rather than reassigned; see the cameraList field.
        cameraList.clear()
        cameraList.addAll(cameras)
        notifyStatusListener(ConnectionStatus.Connected)
    }

    fun refreshCameras() {
        log.d("Refreshing cameras")

        // Asynchronous and quiet on failure: errors are only logged and never reach the status
        // listener or the connectionError latch.
        AndroidNetworking.get(cameraApi)
            .setOkHttpClient(httpClient)
            .addHeaders(credentials)
            .addQueryParameter(parameters)
            .build()
            .getAsJSONObject(object: JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    try {
                        if (response == null) throw Exception("Camera response was null")

                        log.d("Fetched cameras: $response")

                        val cameraJSONArray = response.getJSONArray("content")
                        val cameraList = processCameras(cameraJSONArray)
                        // containsAll in both directions detects added or removed cameras but
                        // ignores a change of order or duplicate entries. The listener receives a
                        // copy of the previous list, taken before the shared list is refilled.
                        if (!cameraList.containsAll(this@NvrInfo.cameraList) || !this@NvrInfo.cameraList.containsAll(cameraList)) {
                            val prevCameras = ArrayList(this@NvrInfo.cameraList)
                            this@NvrInfo.cameraList.clear()
                            this@NvrInfo.cameraList.addAll(cameraList)
                            camerasChangedListener?.onCamerasChanged(prevCameras)
                        }
                    } catch (e: Exception) {
                        log.w("${e.message}")
                    }
                }

                override fun onError(error: ANError) {
                    log.w(
                        "Failed to refresh cameras, error code: ${error.errorCode}" +
                                "\nDetails: ${error.errorDetail}"
                    )
                }
            })
    }

    @Throws(JSONException::class)
    private fun processCameras(jsonArray: JSONArray?): ArrayList<CameraInfo> {
        val compatibleCameraList = ArrayList<CameraInfo>()

        jsonArray?.also {
            // An empty array returns the empty list without sorting or logging.
            if (it.length() < 1) return@also

            val count = it.length()
            for (index in 0 until count) {
                if (it.optJSONObject(index) == null) continue

                val cameraJSON = it.getJSONObject(index)

                val camera = CameraInfo.cameraFromJson(cameraJSON)
                camera.fetchRecordingDays(this)
                compatibleCameraList.add(camera)
            }

            // compareValues puts null names before any non-null name.
            compatibleCameraList.sortWith(Comparator { first, second -> compareValues(first.name, second.name) })
            log.d("Discovered ${compatibleCameraList.size} compatible streams")
        }

        return compatibleCameraList
    }

    /**
     * Both the permission tag and at least one visible live camera are needed; hasSearch follows
     * the same rule for search cameras.
     */
    fun hasLive(): Boolean =
        (userPermissions.contains(UserPermissions.UserPermissionsLive) &&
                getLiveCameras().isNotEmpty())

    fun hasSearch(): Boolean =
        (userPermissions.contains(UserPermissions.UserPermissionsSearch) &&
                getSearchCameras().isNotEmpty())

    fun hasPtz(): Boolean =
        userPermissions.contains(UserPermissions.UserPermissionsPtz)

    // region Webservice Requests

    fun fetchPermissions() {
        // Blocking like fetchCameras. Tags that match none of the three known permissions are
        // ignored.
        log.d("Started fetchPermissions")
        val response = AndroidNetworking.get(permissionsApi())
            .setOkHttpClient(httpClient)
            .addHeaders(credentials)
            .addQueryParameter(parameters)
            .build()
            .executeForJSONObject()

        if (!response.isSuccess || response.result !is JSONObject){
            onRequestError(response.error)
            return
        }

        val permissionsResponse = response.result as JSONObject

        try {
            log.d("Got permissions response: $response")
            val content = permissionsResponse.getJSONArray("content")

            val count = content.length()
            for (index in 0 until count) {
                val permissionTag = content.getString(index)

                when {
                    permissionTag == UserPermissions.UserPermissionsLive.value ->
                        userPermissions.add(UserPermissions.UserPermissionsLive)
                    permissionTag == UserPermissions.UserPermissionsSearch.value ->
                        userPermissions.add(UserPermissions.UserPermissionsSearch)
                    permissionTag == UserPermissions.UserPermissionsPtz.value ->
                        userPermissions.add(UserPermissions.UserPermissionsPtz)
                }
            }
        } catch (e: JSONException) {
            log.i("Error parsing permissions api response: ${e.message}")
        }

        // An empty set reports InsufficientPermissions, which latches connectionError and cancels
        // outstanding requests like any other failure.
        if (userPermissions.isEmpty()) {
            notifyStatusListener(ConnectionStatus.InsufficientPermissions)
        } else {
            notifyStatusListener(ConnectionStatus.Connected)
        }
    }

    fun fetchTimezoneInfo() {
        log.d("Started fetchTimezoneInfo")
        val response = AndroidNetworking.get(timezoneInfoApi())
            .setOkHttpClient(httpClient)
            .addHeaders(credentials)
            .addQueryParameter(parameters)
            .build()
            .executeForJSONObject()

        if (!response.isSuccess || response.result !is JSONObject){
            onRequestError(response.error)
            return
        }

        val timezoneResponse = response.result as JSONObject
        // optJSONObject returns null for a missing or non-object "content", which leaves
        // timeZoneUtil unchanged while still reporting Connected.
        val timezoneContent = timezoneResponse.optJSONObject("content")

        log.d("Got timezone response")

        timezoneContent?.also {
            timeZoneUtil = NvrTimeZoneUtil.makeTimeZoneUtil(it)
            log.d("TimezoneUtil: $timeZoneUtil")
        }

        notifyStatusListener(ConnectionStatus.Connected)
    }

    /**
     * Returns the stored version, so on a failed request the caller gets whatever an earlier
     * successful call saved, or null.
     */
    fun fetchSoftwareVersion(): Version? {
        log.d("Started fetchSoftwareVersion")
        val response = AndroidNetworking.get(softwareVersionApi())
            .setOkHttpClient(httpClient)
            .addHeaders(credentials)
            .addQueryParameter(parameters)
            .build()
            .executeForJSONObject()

        if (!response.isSuccess || response.result !is JSONObject){
            log.d("Software version request error: ${response.error.errorDetail}")
            onRequestError(response.error)
            return softwareVersion
        }

        val softwareVersionResponse = response.result as JSONObject

        // optString always returns a String, so the block below runs even when "content" is absent
        // and Version.version decides what that text parses to.
        val softwareVersionString = softwareVersionResponse.optString("content")

        log.d("Software version response: $softwareVersionResponse")

        softwareVersionString?.also {
            softwareVersion = Version.version(it)
        }

        notifyStatusListener(ConnectionStatus.Connected)

        return softwareVersion
    }

    fun fetchSensors() {
        log.d("Started fetchSensors")
        val response = AndroidNetworking.get(sensorsApi())
            .setOkHttpClient(httpClient)
            .addHeaders(credentials)
            .addQueryParameter(parameters)
            .build()
            .executeForJSONObject()

        if (!response.isSuccess || response.result !is JSONObject){
            log.d("Sensor response error: ${response.error.errorDetail}")
            onRequestError(response.error)
            return
        }

        val sensorsResponse = response.result as JSONObject

        // A missing "content" array returns early without notifying the listener and keeps the
        // previous sensors, because the list is cleared only after this point.
        val sensorsContent = sensorsResponse.optJSONArray("content") ?: return

        sensorList.clear()
        val length = sensorsContent.length()
        for (i in 0 until length) {
            // Entries that are not objects, and those for which makeSensor returns null, are
            // skipped.
            val sensorObject = sensorsContent.optJSONObject(i) ?: continue

            val sensor = Sensor.makeSensor(sensorObject)

            sensor?.also {
                sensorList.add(it)
            }
        }

        log.d("Got sensors: $sensorList")

        notifyStatusListener(ConnectionStatus.Connected)
    }

    fun fetchIntrusionEventSearchTypes() {
        log.d("Started fetch intrusion events")
        // Example: version 2.1 requests eventsearch/types/intrusion; version 1.9 requests
        // events/exist/ with group=intrusion.
        val newEventSearchVersion = EventSearchTypesVersion.compareTo(softwareVersion) <= 0
        val eventsRequest = if (newEventSearchVersion) {
            AndroidNetworking.get("${eventSearchTypesApi()}/intrusion")
        } else {
            AndroidNetworking.get(eventsExistApi())
                .addQueryParameter("group", "intrusion")
        }.setOkHttpClient(httpClient)
        .addHeaders(credentials)
        .addQueryParameter(parameters)
        .build()

        // A failed or blank reply gives success = false and an empty type list; no status is
        // reported, so event-type failures never trip connectionError.
        val response = eventsRequest.executeForString()

        val responseString = response?.result?.toString()
        val success = responseString?.isNotBlank() ?: false

        // With the new endpoint, the types are taken from the reply. With the old one, a true
        // "content" flag enables every intrusion type, and anything else gives none.
        intrusionEventTypes =
            if (success && newEventSearchVersion) {
                processEventSearchTypesResponse(responseString, SearchEventType.Intrusion)
            } else if (success && processEventsExistResponse(responseString)) {
                EventType.eventTypesSorted(app, SearchEventType.Intrusion)
            } else {
                listOf()
            }
    }

    fun fetchAccessEventSearchTypes() {
        log.d("Started fetch access events")
        // Same endpoint choice and three-way outcome as the intrusion fetch, using the "access"
        // group.
        val newEventSearchVersion = EventSearchTypesVersion.compareTo(softwareVersion) <= 0
        val eventsRequest = if (newEventSearchVersion) {
            AndroidNetworking.get("${eventSearchTypesApi()}/access")
        } else {
            AndroidNetworking.get(eventsExistApi())
                .addQueryParameter("group", "access")
        }.setOkHttpClient(httpClient)
        .addHeaders(credentials)
        .addQueryParameter(parameters)
        .build()

        val response = eventsRequest.executeForString()

        val responseString = response?.result?.toString()
        val success = responseString?.isNotBlank() ?: false

        accessEventTypes =
                if (success && newEventSearchVersion) {
                    processEventSearchTypesResponse(responseString, SearchEventType.Access)
                } else if (success && processEventsExistResponse(responseString)) {
                    EventType.eventTypesSorted(app, SearchEventType.Access)
                } else {
                    listOf()
                }
    }

    fun fetchAnalyticEventSearchTypes() {
        log.d("Started fetch analytics events")
        // Same endpoint choice as the other event fetches, using the "analytics" group.
        val newEventSearchVersion = EventSearchTypesVersion.compareTo(softwareVersion) <= 0
        val eventsRequest = if (newEventSearchVersion) {
            AndroidNetworking.get("${eventSearchTypesApi()}/analytics")
        } else {
            AndroidNetworking.get(eventsExistApi())
                .addQueryParameter("group", "analytics")
        }.setOkHttpClient(httpClient)
        .addHeaders(credentials)
        .addQueryParameter(parameters)
        .build()

        val response = eventsRequest.executeForString()

        val responseString = response?.result?.toString()
        val success = responseString?.isNotBlank() ?: false

        // The one analytics reply feeds both the analytics and the queue type lists, and on the
        // old endpoint a single exists flag enables or clears both.
        if (success && newEventSearchVersion) {
            analyticsEventTypes = processEventSearchTypesResponse(responseString, SearchEventType.Analytics)
            queueEventTypes = processEventSearchTypesResponse(responseString, SearchEventType.Queue)
        } else if (success && processEventsExistResponse(responseString)) {
            analyticsEventTypes = EventType.eventTypesSorted(app, SearchEventType.Analytics)
            queueEventTypes = EventType.eventTypesSorted(app, SearchEventType.Queue)
        } else {
            listOf<EventType>().also {
                analyticsEventTypes = it
                queueEventTypes = it
            }
        }
    }

    /**
     * True only when "content" is a JSON boolean true; a missing key, another type, or a body Gson
     * cannot parse all give false.
     */
    private fun processEventsExistResponse(response: String?): Boolean {
        log.d("Events Exist Request Success: $response")

        return try {
            val gson = Gson()
            val mapType = object : TypeToken<Map<String, Any?>>() {}.type
            val data = gson.fromJson<Map<String, Any?>>(response, mapType)
            data["content"] as? Boolean ?: false
        } catch (e: Exception) {
            false
        }
    }

    private fun processEventSearchTypesResponse(body: String?, eventType: SearchEventType): List<EventType> {
        log.d("Processing response: $body")

        try {
            val gson = Gson()
            val mapType = object : TypeToken<Map<String, Any?>>() {}.type
            val data = gson.fromJson<Map<String, Any?>>(body, mapType)
            // A "content" that is missing or not a list gives an empty result.
            val content = data["content"] as? List<Map<String, Any?>> ?: return listOf()

            // Keeps each known type of the given group, in eventTypesSorted order, whose key
            // appears as a value in any object of "content". For example, a content object that
            // has key k as one of its values enables the type whose key is k.
            return EventType.eventTypesSorted(app, eventType).filter { eventType ->
                content.flatMap { jsonObject ->
                    jsonObject.values
                }.contains(eventType.key)
            }
        } catch (e: Exception) {

            // Any parse or cast failure yields no types rather than propagating.
            return listOf()
        }
    }
    // endregion

    // region ConnectionStatusNotification
    internal fun onRequestError(error: ANError?) {
        // Unauthorized is chosen only when an HTTP response exists and its code equals
        // ConnectionStatus.Unauthorized.value. A null error or a failure without a response is
        // reported as Error.
        if (error != null &&
            error.response != null &&
            error.response.code() == ConnectionStatus.Unauthorized.value) {
            log.d("Request failed - unauthorized")
            notifyStatusListener(ConnectionStatus.Unauthorized)
        } else {
            log.d("Request failed: ${error?.response}")
            notifyStatusListener(ConnectionStatus.Error)
        }
    }
    internal fun notifyStatusListener(status: ConnectionStatus) {
        // After the first non-Connected status, this returns immediately, so later successes and
        // failures are not delivered.
        if (connectionError) return

        // The status is posted to the main thread before the latch below is set, so the first
        // failure itself is still delivered.
        launch(Dispatchers.Main) {
            statusListener?.onConnectionStatusChanged(status)
        }

        // Any failure latches connectionError and force-cancels every request in
        // AndroidNetworking, not only this NVR's.
        if (status != ConnectionStatus.Connected) {
            connectionError = true
            AndroidNetworking.forceCancelAll()
        }
    }
    // endregion

    // region RequestCancellation
    override fun cancelRequest() {
        log.d("Canceling Request")
        // This cancels requests and child coroutines but does not set connectionError, so later
        // statuses are still reported.
        AndroidNetworking.forceCancelAll()

        coroutineContext.cancelChildren()
    }
    // endregion RequestCancellation

    /**
     * Two NVRs are equal when their ids match.
     * */
    override fun equals(other: Any?): Boolean = other is NvrInfo && id == other.id

    /**
     * Hashes only id, matching equals, so copies of the same NVR with different cached fields
     * collide and compare equal in sets and maps.
     */
    override fun hashCode() = id.hashCode()


    /**
     * Reading nvrUrl and port may load host and port from the database. The "nvrUrl" entry already
     * contains the port when it is positive.
     */
    open fun mapForJni(): HashMap<String, Any> {
        val nvrMap = HashMap<String, Any>()

        nvrMap["protocol"] = protocol
        nvrMap["nvrUrl"] = nvrUrl
        nvrMap["port"] = port
        nvrMap["connType"] = connectionType.toString()

        return nvrMap
    }

    /**
     * Implemented in native code through JNI; httpClient uses its result to decide whether to
     * install the custom trust manager and hostname verifier.
     */
    private external fun isIpAddress(host: String): Boolean
}
