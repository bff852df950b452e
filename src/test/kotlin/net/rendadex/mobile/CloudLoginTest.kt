/*
 * Drives the app's cloud login through its real screens under Robolectric against the test host's
 * cloud server, then checks the screens, the server's recorded requests, the stored preferences
 * and CloudAccount's login state. CloudAppTest holds the shared steps: fields looked up by
 * resource id name, logIn filling the two-step form, storeToken seeding a login before launch, and
 * waitFor settling the host until a condition holds. resetCloud reloads the cloud data from its
 * JSON file and clears the recorded traffic before each test, and the companion stops the cloud
 * server after the class. Most tests launch, wait for LoginActivity, act on the form, then wait
 * for the screen that follows.
 */
package net.rendadex.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import com.androidnetworking.error.ANError
import com.google.gson.Gson
import java.io.File
import java.net.URL
import net.rendadex.mobile.cloud.CloudAccount
import net.rendadex.mobile.cloud.CloudAccount.CloudLoginState
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.net.ConnectionFailureListener
import net.rendadex.mobile.net.ConnectionStatus
import net.rendadex.mobile.net.ConnectionStatusListener
import net.rendadex.mobile.ui.MainActivity
import net.rendadex.mobile.ui.cloud.CloudLoginForm
import net.rendadex.mobile.ui.cloud.CloudSettingsActivity
import net.rendadex.mobile.ui.login.LoginActivity
import net.rendadex.mobile.util.PasswordUtil
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.cloud.CloudData
import stubs.cloud.CloudServer

/**
 * The cloud tests' helpers. The login form's buttons act on touches, not clicks (host.touch); the
 * settings form has no hints, so fields are found by id name.
 */
abstract class CloudAppTest : AppTest() {
    /**
     * These are getters, so each read asks Koin again and reaches the objects of the app that is
     * running now, not those of an earlier test.
     */
    val db get() = get<DbHelper>()
    val account get() = get<CloudAccount>()
    val prefs get() = get<APXApplication>().getSharedPreferences("oe_prefs", Context.MODE_PRIVATE)
    /**
     * Matches on the end of the path, so the nested device paths such as
     * "/device/login/dev-solo1/localImg" are told apart by their last segments; the list keeps the
     * server's list order.
     */
    fun requests(path: String) = cloudServer.requests.filter { it.path.endsWith(path) }

    /**
     * When the condition never comes true, the failure message carries the top screen and every
     * text on it, which is what makes a timed-out wait readable.
     */
    fun waitFor(done: () -> Boolean) = assertTrue("${host.top}: ${host.texts()}", host.settle(done = done))

    /**
     * The id is resolved by name in the top screen's package; a name with no matching view in that
     * screen ends in a NullPointerException from the !!.
     */
    fun field(id: String): EditText = host.top.findViewById<EditText>(host.top.resources.getIdentifier(id, "id", host.top.packageName))!!

    /** Email, Next, password, "Log in to …" on the form in front. */
    fun logIn(email: String, password: String) {
        field("cloud_login_username_edittext").setText(email)
        host.touch("Next")
        // The password field only shows once the answer to Next has come back (see
        // providerAnswerWithoutListAsksForThePassword), so filling it earlier would act on a
        // hidden field.
        waitFor { field("cloud_login_password_edittext").isShown }
        field("cloud_login_password_edittext").setText(password)
        host.touch("Log in to Web Services")
    }

    /** The token as a login stores it, before the app starts. */
    fun storeToken(email: String, token: String) {
        // Same layout a login leaves behind: the email under "ows_username" and the token,
        // encrypted with the email, under the email itself; commit writes it synchronously so the
        // app reads it at launch.
        prefs.edit().putString("ows_username", email).putString(email, PasswordUtil.encrypt(token, email)).commit()
    }

    @Before
    fun resetCloud() {
        // Reloaded from the file on each run because tests change accounts in place (cleared alert
        // rules, an emptied denial, a changed password); the assignment takes the same lock the
        // tests hold when they edit the data.
        val fresh = Gson().fromJson(File("stubs/cloud/cloud-data.json").readText(), CloudData::class.java)
        val data = cloudServer.data
        synchronized(data) { data.accounts = fresh.accounts; data.companies = fresh.companies; data.branding = fresh.branding }
        // Cleared so counts such as a single "/login/message" request or a single device
        // registration see only the current test's traffic.
        cloudServer.requests.clear()
        cloudServer.registrations.clear()
        cloudServer.sentMfaCodes.clear()
    }

