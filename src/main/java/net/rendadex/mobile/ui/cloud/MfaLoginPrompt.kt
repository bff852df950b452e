/*
 * Runs a multi-factor login dialog against the cloud API. Creating the dialog at once asks the
 * server to generate a code, and the resend views ask again with the alt query flag. The verify
 * button sends the typed code, and a successful verification stores the response body as
 * cloudAccount.mfaToken, calls loginCallback and dismisses the dialog. Every request carries
 * authString as its Authorization header.
 */
package net.rendadex.mobile.ui.cloud

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener

import net.rendadex.mobile.R
import net.rendadex.mobile.cloud.CloudAccount
import net.rendadex.mobile.util.Logger

import okhttp3.Response

internal class MfaLoginPrompt(context: Context,
                              digits: Int,
                              private val authString: String,
                              private val cloudAccount: CloudAccount,
                              private val loginCallback: () -> Unit) : Dialog(context), TextWatcher {
  companion object {
    private const val mfaGencodePath = "/api/mfa/gencode"
    private const val mfaVerifyCodePath = "/api/mfa/verify"
    private val log = Logger(MfaLoginPrompt::class.java.simpleName)
  }

  /**
   * Built on every call, so a change to cloudApiRoot applies to later requests.
   */
  private fun getMfaGencodeUrl() = cloudAccount.cloudApiRoot + mfaGencodePath

  private fun getMfaVerifyCodeUrl() = cloudAccount.cloudApiRoot + mfaVerifyCodePath

  init {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(R.layout.mfa_login_prompt)

    // Sent during construction, so creating the dialog is what triggers the first code.
    makeMfaGenCodeRequest(false)

    findViewById<TextView>(R.id.mfa_login_message).text = String.format(context.resources.getString(R.string.mfa_message_format), digits)
    findViewById<TextView>(R.id.mfa_login_didnt_receive_code).setOnClickListener {
      resendSecurityCode()
    }
    findViewById<TextView>(R.id.mfa_login_resend).setOnClickListener {
      resendSecurityCode()
    }
    findViewById<EditText>(R.id.mfa_login_verification).addTextChangedListener(this)
    // AllCaps upper-cases input as it is typed, so the code is always sent in upper case.
    findViewById<EditText>(R.id.mfa_login_verification).filters = arrayOf<InputFilter>(InputFilter.AllCaps())
    findViewById<Button>(R.id.mfa_login_verify_button).setOnClickListener { verifyMfaCode() }
  }

  private fun makeMfaGenCodeRequest(useAltProvider: Boolean) {
    val request = AndroidNetworking.post(getMfaGencodeUrl())
            .apply { if (useAltProvider) addQueryParameter("alt", "1") }
            .addHeaders("Authorization", authString)
            .build()
    // No listener is given, so the response to a code request is not handled here.
    request.getAsJSONObject(null)
  }

  private fun resendSecurityCode() {
    makeMfaGenCodeRequest(true)
  }

  private fun verifyMfaCode() {
    val code = findViewById<EditText>(R.id.mfa_login_verification).text
    // The code becomes the last path segment of the URL, through the Editable's toString.
    AndroidNetworking.get("${getMfaVerifyCodeUrl()}/$code")
            .addHeaders("Authorization", authString)
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
              override fun onResponse(response: Response?) {
                log.d("Got mfa token $response")
                // An error status is a refused code, handled as onError.
                if (response?.isSuccessful != true) {
                  onError(null)
                  return
                }
                // string() consumes the body, so it can be read only once. A successful response
                // logs the user in and closes the dialog, even when no token is stored.
                response.body()?.string()?.let { cloudAccount.mfaToken = it }
                loginCallback()
                dismiss()
              }
              override fun onError(anError: ANError?) {
                // Nothing in this class hides the label again, so it stays shown through later
                // attempts.
                findViewById<TextView>(R.id.mfa_login_invalid_code).visibility = View.VISIBLE
              }
            })
  }

  override fun beforeTextChanged(sq: CharSequence?, start: Int, count: Int, after: Int) {
    // ignored
  }

  override fun onTextChanged(sq: CharSequence?, start: Int, before: Int, count: Int) {
    // ignored
  }

  override fun afterTextChanged(editable: Editable?) {
    // Enables verify only while the verification field is non-empty; the identity check limits
    // this to that field's own Editable.
    findViewById<Button>(R.id.mfa_login_verify_button).isEnabled = editable === findViewById<EditText>(R.id.mfa_login_verification).text
            && findViewById<EditText>(R.id.mfa_login_verification).text.isNotEmpty()
  }
}
