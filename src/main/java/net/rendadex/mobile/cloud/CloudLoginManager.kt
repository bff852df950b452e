/*
 * Runs one cloud account login and reacts to its outcome through the ConnectionStatusListener
 * callbacks. A companion start function builds a progress dialog and a manager, shows the dialog,
 * then calls basicLogin or tokenLogin on CloudAccount with the manager as the listener. On success
 * the dialog is dismissed and success is forwarded to the context if it implements the listener.
 * Failures are handled on the main thread by status: error dialogs, a browser prompt to set up
 * MFA, or an MFA digits lookup. That lookup opens MfaLoginPrompt, which reruns the same login with
 * this manager, so the new result comes back here.
 */
package net.rendadex.mobile.cloud

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener
import net.rendadex.mobile.R
import net.rendadex.mobile.net.ConnectionFailureListener
import net.rendadex.mobile.net.ConnectionStatus
import net.rendadex.mobile.net.ConnectionStatusListener
import net.rendadex.mobile.net.ConnectionSuccessListener
import net.rendadex.mobile.ui.cloud.MfaLoginPrompt
import net.rendadex.mobile.ui.util.RequestProgressDialog
import net.rendadex.mobile.util.AppResources
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.NotificationDialogs
import okhttp3.Response

/**
 * Handles authentication for cloud account logins, including management of the progress dialogs.
 */