    fun launch() {
        host.launchApp()
        host.settle(500)
    }

    companion object {
        /**
         * The cloud stand-in stops after each cloud test class: a test that doesn't start it finds no
         * cloud (a company list restored while logged out would otherwise be refused and emptied).
         */
        @JvmStatic
        @AfterClass
        fun stopCloud() = AppHost.stopCloudServer()
    }
}

class CloudLoginTest : CloudAppTest() {
    @Test
    fun logInOnTheLoginScreen() {
        launch()
        waitFor { host.top is LoginActivity }
        logIn("user@example.com", "secret1")
        waitFor { host.top is MainActivity && "North Plant" in host.texts() }
        assertTrue(host.texts().containsAll(listOf("North Plant", "South Office")))
        val token = CloudServer.nativeToken("user@example.com", "secret1")
        // Exactly one login request went out, and it carried a Basic header; the password form
        // does not send a bearer token.
        assertEquals(listOf("Basic dXNlckBleGFtcGxlLmNvbTpzZWNyZXQx"), requests("/login/message").map { it.headers["Authorization"] })
        // The preference under the email is not the token itself, yet decrypts with the email back
        // to the server's token.
        assertNotEquals(token, prefs.getString("user@example.com", null))
        assertEquals(token, PasswordUtil.decrypt(prefs.getString("user@example.com", null), "user@example.com"))
        assertEquals(CloudLoginState.LoggedIn, account.loginState)
    }

    @Test
    fun logInFromCloudSettings() {
        // A local NVR added before launch must still be listed next to the cloud NVR once the
        // login from settings finishes.
        db.addLocalNvr("Office", "127.0.0.1", 1, "admin", "admin123", false)
        launch()
        host.menu("Web Services")
        assertTrue(host.top is CloudSettingsActivity)
        logIn("solo@example.com", "secret2")
        waitFor { host.top is MainActivity && "Shop NVR" in host.texts() }
        assertTrue(host.texts().containsAll(listOf("Shop NVR", "Office")))
    }

