/*
 * Hosts the cloud account sign-in panel: it shows a username and password form, validates it, and
 * then starts a password login or a sign-in through an external identity provider. initialize
 * builds the form from the layout and attributes, and then every change of screen state goes
 * through configureView, which reads the username and password fields of the class. The login
 * button first checks the email and, while the password is blank, asks the server which identity
 * providers apply to that user. The response then leads to the password step, a web sign-in
 * dialog, or a choice between providers. Network errors from both requests end in onErrorResponse,
 * which shows a status dialog.
 */
package net.rendadex.mobile.ui.cloud

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Patterns
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import net.rendadex.mobile.R
import net.rendadex.mobile.cloud.CloudAccount
import net.rendadex.mobile.cloud.CloudLoginManager
import net.rendadex.mobile.model.IdentityProviderInfo
import net.rendadex.mobile.model.IdentityProviderType
import net.rendadex.mobile.net.ConnectionStatus
import net.rendadex.mobile.ui.SupportToolsActivity
import net.rendadex.mobile.ui.util.TouchInterceptLinearLayout
import net.rendadex.mobile.ui.util.ValidatedEditText
import net.rendadex.mobile.util.AppResources
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.NotificationDialogs
import net.rendadex.mobile.util.extensions.iterator

import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The stored username and password are copied from the injected CloudAccount at construction, and
 * after that they change only through logout, the email watcher and the login button.
 */
class CloudLoginForm : ConstraintLayout, KoinComponent {

    /**
     * Maps the integer formStyle attribute to a look: 0 gives the normal login form and 1 gives
     * the compact settings form.
     */
    private enum class Style(val value: Int) {
        Login(0),
        Settings(1);

        companion object {
            /**
             * Lookup from attribute value to constant, so fromInt returns null for any number that
             * is not defined.
             */
            private val map = Style.values().associateBy(Style::value)
            fun fromInt(type: Int) = map[type]
        }
    }

    /**
     * Shapes the login button and the password row: None shows a "next" step with the password
     * hidden, and WebServices shows the password and a labelled login button.
     */
    internal enum class CloudLoginMethod {
        None,
        WebServices,
        IdentityProvider,
    }

    companion object {
        private val log = Logger(CloudLoginForm::class.java.simpleName)
        /**
         * Appended to the cloud API root to list the identity providers for a user.
         */
        private const val IdentityProviderPath = "/api/fidm/providers"
    }

    /**
     * Is true only while the username field has focus and has not been edited yet, so the first
     * edit after focusing resets the form once.
     */
    private var watchEmailChanges = false
    /**
     * Passed as the long-press callback of the button group to open the support tools screen.
     */
    private val showSupportTools = {
        val intent = Intent(context, SupportToolsActivity::class.java)
        context.startActivity(intent)
    }

    internal val appResources: AppResources by inject()
    internal val cloudAccount: CloudAccount by inject()
    /**
     * Concatenates the two strings as they are, so a root ending in "/" would give a doubled
     * slash.
     */
    private fun getIdentityProviderUrl() = cloudAccount.cloudApiRoot + IdentityProviderPath

    /**
     * Stays Login unless the formStyle attribute selects Settings in initialize.
     */
    private var style = Style.Login
    /**
     * These values feed configureView, which copies them into the fields, so they must be set
     * before initialize runs.
     */
    private var username = ""
    private var password = ""

