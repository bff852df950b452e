/*
 * Manages a cloud account session: credentials and debug settings are kept in the "oe_prefs"
 * shared preferences and pushed into native code through the external functions, while HTTP calls
 * go through AndroidNetworking. Every login first posts the client login message, and only when
 * its content allows login does it go on, either to a native step or straight to continueLogin.
 * continueLogin enumerates companies, syncs devices, starts the periodic sync and registers the
 * FCM token for push. Each periodic pass diffs cloud ids for companies and alert rules against the
 * DbHelper cache into deleted, kept and new sets, and an Unauthorized failure on the account's own
 * listener clears the token, stops syncing and notifies SyncFailureListeners.
 */
package net.rendadex.mobile.cloud

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.rendadex.mobile.APXApplication
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.model.AlertRuleInfo
import net.rendadex.mobile.model.CloudCompanyInfo
import net.rendadex.mobile.model.CloudNvrInfo
import net.rendadex.mobile.model.CloudObject
import net.rendadex.mobile.model.MutableNamedItem
import net.rendadex.mobile.net.CloudConnectError
import net.rendadex.mobile.net.ConnectionFailureListener
import net.rendadex.mobile.net.ConnectionStatus
import net.rendadex.mobile.net.ConnectionStatusListener
import net.rendadex.mobile.net.RequestCancellation
import net.rendadex.mobile.util.BrandingConfig
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.PasswordUtil
import net.rendadex.mobile.util.ScheduledTask
import net.rendadex.mobile.util.extensions.iterator

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements RequestCancellation by cancelling tagged client-login requests, and
 * ConnectionFailureListener so that failures of its own background requests can end the session
 * when they report Unauthorized.
 */
class CloudAccount(private val app: APXApplication, private val dbHelper: DbHelper) : RequestCancellation, ConnectionFailureListener {
    /**
     * Notified by onConnectionFailure, once per registered listener, whenever a background request
     * reports Unauthorized and the stored token has been cleared.
     */
    interface SyncFailureListener {
        fun onSyncFailure()
    }

    /**
     * Derived in loginState from the stored username and token; Expired means a username remains
     * but the token was cleared.
     */
    enum class CloudLoginState {
        LoggedIn,
        LoggedOut,
        Expired
    }

    /**
     * value is the number stored under CloudApiTargetKey; fromInt maps any unknown number, such as
     * 7, to Production.
     */
    enum class CloudApiTarget(val value: Int) {
        Production(0),
        Staging(1),
        Test1(2),
        Test2(3);

        companion object {
            private val map = CloudApiTarget.values().associateBy(CloudApiTarget::value)
            fun fromInt(target: Int) = map[target] ?: Production
        }
    }

    /**
     * Native entry points; init receives the API root, the current token and softver, and is run
     * again whenever the target or the token changes.
     */
    private external fun init(cloudApiRoot : String, authToken : String, softver: String)
    internal external fun initiateCloudLoginSession(statusCallback: ConnectionStatusListener)
    internal external fun deleteLoginHandler(pointer: Long)
    /**
     * Starts the native credential check for basicLogin and returns a handle that is kept in
     * nativeLoginHandlerPtr until onLoginDone releases it.
     */
    internal external fun getAuthToken(username: String, password: String): Long
    private external fun updateMfaToken(mfaToken: String)

    external fun updateSessionId(sessionId : String)
    external fun getSessionHeaders() : HashMap<String, String>

    /**
     * Company whose devices are synced when the local cache does not hold exactly one company;
     * cleared on logout.
     */
    private var currentCompany: CloudCompanyInfo? = null
    /**
     * FCM token recorded by continueLogin; syncAlertRules does nothing until it is set, and
     * opt-out requests send it as deviceToken.
     */
    private var fcmToken : String? = null
    /**
     * loginCallback and loginUsername hold the pending basicLogin request until the native
     * onLoginDone reports back, which clears them.
     */
    private var loginCallback : ConnectionStatusListener? = null
    private var loginPassword : String? = null
    private var loginUsername : String? = null
    private var nativeLoginHandlerPtr : Long? = null