    @Test
    fun oneCompanyWithoutAlertRulesListsItsNvrOnceAndDraws() {
        // Empties this account's alert rules under the data lock so the login runs with none.
        synchronized(cloudServer.data) { cloudServer.data.accounts.first { it.email == "solo@example.com" }.alertRules.clear() }
        launch()
        waitFor { host.top is LoginActivity }
        logIn("solo@example.com", "secret2")
        waitFor { host.top is MainActivity && "Shop NVR" in host.texts() }
        assertEquals(1, host.texts().count { it == "Shop NVR" })
        val view = host.top.window.decorView
        // Drawing the whole window into a bitmap runs the list's drawing code; the test passes as
        // long as nothing throws.
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun formChecksAndRefusals() {
        launch()
        waitFor { host.top is LoginActivity }
        field("cloud_login_username_edittext").setText("not an email")
        host.touch("Next")
        // A malformed email is caught on the form: Next sets the valid-email error on the username
        // field.
        assertEquals(string(R.string.cloud_settings_valid_email), field("cloud_login_username_edittext").error)
        logIn("user@example.com", "wrong")
        waitFor { string(R.string.unauthorized) in host.texts() }
        host.tap("OK")
        // A blank password: waiting for the second "/providers" request gives this touch time to
        // act, and the login count staying at 1 (the wrong-password attempt) shows no login went
        // out for it.
        field("cloud_login_password_edittext").setText(" ")
        host.touch("Log in to Web Services")
        waitFor { requests("/providers").size == 2 }
        assertEquals(1, requests("/login/message").size)
        field("cloud_login_username_edittext").setText("denied@example.com")
        field("cloud_login_password_edittext").setText("secret7")
        host.touch("Log in to Web Services")
        // The server's own denial text is shown as it stands, and the account stays logged out.
        waitFor { "This account is suspended. Contact your administrator." in host.texts() }
        assertEquals(CloudLoginState.LoggedOut, account.loginState)
    }

    @Test
    fun mfaSetupOpensTheBrowser() {
        launch()
        waitFor { host.top is LoginActivity }
        logIn("setup@example.com", "secret4")
        waitFor { host.dialog != null && "Set up" in host.texts() }
        host.tap("Set up")
        // The browser opens on the server's enable page; host.external holds the intents that
        // leave the app, and single() requires exactly one.
        assertEquals("https://cloud.example/login/2sv/enable", host.external.single().dataString)
    }

    @Test
    fun mfaCodeLogsIn() {
        launch()
        waitFor { host.top is LoginActivity }
        logIn("mfa@example.com", "secret3")
        waitFor { string(R.string.mfa_message_format, 6) in host.texts() }
        host.tap("Resend")
        // A wrong code keeps the dialog and shows the invalid-code text; "123456" is the code this
        // server accepts.
        host.type("mfa_login_verification", "000000")
        host.tap("Verify")
        waitFor { string(R.string.mfa_login_invalid_code) in host.texts() }
        host.type("mfa_login_verification", "123456")
        host.tap("Verify")
        waitFor { host.top is MainActivity && "Shop NVR" in host.texts() }
        assertEquals(2, cloudServer.sentMfaCodes.size)
        assertEquals(listOf(null, "alt=1"), requests("/gencode").map { it.query })
        // Two logins: the first draws the MFA challenge, the second carries an X-MFA-Token
        // starting with "mfa-".
        assertEquals(2, requests("/login/message").size)
        assertTrue(requests("/login/message").last().headers["X-MFA-Token"]!!.startsWith("mfa-"))
    }

    @Test
    fun denialWithoutMessageIsReported() {
        // With no denial text from the server, the screen falls back to the generic login-denied
        // string.
        synchronized(cloudServer.data) { cloudServer.data.accounts.first { it.email == "denied@example.com" }.denied = "" }
        launch()
        waitFor { host.top is LoginActivity }
        logIn("denied@example.com", "secret7")
        waitFor { string(R.string.connection_status_login_denied) in host.texts() }
        var outcome: Any? = null
        // A direct token login for the same account reports ClientLoginDenied; a success would set
        // outcome to true and fail the assertion.
        account.tokenLogin("denied@example.com", CloudServer.nativeToken("denied@example.com", "secret7"), object : ConnectionStatusListener {
            override fun onConnectionSuccess() { outcome = true }
            override fun onConnectionFailure(status: ConnectionStatus, message: String?) { outcome = status }
        })
        waitFor { outcome != null }
        assertEquals(ConnectionStatus.ClientLoginDenied, outcome)
    }

    @Test
    fun providerAnswerWithoutListAsksForThePassword() {
        launch()
        waitFor { host.top is LoginActivity }
        val form = AppHost.find(host.top.window.decorView) { it is CloudLoginForm }!!
        // Calls the form's private answer handler by reflection with an empty JSON object: an
        // answer without a provider list falls back to asking for the password.
        CloudLoginForm::class.java.getDeclaredMethod("onIdentityProviderResponse", JSONObject::class.java)
            .apply { isAccessible = true }.invoke(form, JSONObject("{}"))
        waitFor { field("cloud_login_password_edittext").isShown }
    }

    /** Does what a WebView does with the provider's page: follows its link, offering it to the client first. */
    private fun signInAtProvider() {
        val web = host.dialog!!.findViewById<WebView>(R.id.identity_provider_webview)!!
        // The WebView's shadow only records the URL it was told to load, so the page is fetched
        // here and its first href taken as the provider's sign-in link.
        val page = URL(shadowOf(web).lastLoadedUrl).readText()
        val link = Uri.parse(Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1])
        val request = object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the app's WebViewClient took the link itself instead of letting the WebView
        // load it; settle(0) then runs the work that follows.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request))
        host.settle(0)
    }

    @Test
    fun identityProviderLogsIn() {
        launch()
        waitFor { host.top is LoginActivity }
        field("cloud_login_username_edittext").setText("sso@example.com")
        host.touch("Next")
        waitFor { host.dialog?.findViewById<WebView>(R.id.identity_provider_webview) != null }
        signInAtProvider()
        waitFor { host.top is MainActivity && "Shop NVR" in host.texts() }
        // Exactly one login, carrying the bearer token the provider handed back, which starts with
        // "tok-".
        assertTrue(requests("/login/message").single().headers["Authorization"]!!.startsWith("X-Bearer tok-"))
    }

    @Test
    fun severalProvidersOfferAChooser() {
        launch()
        waitFor { host.top is LoginActivity }
        field("cloud_login_username_edittext").setText("multi@example.com")
        host.touch("Next")
        waitFor { "Corporate ADFS" in host.texts() }
        // The chooser heads its list with "Log in with" and offers the cloud's own login next to
        // each provider; tapping a provider opens its sign-in page as with a single provider.
        assertTrue(host.texts().containsAll(listOf("Log in with", "Rendadex Cloud")))
        host.tap("Corporate ADFS")
        waitFor { host.dialog?.findViewById<WebView>(R.id.identity_provider_webview) != null }
        signInAtProvider()
        waitFor { host.top is MainActivity && "Gate NVR" in host.texts() }
    }

