package net.rendadex.mobile.model

import android.os.Parcel
import android.os.Parcelable

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener

import java.io.IOException
import java.net.CookieHandler
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import net.rendadex.mobile.cloud.CloudAccount
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.net.CloudHeaderInterceptor
import net.rendadex.mobile.net.ConnectionStatus
import net.rendadex.mobile.net.RetryInterceptor
import net.rendadex.mobile.util.DispatchGroup
import net.rendadex.mobile.util.Logger

import org.koin.core.KoinComponent
import org.koin.core.inject

import paperparcel.PaperParcel

@PaperParcel
class CloudNvrInfo(id: Int) : NvrInfo(id), Parcelable, CloudObject, KoinComponent {

    var allowIce: Boolean? = true

    private val cloudAccount: CloudAccount by inject()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        PaperParcelCloudNvrInfo.writeToParcel(this, dest, flags)
    }

    companion object {
        private val CloudLogin = "1"
        private val CloudLoginParam = "rhttpl"
        private val CloudLsf = "1"
        private val CloudLsfParam = "rhttpt"
        private val CloudApiVersion = "2"
        private val CloudApiVersionParam = "v"

        private val CloudSsotkpKey = "\$SSOTKP"

        private val CloudProtocolKey = "\$PROTOCOL"

        private val CloudDisableP2pKey = "\$DISABLEP2P"

        private val CloudRelaySessionKey = "RELAY_SESSION"

        private val Ssotkp = "ssotkp"

        private val log = Logger(CloudNvrInfo::class.java.simpleName)

        @JvmField
        val CREATOR: Parcelable.Creator<CloudNvrInfo> = PaperParcelCloudNvrInfo.CREATOR
    }

    override val cloudId: String by lazy {
        // Evaluated once per instance. This is "" when the site row has no device id.
        dbHelper.getStringValue("oe_site", id, DbHelper.NvrColumnDeviceId) ?: ""
    }

    val tenantId: String by lazy {
        company?.cloudId ?: ""
    }

    private val company: CloudCompanyInfo? by lazy { dbHelper.getAssociatedCompany(this) }

    internal var rvt: Int = -1
        get() {
            // A negative value means not yet loaded, so the first read fetches the value from the
            // database and caches it.
            if (field < 0) {
                field = dbHelper.getIntValue("oe_site", id, DbHelper.NvrColumnRvt)
            }

            return field
        }
        set(value) {
            // The cache changes only when the database row was actually updated.
            val rows = dbHelper.setValue("oe_site", id, value, DbHelper.NvrColumnRvt)
            if (rows != 0) {
                field = value
            }
        }

    private var currentSsoToken = ""

    /**
     * MULTILINE lets ^ and $ match at each line, so the token is found anywhere in the login
     * response. For "host:443\n$SSOTKP=abc", group 1 is "abc".
     */
    private val ssotkpPattern = Pattern.compile("^\\\$SSOTKP=(.*)$", Pattern.MULTILINE)

    override var connectionType = ConnectionType.HttpConn
        internal set

    override var parameters = HashMap<String, String>()

    override var protocol: String = "https"
        get() = dbHelper.getStringValue("oe_site", id, DbHelper.NvrColumnProtocol) ?: "https"
        internal set(value) {
            val rows = dbHelper.setValue("oe_site", id, value, DbHelper.NvrColumnProtocol)
            if (rows != 0) {
                field = value
            }
        }

    override val apiUrl: String
        get() = "$nvrUrl/apix"

    override val credentials: Map<String, String>
        get() {
            // With an SSO token already in the query parameters, no auth header is sent.
            if (parameters.containsKey(Ssotkp) && parameters[Ssotkp] != null) {
                // SSO token is already passed as request param
                log.d("Have SSO Token, not adding auth header.")
                return HashMap()

            } else {
                // SSO token not available
                log.d("No SSO Token, adding authorization header")
                return cloudAccount.getAuthorizationHeader(company?.cloudId)
            }
        }

    override fun connect(callback: NvrConnectionStatusListener) {
        connectionError = false
        this.statusListener = callback

        val lsfUrl = "${cloudAccount.cloudApiRoot}/api/device/login/$cloudId/localImg?"

        // Try the LSF endpoint first; the login then uses LSF only if it answered.
        val okHttpClient =
            httpClient
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(CloudHeaderInterceptor())
                .addInterceptor(RetryInterceptor(10))
                .build()
        AndroidNetworking
            .get(lsfUrl)
            .setOkHttpClient(okHttpClient)
            .addHeaders(credentials)
            .addQueryParameter(parameters)
            .doNotCacheResponse()
            .build()
            .getAsString(object : StringRequestListener {
                // Both outcomes go on to the device login. The LSF result only decides whether the
                // rhttpt parameter is added.
                override fun onResponse(response: String) {
                    connect(true)
                }

                override fun onError(anError: ANError) {
                    log.d("LSF request failed: ${anError.errorDetail}")
                    connect(false)
                }
            })
        // This runs right after the LSF request is queued, before either callback. So listeners
        // see Connecting before any result.
        statusListener?.onConnectionStatusChanged(ConnectionStatus.Connecting)
    }

    private fun connect(useLsf: Boolean) {
        val request = deviceLoginRequest
        log.d("Connecting using LSF: ${if (useLsf) "YES" else "NO"}")
        // deviceLoginRequest builds a new builder on each read, so this parameter does not carry
        // over to later logins.
        if (useLsf) {
            request.addQueryParameter(CloudLsfParam, CloudLsf)
        }

        request.build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String?) {
                    if (response == null || !handleDeviceLoginResponse(response)) {
                        notifyStatusListener(ConnectionStatus.Error)
                        return
                    }
                    log.d("Device Login success!")
                    syncNvrData()
                }

                override fun onError(anError: ANError) {
                    onRequestError(anError)
                }
            })
    }

    fun refreshSsoToken(group: DispatchGroup?) {
        group?.enter()

        // Keep the current token as a fallback and log in again without it
        // to obtain a new one.
        parameters[Ssotkp]?.let { currentSsoToken = it }
        parameters.remove(Ssotkp)

        deviceLoginRequest.build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String) {
                    val m = ssotkpPattern.matcher(response)
                    if (m.find()) {
                        val token = m.toMatchResult().group(1)
                        parameters[Ssotkp] = token
                    } else {
                        parameters[Ssotkp] = currentSsoToken
                    }

                    group?.leave()
                }

                override fun onError(anError: ANError) {
                    parameters[Ssotkp] = currentSsoToken
                    group?.leave()
                }
            })
    }

    private val deviceLoginRequest: ANRequest.GetRequestBuilder<*>
        get() {
            return AndroidNetworking
                .get("${cloudAccount.cloudApiRoot}/api/device/login/$cloudId")
                .setOkHttpClient(httpClient)
                .addQueryParameter(CloudApiVersionParam, CloudApiVersion)
                .addQueryParameter(CloudLoginParam, CloudLogin)
                .addQueryParameter(parameters)
                .addHeaders(credentials)
        }

    private fun handleDeviceLoginResponse(response: String): Boolean {
        // The first line carries host and optional port. With protocol "https" and
        // "nvr.example:8443", host becomes "nvr.example" and port 8443. Without a port, URI gives
        // -1.
        val components = response.split('\n')

        val u = "$protocol://${components[0]}"
        val uri: URI
        try {
            uri = URI.create(u)
        } catch (e: Exception) {
            log.e("Received unexpected login response: $response")
            return false
        }

        // Host and port come from the first line of the response, and the other non-blank lines
        // are read below.
        host = uri.host
        port = uri.port
        var relaySession = false
        val cookies = ArrayList<String>()
        for (cl in components.drop(1).filter { it.isNotBlank() }) {
            // The value used is the text between the first and second "=".
            val keyValue = cl.split("=")
            when {
                cl.startsWith(CloudProtocolKey) -> {
                    protocol = keyValue[1]
                }
                cl.startsWith(CloudSsotkpKey) -> {
                    parameters[Ssotkp] = keyValue[1]
                }
                cl.startsWith(CloudDisableP2pKey) -> {
                    // "$DISABLEP2P=true", in any letter case, turns ICE off. Any other value turns
                    // it back on.
                    allowIce = !keyValue[1].equals("true", true)
                }
                cl.startsWith("$") -> {
                    // Ignore unknown status lines
                }
                else -> {
                    // Assume cookie, hacky way to also capture relay session.
                    if (cl.startsWith(CloudRelaySessionKey) && cl.endsWith("local")) {
                        relaySession = true
                    }
                    cookies.add(cl)
                }
            }
        }

        log.d("Got cookies: $cookies")

        // With no cookie lines, connectionType keeps its previous value. A local relay session
        // forces a plain HTTP connection and its cookies are not stored.
        if (cookies.size > 0) {
            if (relaySession) {
                connectionType = ConnectionType.HttpConn
            } else {
                val cookieMap = HashMap<String, List<String>>()
                cookieMap["set-cookie"] = cookies
                connectionType = ConnectionType.CloudConn
                try {
                    // The cookies go to the process-wide default handler under the NVR URI, so
                    // later requests to that host can send them.
                    CookieHandler.getDefault().put(uri, cookieMap)
                } catch (e: IOException) {
                    log.e(e.toString())
                }
            }
        }

        return true
    }

    override fun mapForJni(): HashMap<String, Any> {
        val ret = super.mapForJni()

        ret["tenantId"] = tenantId
        ret["cloudId"] = cloudId
        ret["isCloudNvr"] = true
        // A null allowIce is passed on as true.
        ret["allowIce"] = allowIce ?: true

        return ret
    }

    /**
     * No file descriptors are written to the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }
}