    /**
     * Both constructors load the stored credentials before initialize, because its last step,
     * configureView, writes them into the fields.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        style = Style.Login
        username = cloudAccount.username
        password = cloudAccount.password
        initialize(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        style = Style.Login
        username = cloudAccount.username
        password = cloudAccount.password
        initialize(context, attrs)
    }

    /**
     * Inflates the layout into this view, applies styling, wires validators and listeners, and
     * then draws the form for the account's current login state.
     */
    private fun initialize(context: Context, attrs: AttributeSet) {
        inflate(context, R.layout.cloud_login_form_view, this)

        // Returning true from these touch handlers consumes every event, so the button's own click
        // handling never runs and the action fires only on ACTION_UP.
        findViewById<Button>(R.id.cloud_login_button).setOnTouchListener { _, event ->
            loginButtonTouch(event)
        }

        findViewById<Button>(R.id.cloud_logout_button).setOnTouchListener { _, event ->
            logoutButtonTouch(event)
        }

        findViewById<Button>(R.id.cloud_logout_button).text =
            context.getString(R.string.cloud_settings_logout, appResources.webServicesName)

        // The typed array must be recycled, and the finally block makes sure this happens even if
        // a lookup throws.
        context.theme.obtainStyledAttributes(attrs, R.styleable.CloudLoginForm, 0, 0).apply {
            try {
                findViewById<Button>(R.id.cloud_login_button).setBackgroundColor(appResources.loginButtonBackgroundColor)
                findViewById<Button>(R.id.cloud_login_button).setTextColor(appResources.loginButtonTextColor)
                // Falls back to Login when the attribute is missing or holds a value Style does
                // not define.
                style = Style.fromInt(getInt(R.styleable.CloudLoginForm_formStyle, Style.Login.value)) ?: Style.Login
                if (style == Style.Settings) {
                    findViewById<ConstraintLayout>(R.id.cloud_login_credentials).setBackgroundColor(Color.TRANSPARENT)
                    findViewById<Group>(R.id.cloud_login_style_group).visibility = View.GONE
                    findViewById<TextView>(R.id.cloud_login_username_textview).visibility = View.VISIBLE
                    findViewById<ValidatedEditText>(R.id.cloud_login_username_edittext).hint = null
                    findViewById<ValidatedEditText>(R.id.cloud_login_password_edittext).hint = null
                    findViewById<ValidatedEditText>(R.id.cloud_login_username_edittext).setTextColor(Color.WHITE)
                    findViewById<ValidatedEditText>(R.id.cloud_login_password_edittext).setTextColor(Color.WHITE)
                }
            } finally {
                recycle()
            }
        }

        // Holding the button group for the delay opens the support tools
        findViewById<TouchInterceptLinearLayout>(R.id.login_button_group).delayTimeMs = 5000
        findViewById<TouchInterceptLinearLayout>(R.id.login_button_group).callback = showSupportTools

        findViewById<ValidatedEditText>(R.id.cloud_login_username_edittext).apply {
            setValidator { text ->
                val valid = text.matches(Regex(Patterns.EMAIL_ADDRESS.pattern()))
                if (!valid) {
                    error = context.getString(R.string.cloud_settings_valid_email)
                }
                valid
            }
            // Gaining focus arms the watcher and losing it disarms it, so text set while unfocused
            // does not reset the form.
            setOnFocusChangeListener { _, hasFocus -> watchEmailChanges = hasFocus }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                // Clears the stored credentials and returns the form to its first step.
                // configureView runs while the flag is still true, so the username field keeps
                // what the user typed instead of being overwritten with "".
                override fun afterTextChanged(s: Editable) {
                    if (watchEmailChanges) {
                        username = ""
                        password = ""
                        configureView(CloudAccount.CloudLoginState.LoggedOut, CloudLoginMethod.None)
                        watchEmailChanges = false
                    }
                }
            })
        }

        findViewById<ValidatedEditText>(R.id.cloud_login_password_edittext).apply {
            // A blank password fails validation, and loginButtonTouch treats that failure as the
            // signal to look up identity providers.
            setValidator { text ->
                val valid = !text.isBlank()
                if (!valid) {
                    error = context.getString(R.string.valid_password)
                }
                valid
            }
        }

        findViewById<Button>(R.id.cloud_login_forgot_password_button).setOnClickListener {
            forgotPassword()
        }

        // Starts from the account's real state with no login method chosen, so the password row
        // appears only if the account is logged in.
        configureView(cloudAccount.loginState, CloudLoginMethod.None)
    }

    /**
     * Shows and hides parts of the form for a login state and method. For example, LoggedOut with
     * None enables both fields, hides the password row and shows only a "next" login button.
     * LoggedIn disables the fields and shows the password row and only the logout button. A state
     * that is neither of these shows both buttons.
     */
    private fun configureView(state: CloudAccount.CloudLoginState, loginMethod: CloudLoginMethod) {
        // Skipped while the user is editing the username, so their typing is not replaced by the
        // stored value.
        if(!watchEmailChanges) {
            findViewById<ValidatedEditText>(R.id.cloud_login_username_edittext).setText(username)
        }
        findViewById<ValidatedEditText>(R.id.cloud_login_username_edittext).isEnabled =
            state != CloudAccount.CloudLoginState.LoggedIn
        // Only a placeholder of at most 14 characters of the stored password is shown
        findViewById<ValidatedEditText>(R.id.cloud_login_password_edittext).setText(
            password.substring(0, Math.min(password.length, 14)))
        findViewById<ValidatedEditText>(R.id.cloud_login_password_edittext).isEnabled =
            state != CloudAccount.CloudLoginState.LoggedIn
        // The password row appears when logged in or once the WebServices method is chosen.
        findViewById<Group>(R.id.cloud_login_password_group).visibility =
            if (state == CloudAccount.CloudLoginState.LoggedIn || loginMethod == CloudLoginMethod.WebServices) View.VISIBLE else View.GONE
        if (loginMethod == CloudLoginMethod.WebServices) {
            findViewById<ValidatedEditText>(R.id.cloud_login_password_edittext).requestFocus()
        }
        findViewById<Button>(R.id.cloud_login_button).visibility =
            if (state != CloudAccount.CloudLoginState.LoggedIn) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.cloud_logout_button).visibility =
            if (state != CloudAccount.CloudLoginState.LoggedOut) View.VISIBLE else View.GONE
        if (state != CloudAccount.CloudLoginState.LoggedIn) {
            // The label is set only when the login button is visible: the web services login text
            // for WebServices, otherwise "next".
            findViewById<Button>(R.id.cloud_login_button).text = when(loginMethod) {
                CloudLoginMethod.WebServices -> context.getString(R.string.cloud_settings_login, appResources.webServicesName)
                else -> context.getString(R.string.next)
            }
        }
    }

    /**
     * Opens the password-reset page with ACTION_VIEW, so the app that handles web links shows it.
     */
    private fun forgotPassword() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/forgotPassword")))
    }

    private fun logoutButtonTouch(event: MotionEvent): Boolean {
        if(event.actionMasked == MotionEvent.ACTION_UP) {
            log.v("Remove account button clicked")
            // The form is rebuilt only in the completion callback, with whatever credentials the
            // account holds after logout.
            cloudAccount.logout() {
                username = cloudAccount.username
                password = cloudAccount.password
                configureView(CloudAccount.CloudLoginState.LoggedOut, CloudLoginMethod.None)
            }
        }
        return true
    }

    /**
     * The email must be valid before anything happens. A valid, non-blank password then starts a
     * basic login right away, and a blank one starts the identity provider lookup for that email.
     */
    private fun loginButtonTouch(event: MotionEvent): Boolean {
        if(event.actionMasked == MotionEvent.ACTION_UP) {
            if(findViewById<ValidatedEditText>(R.id.cloud_login_username_edittext).isValid()) {
                username = findViewById<ValidatedEditText>(R.id.cloud_login_username_edittext).text.toString()
                if(findViewById<ValidatedEditText>(R.id.cloud_login_password_edittext).isValid()) {
                    log.d("Login clicked - starting cloud login")
                    CloudLoginManager.startBasicLogin(
                        context,
                        cloudAccount,
                        appResources,
                        findViewById<ValidatedEditText>(R.id.cloud_login_username_edittext).text.toString(),
                        findViewById<ValidatedEditText>(R.id.cloud_login_password_edittext).text.toString()
                    )
                } else {
                    log.d("Next clicked - fetching identity providers")
                    // Sends the email as the "user" query parameter, and the reply is handled by
                    // onIdentityProviderResponse or onErrorResponse.
                    AndroidNetworking.get(getIdentityProviderUrl())
                        .addQueryParameter("user", findViewById<ValidatedEditText>(R.id.cloud_login_username_edittext).text.toString())
                        .build()
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject?) {
                                onIdentityProviderResponse(response)
                            }

                            override fun onError(anError: ANError) {
                                onErrorResponse(anError)
                            }
                        })
                    // Hides the keyboard right after the request is sent, since the next step may
                    // be a dialog or a web page.
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(windowToken, 0)
                }
            }
        }
        return true
    }

    /**
     * Decides the next step from the provider list in the reply.
     */
    private fun onIdentityProviderResponse(response: JSONObject?) {
        // A null response, or one without a "content" array, falls back to default login. Entries
        // that parseIdentityProvider cannot read are dropped by mapNotNull.
        val idps = response?.optJSONArray("content")?.iterator()?.asSequence()?.toList()?.mapNotNull {
            IdentityProviderInfo.parseIdentityProvider(it)
        }
        if (idps == null) {
            doDefaultCloudLogin()
        } else {
            log.d("Got identity providers: $idps")
            // An empty list, or a single DEFAULT_SP entry, means the password step. Any other
            // single provider goes straight to its web sign-in, and two or more open a chooser.
            if (idps.isEmpty() || (idps.size == 1 && idps.first().type == IdentityProviderType.DEFAULT_SP)) {
                doDefaultCloudLogin()
            } else if (idps.size == 1) {
                startIdentityProviderLogin(idps.first())
            } else {
                // The dialog's item index matches the position in idps, so the chosen name maps
                // back to its provider.
                val items = idps.map { it.displayName }.toTypedArray()
                AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.cloud_login_select_identity_provider))
                    .setItems(items) { dialog: DialogInterface, index: Int ->
                        val idp = idps[index]
                        if (idp.type == IdentityProviderType.DEFAULT_SP) {
                            doDefaultCloudLogin()
                        } else {
                            startIdentityProviderLogin(idp)
                        }
                        dialog.dismiss()
                    }.show()
            }
        }
    }

    /**
     * Clears the "valid password" error left by the blank-password validation, then shows the
     * password row with the login label and focus in the password field.
     */
    private fun doDefaultCloudLogin() {
        // The UI update is posted to the view's handler instead of being done inline inside the
        // network callback.
        handler.post {
            findViewById<ValidatedEditText>(R.id.cloud_login_password_edittext).error = null
            configureView(CloudAccount.CloudLoginState.LoggedOut, CloudLoginMethod.WebServices)
        }
    }

    private fun startIdentityProviderLogin(provider: IdentityProviderInfo) {
        val dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.identity_provider_login_dialog)
        }
        val webView = dialog.findViewById<WebView>(R.id.identity_provider_webview)
        // All cookies are cleared before the provider page loads, so no earlier web session is
        // sent with it.
        CookieManager.getInstance().removeAllCookies(null)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                log.d("shouldOverrideUrlLoading: ${request?.url}")
                // Any navigation whose path contains the token path is caught. The app fetches
                // that URL itself, closes the dialog, and returns true so the WebView never loads
                // it. Other URLs load normally.
                if (request?.url?.path?.contains("/api/login/token/xauth") == true) {
                    AndroidNetworking.get(request.url.toString()).build().getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject?) {
                            log.d("Response: $response")
                            // Expects a reply shaped like {"content":{"token":...}}, and a missing
                            // content object leaves token null and shows a bad-response dialog.
                            val token = response?.optJSONObject("content")?.optString("token")
                            if (token != null) {
                                CloudLoginManager.startTokenLogin(
                                    context,
                                    cloudAccount,
                                    appResources,
                                    findViewById<ValidatedEditText>(R.id.cloud_login_username_edittext).text.toString(),
                                    token
                                )
                            } else {
                                NotificationDialogs.connectionStatusInfoDialog(context, ConnectionStatus.BadResponse).show()
                            }
                        }

                        override fun onError(anError: ANError) {
                            onErrorResponse(anError)
                        }
                    })
                    // Dismissed as soon as the token request is sent, without waiting for its
                    // reply.
                    dialog.dismiss()
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        webView.loadUrl(provider.loginUrl.toString())
        // Forces the keyboard up once the dialog is visible, so the provider's form can be typed
        // into.
        dialog.setOnShowListener { _ ->
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(webView, InputMethodManager.SHOW_FORCED)
        }
        dialog.show()
        val displayMetrics = context.resources.displayMetrics
        // Sizes the dialog to 90% of the screen in each direction after it is shown; for example,
        // 1080 by 1920 pixels gives 972 by 1728.
        dialog.window?.setLayout((displayMetrics.widthPixels * 0.9).toInt(), (displayMetrics.heightPixels * 0.9).toInt())
    }

    /**
     * Shared by both network requests: the library's error code becomes a ConnectionStatus for the
     * dialog.
     */
    internal fun onErrorResponse(error: ANError) {
        log.i("Error: $error")
        // Codes that ConnectionStatus does not know fall back to the generic Error status.
        val status = ConnectionStatus.fromInt(error.errorCode) ?: ConnectionStatus.Error
        NotificationDialogs.connectionStatusInfoDialog(context, status).show()
    }
}