    @Test
    fun logOutFromCloudSettings() {
        storeToken("user@example.com", CloudServer.nativeToken("user@example.com", "secret1"))
        launch()
        // Waiting for both alert rules as well as the list makes sure the login's sync has
        // finished before logging out.
        waitFor { "North Plant" in host.texts() && db.alertRules.size == 2 }
        host.menu("Rendadex Cloud")
        assertTrue(host.top is CloudSettingsActivity)
        assertTrue(host.texts().toString(), host.texts().contains("user@example.com"))
        // The one device registration made at login; logging out must deregister that same device
        // token.
        val fcm = cloudServer.registrations.keys.single()
        host.touch("Log out of Rendadex Cloud")
        waitFor { "Next" in host.texts() && db.companies.isEmpty() }
        assertEquals(fcm, requests("/deviceDeregistration").single().query!!.substringAfter("deviceToken="))
        assertTrue(db.companies.isEmpty() && db.alertRules.isEmpty())
        assertEquals(CloudLoginState.LoggedOut, account.loginState)
        // Logout leaves "ows_username" as an empty string instead of removing the key.
        assertEquals("", prefs.getString("ows_username", null))
        host.back()
        waitFor { host.top is LoginActivity }
        // Back from settings lands on LoginActivity with two screens on the stack.
        assertEquals(2, host.stack.size)
        assertTrue(host.texts().contains(string(R.string.login_screen_message, "Rendadex Cloud")))
        assertEquals(0xFF243B53.toInt(), (host.top.findViewById<View>(R.id.login_activity_layout)!!.background as ColorDrawable).color)
    }

    @Test
    fun mfaHeadersChooseTheStatus() {
        launch()
        fun status(code: Int, auth: String?): ConnectionStatus? {
            // Builds a bare OkHttp response with the given code and, when auth is not null, a
            // WWW-Authenticate header; the status stays null if onResponseError reports nothing.
            val response = Response.Builder().request(Request.Builder().url("https://cloud.example/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("-").apply { auth?.let { header("WWW-Authenticate", it) } }.build()
            var got: ConnectionStatus? = null
            account.onResponseError(ANError(code, "", "responseFromServerError", response), object : ConnectionFailureListener {
                override fun onConnectionFailure(status: ConnectionStatus, message: String?) { got = status }
            })
            return got
        }
        assertEquals(ConnectionStatus.MfaConfig, status(401, "X-MFA-CONFIG realm=\"cloud\""))
        // The lowercase scheme still means a challenge, so the scheme is matched without regard to
        // case; a 500 stays Error even with an MFA scheme, so only 401 answers are sorted by this
        // header.
        assertEquals(ConnectionStatus.MfaChallenge, status(401, "x-mfa realm=\"cloud\""))
        assertEquals(ConnectionStatus.Unauthorized, status(401, "Basic realm=\"cloud\""))
        assertEquals(ConnectionStatus.Unauthorized, status(401, null))
        assertEquals(ConnectionStatus.Error, status(500, "X-MFA"))
    }

    @Test
    fun loginStates() {
        launch()
        assertEquals(CloudLoginState.LoggedOut, account.loginState)
        val listener = object : ConnectionStatusListener {
            var outcome: Any? = null
            override fun onConnectionSuccess() { outcome = true }
            // Records the message when one comes, otherwise the status or true, so one field tells
            // all three outcomes apart.
            override fun onConnectionFailure(status: ConnectionStatus, message: String?) { outcome = message ?: status }
        }
        account.tokenLogin("denied@example.com", CloudServer.nativeToken("denied@example.com", "secret7"), listener)
        waitFor { listener.outcome != null }
        assertEquals("This account is suspended. Contact your administrator.", listener.outcome)
        // A refused token login leaves the state Expired, whereas the refused form login in
        // formChecksAndRefusals stays LoggedOut.
        assertEquals(CloudLoginState.Expired, account.loginState)
        listener.outcome = null
        account.tokenLogin("solo@example.com", CloudServer.nativeToken("solo@example.com", "secret2"), listener)
        waitFor { listener.outcome != null }
        assertEquals(true, listener.outcome)
        assertEquals(CloudLoginState.LoggedIn, account.loginState)
        var done = false
        account.logout { done = true }
        waitFor { done }
        assertEquals(CloudLoginState.LoggedOut, account.loginState)
    }
}