class CloudLoginManager private constructor(
    private val context: Context,
    private val loginProgress: RequestProgressDialog,
    private val resources: AppResources,
    private val cloudAccount: CloudAccount,
    private val loginUsername: String,
    private val loginSecret: String,
    private val loginMethod: LoginMethod
) : ConnectionStatusListener {

    /**
     * Each cast is null when the context doesn't implement that interface, and forwarding is then
     * skipped.
     */
    private val successListener = context as? ConnectionSuccessListener
    private val failureListener = context as? ConnectionFailureListener

    /**
     * Recomputed on every access by appending the path to cloudApiRoot with no separator added.
     */
    private val mfaSetupUrl: String
        get() = "${cloudAccount.cloudApiRoot}$MfaSetupPath"

    private val mfaDigitsUrl: String
        get() = "${cloudAccount.cloudApiRoot}$MfaDigitsPath"

    /**
     * Unlike the failure path, this runs on the caller's thread without posting to the main
     * looper.
     */
    override fun onConnectionSuccess() {
        log.d("Login success")

        loginProgress.dismiss(requestSuccessful = true)
        successListener?.onConnectionSuccess()
    }

    override fun onConnectionFailure(status: ConnectionStatus, message: String?) {
        log.d("Login failure")
        // The dialogs below are UI work, so they are posted to the main thread.
        Handler(Looper.getMainLooper()).post {

            if (status == ConnectionStatus.Unauthorized) {
                loginProgress.dismiss()
                NotificationDialogs.infoAlertDialog(context, R.string.unauthorized).show()

            } else if (status == ConnectionStatus.Error) {
                loginProgress.dismiss()
                NotificationDialogs.cloudConnectionErrorDialog(context, resources.webServicesName).show()

            } else if (status == ConnectionStatus.ClientLoginDenied && !message.isNullOrEmpty()) {
                loginProgress.dismiss()
                NotificationDialogs.infoAlertDialog(context, message).show()

            } else if (status == ConnectionStatus.MfaConfig) {
                loginProgress.dismiss()

                // Both strings are format resources filled with the web services name.
                val title = String.format(
                    context.getString(R.string.mfa_config_alert_title_format),
                    resources.webServicesName
                )

                val message = String.format(
                    context.getString(R.string.mfa_config_alert_message_format),
                    resources.webServicesName
                )

                // The progress dialog is already dismissed. Cancel only closes this alert, and the
                // positive button opens mfaSetupUrl with ACTION_VIEW.
                AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(R.string.cancel) { dialog, _ ->
                        dialog.cancel()
                    }
                    .setPositiveButton(R.string.mfa_config_setup_button)  { _, _ ->
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(mfaSetupUrl))
                        context.startActivity(browserIntent)
                    }
                    .show()

            } else if (status == ConnectionStatus.MfaChallenge) {
                // The progress dialog stays up here. Token logins take their header from the
                // account. Basic logins build one, e.g. user "ann" and secret "pw" give "Basic
                // YW5uOnB3". NO_WRAP keeps the encoded value free of line breaks.
                val requestHeaders = when (loginMethod) {
                    LoginMethod.Token -> cloudAccount.getAuthorizationHeader(null)
                    LoginMethod.Basic -> mapOf(
                        "Authorization" to "Basic " + Base64.encodeToString(
                            "$loginUsername:$loginSecret".toByteArray(),
                            Base64.NO_WRAP
                        )
                    )
                }

                AndroidNetworking.get(mfaDigitsUrl)
                    .addHeaders(requestHeaders)
                    .build()
                    .getAsOkHttpResponse(object : OkHttpResponseListener {
                        override fun onResponse(response: Response?) {
                            // A missing, empty or non-numeric body gives 0, and that 0 is passed
                            // to the prompt as the digit count.
                            val digitsStr = response?.body()?.string()
                            val digits = digitsStr?.toIntOrNull() ?: 0
                            // For Basic this is the single "Basic …" value. For Token it is
                            // whichever value comes first in the account's header map, and it is
                            // "" if that map is empty.
                            val authString = requestHeaders.values.firstOrNull() ?: ""

                            // On completion the login is repeated with the original credentials
                            // and this manager as listener. Cancelling the prompt dismisses the
                            // still-open progress dialog.
                            MfaLoginPrompt(context, digits, authString, cloudAccount) {
                                mfaLoginComplete(loginMethod)
                            }.apply {
                                setOnCancelListener { loginProgress.dismiss() }
                            }.show()
                        }

                        // On error no prompt is shown, and the progress dialog gives way to the error.
                        override fun onError(anError: ANError?) {
                            log.w("Error calling MfaDigits API: ${anError?.errorDetail}")
                            loginProgress.dismiss()
                            NotificationDialogs.cloudConnectionErrorDialog(context, resources.webServicesName).show()
                        }
                    })

            } else {
                // Any other status leaves the progress dialog open and shows that status as its
                // message.
                loginProgress.setMessage(status)
            }
        }

        // Called at once on the caller's thread, before the posted block runs. It fires for every
        // status, and the message is always null.
        failureListener?.onConnectionFailure(status, null)
    }

    /**
     * The parameter matches the loginMethod field it is always called with. Each branch hands this
     * manager back as the listener, so a second MFA challenge would start the flow again.
     */
    private fun mfaLoginComplete(loginMethod: LoginMethod) {
        when (loginMethod) {
            LoginMethod.Token -> cloudAccount.tokenLogin(loginUsername, loginSecret, this)
            LoginMethod.Basic -> cloudAccount.basicLogin(loginUsername, loginSecret, this)
        }
    }

    enum class LoginMethod { Token, Basic }

    companion object {
        private val log = Logger(CloudLoginManager::class.java.simpleName)

        private const val MfaSetupPath = "/login/2sv/enable"
        private const val MfaDigitsPath = "/api/mfa/digits"

        /**
         * The dialog is shown before basicLogin is called, so a callback that dismisses it finds
         * it already showing.
         */
        fun startBasicLogin(
            context: Context,
            cloudAccount: CloudAccount,
            resources: AppResources,
            username: String,
            password: String
        ) {
            val progress = NotificationDialogs.connectionProgress(context, cloudAccount)

            val loginManager = CloudLoginManager(
                context = context,
                loginProgress = progress,
                resources = resources,
                cloudAccount = cloudAccount,
                loginUsername = username,
                loginSecret = password,
                loginMethod = LoginMethod.Basic
            )

            progress.show()
            cloudAccount.basicLogin(username, password, loginManager)
        }

        /**
         * Same sequence as startBasicLogin, with the token stored as the secret, so an MFA retry
         * calls tokenLogin again.
         */
        fun startTokenLogin(
            context: Context,
            cloudAccount: CloudAccount,
            resources: AppResources,
            username: String,
            token: String
        ) {
            val progress = NotificationDialogs.connectionProgress(context, cloudAccount)

            val loginManager = CloudLoginManager(
                context = context,
                loginProgress = progress,
                resources = resources,
                cloudAccount = cloudAccount,
                loginUsername = username,
                loginSecret = token,
                loginMethod = LoginMethod.Token
            )

            progress.show()
            cloudAccount.tokenLogin(username, token, loginManager)
        }
    }
}