    /**
     * Reads the stored target at construction; the setter persists the new number and runs native
     * init again, so later requests and native calls use the new root.
     */
    internal var cloudApiTarget: CloudApiTarget = CloudApiTarget.fromInt(app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).getInt(CloudApiTargetKey, 0))
        set(value) {
            field = value
            app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).edit().putInt(CloudApiTargetKey, value.value).apply()
            init(cloudApiRoot, password, softver)
        }

    internal var debugCloudSync: Boolean = app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).getBoolean(DebugCloudSyncKey, false)
        set(value) {
            // The running task keeps its old interval, so it is stopped and rebuilt only after the
            // field changes, because syncInterval reads this field; it restarts only while logged
            // in.
            cloudSyncTask.stopTask()
            field = value
            app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).edit().putBoolean(DebugCloudSyncKey, value).apply()
            cloudSyncTask = ScheduledTask(syncInterval, true) { syncCloudAccount() }
            if (isLoggedIn)
                cloudSyncTask.startTask()
        }

    /**
     * When set, the client login message request sends protoVer -1 instead of 2.
     */
    internal var debugMfa: Boolean = app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).getBoolean(DebugMfaKey, false)
        set(value) {
            field = value
            app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).edit().putBoolean(DebugMfaKey, value).apply()
        }

    /**
     * Persisted under USERNAME_KEY; only the login paths and logout assign it.
     */
    var username: String = app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).getString(USERNAME_KEY, "")!!
        private set(value) {
            field = value
            app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).edit().putString(USERNAME_KEY, value).apply()
        }

    // The stored password is encrypted with the username as key
    var password: String = PasswordUtil.decrypt(app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).getString(username, ""), username)
        set(value) {
            // The encrypted value is stored under a key equal to the current username, so username
            // must be assigned first; for "alice" the ciphertext is written under the key "alice".
            // If encrypt returns null nothing is written, but the field and native init still take
            // the new value.
            field = value
            PasswordUtil.encrypt(value, username)?.let {
                app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).edit().putString(username, it).apply()
            }
            init(cloudApiRoot, value, softver)
        }

    /**
     * A missing preference reads as an empty string; the setter persists the token and forwards it
     * to native code.
     */
    var mfaToken: String = app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).getString(MfaLoginTokenKey, null) ?: ""
        set(value) {
            field = value
            app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).edit().putString(MfaLoginTokenKey, value).apply()
            updateMfaToken(value)
        }

    /**
     * Software version handed to native init; the login message request sends its own shorter
     * softVer text.
     */
    private val softver: String by lazy {"2.1.0.2113"}

    /**
     * Runs syncCloudAccount repeatedly at syncInterval; started by continueLogin and stopped by
     * logout, by an Unauthorized failure or by a debugCloudSync change.
     */
    private var cloudSyncTask: ScheduledTask = ScheduledTask(syncInterval, true) { syncCloudAccount() }

    /**
     * For example, username "alice" with an empty token, as left by onConnectionFailure, gives
     * Expired; when both are empty the state is LoggedOut.
     */
    val loginState : CloudLoginState
        get () {
            if(isLoggedIn)
                return CloudLoginState.LoggedIn
            else if(!username.isNullOrEmpty() && password.isNullOrEmpty())
                return CloudLoginState.Expired
            return CloudLoginState.LoggedOut
        }

    /**
     * Runs after the property initializers above, so password and softver already hold their
     * stored values when native init is called at the end.
     */
    init {
        log.d("CloudAccount instantiated")

        // Migrate and remove the old debug API flags
        val prefs = app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE)
        // The testing flag wins: when it is present, the staging flag is not examined. Each old
        // flag sets the target only if it was true, and assigning cloudApiTarget also persists the
        // number and calls native init.
        if(prefs.contains(DebugTestingKey))
        {
            if(prefs.getBoolean(DebugTestingKey, false))
                cloudApiTarget = CloudApiTarget.Test1

            prefs.edit().remove(DebugTestingKey).apply()
        }
        else if(prefs.contains(DebugStagingKey))
        {
            if(prefs.getBoolean(DebugStagingKey, false))
                cloudApiTarget = CloudApiTarget.Staging

            prefs.edit().remove(DebugStagingKey).apply()
        }

        // Remove the obsolete login method preference
        prefs.edit().remove(LoginMethodKey).apply()

        // Native init and the MFA token are pushed here because the setters, which otherwise do
        // this, do not run for the initial values.
        init(cloudApiRoot, password, softver)
        updateMfaToken(mfaToken)
    }

    /**
     * Listeners are kept in insertion order; adding the same listener twice stores it twice, and
     * remove takes out one entry.
     */
    private val syncFailureListeners = ArrayList<SyncFailureListener>()

    fun setCompany(company: CloudCompanyInfo) {
        currentCompany = company
    }

    /**
     * Computed on every access, so each URL below follows cloudApiTarget as soon as it changes.
     */
    val cloudApiRoot
        get() = when (cloudApiTarget) {
            CloudApiTarget.Staging -> "https://staging.cloud.example"
            CloudApiTarget.Test1 -> "http://test1.cloud.example/TestEnv"
            CloudApiTarget.Test2 -> "https://test2.cloud.example"
            else -> "https://cloud.example"
        }

    /**
     * Read when a ScheduledTask is built, not on each run.
     */
    private val syncInterval
        get() = if (debugCloudSync) SyncIntervalDebug else SyncIntervalDefault

    private val companyEnumerationUrl
        get() = cloudApiRoot + CompanyEnumerationPath
    private val deviceEnumerationUrl
        get() = cloudApiRoot + DeviceEnumerationPath
    private val clientLoginMessageUrl
        get() = cloudApiRoot + ClientLoginMessagePath
    private val pushDeviceRegistrationUrl
        get() = cloudApiRoot + PushNotificationRegistrationPath
    private val pushDeviceDeregistrationUrl
        get() = cloudApiRoot + PushNotificationDeregistrationPath
    private val pushSubscriptionsUrl
        get() = cloudApiRoot + PushNotificationSubscriptionsPath

    /**
     * Both a username and a token must be non-empty, so clearing the token alone ends the login.
     */
    val isLoggedIn: Boolean
        get() = !username.isNullOrEmpty() && !password.isNullOrEmpty()

    fun addSyncFailureListener(listener: SyncFailureListener): Boolean = syncFailureListeners.add(listener)

    fun removeSyncFailureListener(listener: SyncFailureListener): Boolean = syncFailureListeners.remove(listener)

    /**
     * Sends HTTP Basic credentials to the client login endpoint; for example "a:b" becomes "Basic
     * YTpi". If the device may log in, the native credential check starts and its handle is
     * stored, and the outcome arrives later in onLoginDone(Int, String). Denials and HTTP errors
     * go straight to callback.
     */
    fun basicLogin(username: String, password: String, callback: ConnectionStatusListener) {
        log.d("Login with Username: $username")
        loginCallback = callback
        loginUsername = username
        loginPassword = password

        val auth = "$username:$password"
        val authToken = Base64.encodeToString(auth.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        val headers = mapOf("Authorization" to "Basic $authToken")

        getClientLoginMessageRequest(headers).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                clientLoginRequestSuccess(response, callback) {
                    if (it) {
                        nativeLoginHandlerPtr = getAuthToken(username, password)
                    }
                }
            }
            override fun onError(error: ANError?) { onResponseError(error, callback) }
        })
    }

    /*
        Called from native code when the credential check has finished.
    */
    private fun onLoginDone(error: Int, token: String) {
        // AuthFailed maps to Unauthorized. NoError with a non-empty token stores the username and
        // then the token, in that order because the password setter encrypts with the username.
        // Anything else, including NoError with an empty token, is reported as a generic Error.
        log.d("Login done (status: $error)")

        if(error == CloudConnectError.AuthFailed.value)
            loginCallback?.onConnectionFailure(ConnectionStatus.Unauthorized, "Unauthorized")
        else if(error == CloudConnectError.NoError.value && !token.isEmpty())
        {
            loginUsername?.let {
                username = it
                password = token
            }
            continueLogin(loginCallback)
        }
        else
            loginCallback?.onConnectionFailure(ConnectionStatus.Error, "Failed to retrieve login token.")

        // The handle is copied before the field is cleared, and its deletion is posted to the main
        // looper, so it runs after this callback has returned.
        nativeLoginHandlerPtr?.let {
            val pointer = it
            Handler(Looper.getMainLooper()).post {
                deleteLoginHandler(pointer)
                nativeLoginHandlerPtr = null
            }
        }

        // Pending state is cleared in every outcome, so a later native report without a new
        // basicLogin has no callback to reach.
        loginCallback = null
        loginUsername = null
        loginPassword = null
    }

    /**
     * Stores the username and then the token (username first, for the encryption key), and then
     * checks the client login message with that token. A denial clears the token again, leaving
     * loginState Expired; an HTTP error leaves both values stored.
     */
    fun tokenLogin(username: String, token: String, callback: ConnectionStatusListener) {
        this.username = username
        password = token

        getClientLoginMessageRequest(getAuthorizationHeader(null)).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                clientLoginRequestSuccess(response, callback) {
                    if (it)
                        continueLogin(callback)
                    else
                        password = ""
                }
            }
            override fun onError(error: ANError?) { onResponseError(error, callback) }
        })
    }

    /**
     * Resumes a session from stored credentials. Failures are routed to this object's
     * onConnectionFailure, so an Unauthorized result clears the token and notifies sync failure
     * listeners, while success reports nothing.
     */
    fun login() {
        getClientLoginMessageRequest(getAuthorizationHeader(null)).getAsJSONObject(object : JSONObjectRequestListener {
            val statusCallback = object : ConnectionStatusListener {
                override fun onConnectionFailure(status: ConnectionStatus, message: String?) { this@CloudAccount.onConnectionFailure(status, message) }
                override fun onConnectionSuccess() {}
            }

            override fun onResponse(response: JSONObject?) {
                clientLoginRequestSuccess(response, statusCallback) {
                    if (it) {
                        log.d("Starting native login")
                        initiateCloudLoginSession(statusCallback)
                    } else {
                        // clientLoginRequestSuccess has already reported ClientLoginDenied, so the
                        // listener gets this failure as well.
                        statusCallback.onConnectionFailure(ConnectionStatus.Unauthorized, null)
                    }
                }
            }
            override fun onError(error: ANError?) { onResponseError(error, statusCallback) }
        })
    }

    /**
     * Reports the result of a native login session: success continues with company enumeration,
     * sync and push registration, and failure reports Unauthorized with no message.
     */
    fun onLoginDone(success : Boolean, statusListener : ConnectionStatusListener?)
    {
        if(success)
        {
            log.d("Native login success")
            continueLogin(statusListener)
        }
        else
        {
            log.d("Native login failed")
            statusListener?.onConnectionFailure(ConnectionStatus.Unauthorized, null)
        }
    }

    /**
     * Stops syncing, then waits for the Firebase instance id before clearing anything. The push
     * deregistration is built with the current token and has no result listener; task.result
     * throws when the task failed, and the catch logs that.
     */
    fun logout(completionHandler: () -> Unit) {
        cloudSyncTask.stopTask()

        val instance = FirebaseInstanceId.getInstance()
        instance.instanceId.addOnCompleteListener(
            object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    try {
                        task.result?.token?.let {
                            AndroidNetworking.post(pushDeviceDeregistrationUrl)
                                .addQueryParameter("deviceToken", it)
                                .addHeaders(getAuthorizationHeader(null))
                                .build()
                                .getAsOkHttpResponse(null)
                        }
                    }
                    catch(exception: Exception) {
                        log.i("Failed to retrieve Firebase Instance ID (probably not running in a Google environment): $exception")
                    }

                    // deleteInstanceId is a blocking call, so it runs in a coroutine rather than
                    // in this listener.
                    GlobalScope.launch {
                        FirebaseInstanceId.getInstance().deleteInstanceId()
                    }

                    // The token is cleared before the username, so the cleared value is written
                    // under this user's key; completionHandler runs before the cached companies
                    // and alert rules are deleted.
                    password = ""
                    username = ""
                    mfaToken = ""
                    completionHandler()

                    currentCompany = null
                    val companies = dbHelper.companies
                    // Every cached company and alert rule that has a cloud id is deleted; rows
                    // without one are kept.
                    val companyIds = companies.mapNotNull({it.cloudId}).toSet()
                    dbHelper.deleteCloudObjects("ows_company", companyIds, DbHelper.CloudCompanyColumnId)

                    val alertRules= dbHelper.alertRules
                    val alertRuleIds= alertRules.mapNotNull({it.cloudId}).toSet()
                    dbHelper.deleteCloudObjects("alert_rule", alertRuleIds, DbHelper.AlertRuleColumnId)
            }})
    }

    /**
     * With token "tok" and company "c1" the header is "X-Bearer tok;c1"; with null it is "X-Bearer
     * tok".
     */
    fun getAuthorizationHeader(companyId: String?): Map<String, String> {
        val header = if (companyId == null) password else password + ";" + companyId
        return mapOf("Authorization" to "X-Bearer $header")
    }

    /**
     * Only this request carries CloudAccountRequestTag, so cancelRequest cancels just the client
     * login checks. osArch comes from the JVM property, and osVer is the SDK level number.
     */
    private fun getClientLoginMessageRequest(authorizationHeader: Map<String, String>): ANRequest<out ANRequest<*>> {
        log.d("Attempting Client Login")

        return AndroidNetworking.post(clientLoginMessageUrl)
            .setTag(CloudAccountRequestTag)
            .addQueryParameter(PROTO_VER, if(debugMfa) "-1" else "2")
            .addQueryParameter(OEM, "ACME")
            .addQueryParameter(MFG, "ACME")
            .addQueryParameter(PROD_LINE, "APX")
            .addQueryParameter(PROD, "Mobile-Android")
            .addQueryParameter(SOFT_VER, "2.1.0")
            .addQueryParameter(OS, "Android")
            .addQueryParameter(OS_ARCH, System.getProperty("os.arch"))
            .addQueryParameter(OS_VER, Build.VERSION.SDK_INT.toString())
            .addHeaders(authorizationHeader)
            .build()
    }

    internal fun clientLoginRequestSuccess(response: JSONObject?, statusCallback: ConnectionStatusListener?, completion: (Boolean) -> Unit) {
        var canLogin = false
        var denialMessage: String? = null

        response?.optJSONObject("content")?.let {
            // A missing "content" object counts as a denial. A denial is always reported, with the
            // message only when it is not blank. completion runs in every case.
            canLogin = it.optBoolean("canLogin", false)
            denialMessage = it.optString("message", null)
        }

        log.d("Device can login: ${if (canLogin) "Yes" else "No"}")
        if (!canLogin) {
            statusCallback?.onConnectionFailure(ConnectionStatus.ClientLoginDenied, denialMessage?.takeIf { !it.isBlank() })
        }

        completion(canLogin)
    }

    /**
     * Passes callback as both the success and the failure listener, so the caller hears from
     * company enumeration or device sync. Push registration runs alongside, and its failures are
     * only logged.
     */
    internal fun continueLogin(callback: ConnectionStatusListener?) {
        companyEnumerationRequest(callback, callback)
        BrandingConfig.updateBranding(app, this)

        cloudSyncTask.startTask()

        val instance = FirebaseInstanceId.getInstance()
        instance.instanceId.addOnCompleteListener(
            object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    if (!task.isSuccessful) {
                        log.w("getInstanceId failed: " + task.exception)
                        return
                    }

                    // A successful registration triggers the first alert-rule sync, which needs
                    // the fcmToken stored here.
                    task.result?.token?.let { token ->
                        fcmToken = token
                        registerWithWebServices(token, Build.MODEL, "com.example.app")
                    }
                }
            })
    }

    /**
     * Periodic pass with no success listener; errors go to this object, so an Unauthorized answer
     * ends the session.
     */
    private fun syncCloudAccount() {
        log.v("Syncing cloud account")
        companyEnumerationRequest(null, this)
        syncAlertRules()
    }

    /**
     * On 401 or 403, all cached companies are removed by passing an empty list to the cache
     * update, and then the error is reported; every error goes through onResponseError.
     */
    private fun companyEnumerationRequest(statusListener: ConnectionStatusListener?, errorCallback: ConnectionFailureListener?) {
        log.v("Requesting company enumeration")

        AndroidNetworking.get(companyEnumerationUrl)
                .addHeaders(getAuthorizationHeader(null))
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        companyEnumerationRequestSuccess(response, statusListener)
                    }

                    override fun onError(error: ANError) {
                        if (error.response != null && (error.response.code() == ConnectionStatus.Unauthorized.value || error.response.code() == ConnectionStatus.Forbidden.value)) {
                            // Access was refused, so the cached companies are cleared
                            updateAccountCompanyCache(JSONArray())
                            onResponseError(error, errorCallback)
                        } else
                            onResponseError(error, errorCallback)
                    }
                })
    }

    /**
     * A missing content array is an Error. After the cache update, a single local company is
     * synced on its own; otherwise the selected company is synced, and with neither, the callback
     * succeeds without a device request.
     */
    private fun companyEnumerationRequestSuccess(response: JSONObject?, callback: ConnectionStatusListener?) {
        log.v("Company enumeration request success")
        val companies = response?.optJSONArray("content")
        if (companies != null) {
            log.d("Parsing company enumeration response")
            updateAccountCompanyCache(companies)

            val localCompanies = dbHelper.companies
            val currentCompany = this.currentCompany
            if (localCompanies.count() == 1)
                syncCompanyDevices(localCompanies[0], callback)
            else if (currentCompany != null)
                syncCompanyDevices(currentCompany, callback)
            else
                callback?.onConnectionSuccess()
        } else {
            log.i("Error parsing company enumeration response")
            callback?.onConnectionFailure(ConnectionStatus.Error, null)
        }
    }

    /**
     * The authorization header carries the company's cloud id. A 401 or 403 empties this company's
     * cached NVRs before the error is reported.
     */
    fun syncCompanyDevices(company: CloudCompanyInfo, callback: ConnectionStatusListener?) {
        log.v("Syncing devices for company: " + company.name)
        AndroidNetworking.get(deviceEnumerationUrl)
                .addHeaders(getAuthorizationHeader(company.cloudId))
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        deviceEnumerationRequestSuccess(response, company, callback)
                    }

                    override fun onError(error: ANError) {
                        if (error.response != null && (error.response.code() == ConnectionStatus.Unauthorized.value || error.response.code() == ConnectionStatus.Forbidden.value)) {
                            // Access was refused, so the cached NVRs of this company are cleared
                            updateCloudNvrCache(JSONArray(), company)
                            onResponseError(error, callback)
                        } else
                            onResponseError(error, callback)
                    }
                })
    }

    /**
     * With a null response, neither callback method runs.
     */
    private fun deviceEnumerationRequestSuccess(response: JSONObject?, company: CloudCompanyInfo, callback: ConnectionStatusListener?) {
        log.v("Device enumeration request success")
        try {
            response?.let {
                log.d("Parsing device enumeration response")
                // A response without a "content" array throws here, and the callback gets a
                // failure.
                val devices = it.getJSONArray("content")
                updateCloudNvrCache(devices, company)
                callback?.onConnectionSuccess()
            }
        } catch (e: JSONException) {
            log.w(e.toString())
            callback?.onConnectionFailure(ConnectionStatus.Error, null)
        }
    }

    /**
     * Sends the device name, FCM token and bundle id as query parameters; only a successful
     * response leads on to syncAlertRules.
     */
    private fun registerWithWebServices(deviceToken: String, deviceName: String, bundleId: String) {
        log.d("Registering with web services.\n" +
                "    Token: $deviceToken\n" +
                "    Name: $deviceName\n" +
                "    Bundle: $bundleId")
        AndroidNetworking.post(pushDeviceRegistrationUrl)
                .addQueryParameter("deviceName", deviceName)
                .addQueryParameter("deviceToken", deviceToken)
                .addQueryParameter("applicationBundleId", bundleId)
                .addHeaders(getAuthorizationHeader(null))
                .build()
                .getAsOkHttpResponse(object : OkHttpResponseListener {
                    override fun onResponse(response: Response?) {
                        log.d("Registration successful")
                        syncAlertRules()
                    }

                    override fun onError(error: ANError?) {
                        log.w("Push Notification registration failed: " + error?.errorCode)
                    }
                })
    }

    /**
     * Returns early until continueLogin has stored an FCM token; a response without
     * content.alertRules leaves the cache unchanged.
     */
    private fun syncAlertRules() {
        if (null == fcmToken) {
            log.i("Can't sync alert rules - no FCM token")
            return
        }

        log.d("Syncing alert rules")
        AndroidNetworking.get(pushSubscriptionsUrl)
                .addQueryParameter("deviceToken", fcmToken)
                .addHeaders(getAuthorizationHeader(null))
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        log.d("Subscription request success")

                        response?.optJSONObject("content")?.optJSONArray("alertRules")?.let {
                            updateAlertRuleCache(it)
                        }
                    }

                    override fun onError(error: ANError?) {
                        log.d("Subscription request failed: ${error?.errorCode} - ${error?.errorDetail}")
                    }
                })
    }

    /**
     * Diffs cloud ids against cached ones. For local {A, B} and cloud {B, C}, A is deleted, B is
     * kept and renamed if needed, and C is added. An empty array, as passed on 401 or 403, deletes
     * every cached company that has a cloud id. Entries without an id are logged and skipped.
     */
    private fun updateAccountCompanyCache(cloudCompanies: JSONArray) {
        log.v("Updating cloud companies")
        val localCompanies = dbHelper.companies
        val localCompanyIds = localCompanies.mapNotNull({it.cloudId}).toSet()
        val cloudCompanyIds = HashSet<String>()
        val count = cloudCompanies.length()
        for (i in 0 until count) {
            try {
                cloudCompanyIds.add(cloudCompanies.getJSONObject(i).getString("id"))
            } catch (e: JSONException) {
                log.w(e.toString())
            }

        }
        val deletedCompanyIds = localCompanyIds.subtract(cloudCompanyIds)
        dbHelper.deleteCloudObjects("ows_company", deletedCompanyIds, DbHelper.CloudCompanyColumnId)

        // Kept ids are the local ids minus the deleted ones, which are the ids present both
        // locally and in the cloud.
        val modifiedCompanyIds = HashSet(localCompanyIds)
        modifiedCompanyIds.removeAll(deletedCompanyIds)
        updateExistingCloudObjectInfo(filterCloudObjectsForObjectIds(cloudCompanies, modifiedCompanyIds), localCompanies)

        val newCompanyIds = HashSet(cloudCompanyIds)
        newCompanyIds.removeAll(modifiedCompanyIds)
        addCloudCompanies(filterCloudObjectsForObjectIds(cloudCompanies, newCompanyIds))
    }

    /**
     * Each entry needs an id and a name; if one is missing, that company alone is logged and
     * skipped.
     */
    private fun addCloudCompanies(newCompanies: JSONArray) {
        for (discoveredCompany in newCompanies) {
            try {
                dbHelper.addCloudCompany(discoveredCompany.getString("id"), discoveredCompany.getString("name"))
            } catch (e: JSONException) {
                log.w(e.toString())
            }

        }
    }

    /**
     * Works like the company update, but deletion and addition use only devices that pass
     * filterNvrsByPermissions. For local {N1, N2} and cloud N1 with VIDEO_LIVE, N2 without
     * permission tags and N3 with VIDEO_SEARCH, N2 is deleted, N1 is updated and N3 is added.
     */
    private fun updateCloudNvrCache(cloudNvrs: JSONArray, company: CloudCompanyInfo) {
        log.v("updateCloudNvrCache")
        val localNvrs = dbHelper.getCloudNvrs(company)
        val localNvrIds = localNvrs.map({it.cloudId}).toSet()

        val cloudNvrIdsFiltered = filterNvrsByPermissions(cloudNvrs)

        val deletedNvrIds = HashSet(localNvrIds)
        deletedNvrIds.removeAll(cloudNvrIdsFiltered)
        dbHelper.deleteCloudObjects("oe_site", deletedNvrIds, DbHelper.NvrColumnDeviceId)

        val modifiedNvrIds = HashSet(localNvrIds)
        modifiedNvrIds.removeAll(deletedNvrIds)

        updateExistingCloudObjectInfo(filterCloudObjectsForObjectIds(cloudNvrs, modifiedNvrIds), localNvrs)

        val newNvrIds = HashSet(cloudNvrIdsFiltered)
        newNvrIds.removeAll(modifiedNvrIds)
        addCloudNvrs(filterCloudObjectsForObjectIds(cloudNvrs, newNvrIds), company)
    }

    /**
     * Returns ids of devices whose permissionTags hold VIDEO_LIVE or VIDEO_SEARCH. getJSONArray
     * throws on a missing key, so such a device is logged and left out, as is one with an empty
     * tag list. The test is a substring search over the array's JSON text.
     */
    private fun filterNvrsByPermissions(cloudDevices: JSONArray): Set<String> {
        val cloudNvrIdsFiltered = HashSet<String>()

        val count = cloudDevices.length()
        for (i in 0 until count) {
            try {
                val device = cloudDevices.getJSONObject(i)

                val perms = device.getJSONArray("permissionTags") ?: continue

                if (perms.length() == 0)
                    continue

                val permStr = perms.toString()
                if (permStr.contains("VIDEO_LIVE") || permStr.contains("VIDEO_SEARCH"))
                    cloudNvrIdsFiltered.add(device.getString("id"))
            } catch (e: JSONException) {
                log.w(e.toString())
            }
        }

        return cloudNvrIdsFiltered
    }

    /**
     * An int rvtSeconds is required along with id and name; otherwise that device is logged and
     * skipped.
     */
    private fun addCloudNvrs(newNvrs: JSONArray, company: CloudCompanyInfo) {
        for (discoveredNvr in newNvrs) {
            try {
                dbHelper.addCloudNvr(discoveredNvr.getString("id"), company, discoveredNvr.getString("name"), discoveredNvr.getInt("rvtSeconds"))
            } catch (e: JSONException) {
                log.w(e.toString())
            }

        }
    }

    /**
     * Applies the same three-way diff to alert rules, ignoring cached rules with a blank cloud id.
     * After kept rules are updated, every cached rule still flagged needsUpdate is re-read from
     * the database and sent to the server before new rules are added.
     */
    private fun updateAlertRuleCache(alertRules: JSONArray) {
        log.d("Updating alert rules")
        val localAlertRules = dbHelper.alertRules
        val localAlertRuleIds = localAlertRules.filter { !it.cloudId.isNullOrBlank() }.mapNotNull({it.cloudId}).toSet()
        val cloudAlertRuleIds = HashSet<String>()

        for (discoveredRule in alertRules) {
            discoveredRule.optString("id")?.let {
                cloudAlertRuleIds.add(it)
            }
        }

        val deletedAlertRuleIds = localAlertRuleIds.subtract(cloudAlertRuleIds)
        log.d("Deleting alert rules: $deletedAlertRuleIds")
        dbHelper.deleteCloudObjects("alert_rule", deletedAlertRuleIds, DbHelper.AlertRuleColumnId)

        val modifiedAlertRuleIds = HashSet(localAlertRuleIds)
        modifiedAlertRuleIds.removeAll(deletedAlertRuleIds)

        updateExistingCloudObjectInfo(filterCloudObjectsForObjectIds(alertRules, modifiedAlertRuleIds), localAlertRules)
        updateAlertRuleOptOut(dbHelper.alertRules.filter { it.needsUpdate }.toSet())

        val newAlertRuleIds = HashSet(cloudAlertRuleIds)
        newAlertRuleIds.removeAll(modifiedAlertRuleIds)
        addAlertRules(filterCloudObjectsForObjectIds(alertRules, newAlertRuleIds))
    }

    private fun addAlertRules(alertRules: JSONArray) {
        log.d("Adding new alert rules: $alertRules")
        for (discoveredRule in alertRules) {
            try {
                dbHelper.addAlertRule(discoveredRule.getString("id"), discoveredRule.getString("name"), discoveredRule.getBoolean("enabled"))
            } catch (e: JSONException) {
                log.w(e.toString())
            }
        }
    }

    /**
     * Sends one POST per rule, with body {id, enabled} and the FCM token; only a successful
     * response clears needsUpdate on that object, and a failure leaves the flag set.
     */
    fun updateAlertRuleOptOut(updatedRules: Set<AlertRuleInfo>) {
        updatedRules.forEach {
            val body = JSONObject(mapOf(
                    "id" to it.cloudId,
                    "enabled" to it.enabled
            ))

            AndroidNetworking.post(pushSubscriptionsUrl)
                    .addHeaders(getAuthorizationHeader(null))
                    .addQueryParameter("deviceToken", fcmToken)
                    .addJSONObjectBody(body)
                    .build()
                    .getAsOkHttpResponse(object : OkHttpResponseListener {
                        override fun onResponse(response: Response?) {
                            log.d("Opt-out successful - clearing update flag")
                            it.needsUpdate = false
                        }
                        override fun onError(anError: ANError?) {
                            log.i("Opt-out request failed: $anError")
                        }
                    })
        }
    }

    /**
     * The input holds only entries whose ids are cached, so first finds a match; first throws if
     * there is none, and that is not caught here. Names are copied for every type, rvtSeconds for
     * NVRs, and the cloud enabled state for alert rules.
     */
    private fun <T> updateExistingCloudObjectInfo(existingCloudObjects: JSONArray, cachedCloudObjects: Collection<T>) where T: CloudObject, T: MutableNamedItem {
        val count = existingCloudObjects.length()
        for (i in 0 until count) {
            try {
                val existingCloudObject = existingCloudObjects.getJSONObject(i)
                val cloudId = existingCloudObject.getString("id")
                val cachedCloudObject = cachedCloudObjects.first({it.cloudId == cloudId})
                val existingCloudObjectName = existingCloudObject.getString("name")
                if (cachedCloudObject.name != existingCloudObjectName)
                    cachedCloudObject.name = existingCloudObjectName

                if (cachedCloudObject is CloudNvrInfo) {
                    val existingCloudNvrRvt = existingCloudObject.getInt("rvtSeconds")
                    if (cachedCloudObject.rvt != existingCloudNvrRvt) {
                        cachedCloudObject.rvt = existingCloudNvrRvt
                    }
                }

                if(cachedCloudObject is AlertRuleInfo)
                {
                    val enabled = existingCloudObject.getBoolean("enabled")
                    // The server's enabled value is taken only when no local change is pending and
                    // snoozeTimeout is 0, so a local toggle or snooze is not overwritten.
                    if(!cachedCloudObject.needsUpdate && cachedCloudObject.snoozeTimeout == 0 && cachedCloudObject.enabled != enabled)
                    {
                        cachedCloudObject.enabled = enabled
                        cachedCloudObject.needsUpdate = false
                    }
                }
            } catch (e: JSONException) {
                log.w(e.toString())
            }

        }
    }

    /**
     * An empty id set returns an empty array without scanning; entries without an id are logged
     * and left out.
     */
    private fun filterCloudObjectsForObjectIds(cloudObjects: JSONArray, objectIds: Set<String?>): JSONArray {
        val outObjects = JSONArray()

        if (objectIds.count() > 0) {
            val count = cloudObjects.length()
            for (i in 0 until count) {
                try {
                    val cloudObject = cloudObjects.getJSONObject(i)
                    if (objectIds.contains(cloudObject.getString("id"))) {
                        outObjects.put(cloudObject)
                    }
                } catch (e: JSONException) {
                    log.w(e.toString())
                }

            }
        }

        return outObjects
    }

    /**
     * A 401 is refined through WWW-Authenticate, matched case-insensitively; X-MFA-CONFIG is
     * tested first because it also contains X-MFA. Any other status, or a missing response, is
     * reported as Error.
     */
    internal fun onResponseError(error: ANError?, callback: ConnectionFailureListener?) {
        error?.response?.let {
            if (it.code() == ConnectionStatus.Unauthorized.value) {
                val auth = error.response.header("WWW-Authenticate")

                var status = ConnectionStatus.Unauthorized
                if (auth != null) {
                    if (auth.contains("X-MFA-CONFIG", true))
                        status = ConnectionStatus.MfaConfig
                    else if (auth.contains("X-MFA", true))
                        status = ConnectionStatus.MfaChallenge
                }

                callback?.onConnectionFailure(status, null)
                return
            }
        }

        callback?.onConnectionFailure(ConnectionStatus.Error, null)
    }

    override fun cancelRequest() {
        AndroidNetworking.forceCancel(CloudAccountRequestTag)
    }

    /**
     * Only Unauthorized acts here: sync stops and the token is cleared, which leaves loginState
     * Expired and runs native init with an empty token, and then each sync failure listener is
     * told. Other statuses are ignored.
     */
    override fun onConnectionFailure(status: ConnectionStatus, message: String?) {
        if (status == ConnectionStatus.Unauthorized) {
            cloudSyncTask.stopTask()
            password = ""
            syncFailureListeners.forEach {
                it.onSyncFailure()
            }
        }
    }

    companion object {
        private val log = Logger(CloudAccount::class.java.simpleName)

        /**
         * Appended to cloudApiRoot; the device path already carries its own query string.
         */
        private const val CompanyEnumerationPath = "/api/companies"
        private const val DeviceEnumerationPath = "/api/devices?prodLine=Apx&ptags=1"
        private const val ClientLoginMessagePath = "/api/client/login/message"
        private const val PushNotificationRegistrationPath = "/api/push/deviceRegistration"
        private const val PushNotificationDeregistrationPath = "/api/push/deviceDeregistration"
        private const val PushNotificationSubscriptionsPath = "/api/push/subscriptions"

        private const val CloudAccountRequestTag = "cloudAccountRequest"

        /**
         * Legacy preference keys that init migrates or removes.
         */
        private const val LoginMethodKey = "cloud_login_type"
        private const val DebugStagingKey = "debug_staging_api"
        private const val DebugTestingKey = "debug_testing_api"
        private const val CloudApiTargetKey = "cloud_api_target"
        private const val DebugCloudSyncKey = "debug_ows_sync_interval"
        private const val DebugMfaKey = "debug_ows_mfa"
        /**
         * Intervals given to ScheduledTask for debug and normal sync.
         */
        private const val SyncIntervalDebug = 10000L
        private const val SyncIntervalDefault = 60000L
        private const val MfaLoginTokenKey = "mfa_login_token"
        private const val USERNAME_KEY = "ows_username"

        // Query parameter names of the client login message request
        private const val PROTO_VER = "protoVer"
        private const val OEM = "oem"
        private const val MFG = "mfg"
        private const val PROD_LINE = "prodLine"
        private const val PROD = "prod"
        private const val SOFT_VER = "softVer"
        private const val OS = "os"
        private const val OS_ARCH = "osArch"
        private const val OS_VER = "osVer"
    }
}
