package net.rendadex.mobile.ui.nvrsettings

import android.app.ActionBar
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import net.rendadex.mobile.R
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.model.LocalNvrInfo
import net.rendadex.mobile.model.NvrConnectionStatusListener
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.net.ConnectionStatus
import net.rendadex.mobile.ui.APXActivity
import net.rendadex.mobile.ui.util.RequestProgressDialog
import net.rendadex.mobile.ui.util.ValidatedEditText
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.NotificationDialogs
import org.koin.android.ext.android.inject

/**
 * Settings screen for adding or editing a local NVR. The entry is written before the connection
 * test, and onStop deletes it or rolls back its fields unless onConnectionSuccess has run.
 */
class LocalNvrSettingsActivity : APXActivity(), NvrConnectionStatusListener
{
    companion object
    {
        /**
         * Instance of debug logger.
         */
        private val log = Logger( LocalNvrSettingsActivity::class.java.simpleName )
    }


    // Instance of DbHelper.
    private val database: DbHelper by inject()

    ////////////////////////////////////////////////////////////////////////////
    // Fields: ////////////////////////////////////////////////////////////////

    // NVR info instance for the new/edited NVR.
    private var nvr: LocalNvrInfo? = null

    /**
     * Whether the activity is adding a new NVR or editing an existing one.
     * If adding a new NVR and no connection attempt is made or it is
     * unsuccessful, the new NVR entry is deleted. In the case of editing an
     * existing NVR, the NVR entry's original values will be restored instead.
     */
    private var addingNewNvr = false

    /**
     * Flag telling the onStop method whether the NVR entry can be kept as
     * it is. This will be set to true only when the client has made and
     * has been successful in an attempt to connect to the NVR.
     */
    private var connectionSuccess = false

    // NVR connection progress dialog.
    private var connectionProgress: RequestProgressDialog? = null

    // The following fields are used to keep track of the original NVR
    // values before its editing begins. If connection is not successful,
    // the original values of the NVR entry will be restored.
    private var curName: String? = null
    private var curHost: String? = null
    // Edit-mode snapshot values. They keep these defaults when adding a new NVR.
    private var curPort = 0
    private var curUser = ""
    private var curPass = ""


    ////////////////////////////////////////////////////////////////////////////
    // Protected methods: /////////////////////////////////////////////////////

    /**
     * Used to initialize the activity.
     *
     * @param savedInstanceState Parcelable bundle containing the activity's
     * previously-saved state.
     */
    override fun onCreate( savedInstanceState: Bundle? )
    {
        super.onCreate( savedInstanceState )

        setContentView( R.layout.local_nvr_settings_activity )

        // Attach a validator to each of the input fields.
        val nameEdit = findViewById<ValidatedEditText>( R.id.name_edit_text )
        nameEdit.setValidator { s: String -> validateNotBlank(nameEdit, s, getString( R.string.local_nvr_settings_valid_name )) }

        val hostEdit = findViewById<ValidatedEditText>( R.id.host_edit_text )
        hostEdit.setValidator { s: String -> validateIpUrl(hostEdit, s) }

        val userEdit = findViewById<ValidatedEditText>( R.id.username_edit_text )
        userEdit.setValidator { s: String -> validateUsername(userEdit, s) }

        val passEdit = findViewById<ValidatedEditText>( R.id.password_edit_text )
        passEdit.setValidator { s: String -> validateNotBlank(passEdit, s, getString( R.string.valid_password )) }

        // Attach an OnClick listener to respond to a button click.
        findViewById<Button>( R.id.submit_nvr_settings_button ).setOnClickListener({ _: View? -> this.onClickSubmitButton() } )

        // Check whether the activity is editing an existing NVR entry.
        val editNvr = intent.getParcelableExtra<LocalNvrInfo>( "NvrInfo" )
        if (editNvr != null)
        {
            // An "NvrInfo" extra means edit mode, so addingNewNvr stays false and onStop restores
            // fields rather than deleting the entry.
            nvr = editNvr
            fillInExistingValues()
        }

        // Change the string in the subtitle according to whether the NVR is
        // going to be added or edited.
        val actionBar: ActionBar? = actionBar
        if (actionBar != null)
        {
            // The subtitle depends on whether an entry was passed in, which is decided just above.
            val subtitle = if (nvr != null)
            {
                getString( R.string.edit ) + ' ' + nvr?.name

            } else
            {
                getString( R.string.local_nvr_settings_subtitle_add )
            }

            actionBar.subtitle = subtitle
        }
    }


    /**
     * Helper function that checks whether the specified ValidatedEditText is
     * blank; if so ,the error message is set in the specified EditText.
     *
     * @param editText   The EditText control being validated.
     * @param fieldValue String value contained in the specified EditText.
     * @param errorMsg   Error string to set in EditText if blank.
     *
     * @return true if the text field does not contain a blank, else false.
     */
    fun validateNotBlank( editText: ValidatedEditText, fieldValue: String, errorMsg: String ): Boolean
    {
        // Empty and whitespace-only text both count as blank.
        return if (fieldValue.isBlank())
        {
            editText.setError( errorMsg )
            false

        } else
        {
            true
        }
    }


    /**
     * Helper function that validates the given user name and sets an error
     * string if the name contains an @ character or is blank.
     *
     * @param editText The corresponding EditText field.
     * @param userName The user name string.
     *
     * @return `true` if the user name is valid, else `false`.
     */
    fun validateUsername( editText: ValidatedEditText, userName: String ): Boolean
    {
        var result = false

        // The '@' check comes before the blank check, so an email-style name gets the specific
        // message rather than the generic one.
        if (userName.contains( '@' ))
        {
            val format = getString( R.string.local_nvr_settings_email_username )
            val res = appResources
            val msg = String.format( format, res.webServicesName )

            editText.setError( msg )

        } else if (userName.isBlank())
        {
            editText.setError( getString( R.string.local_nvr_settings_valid_username ) )

        } else
        {
            result = true
        }

        return result
    }


    /**
     * Validate the given host text corresponds to either an IP address or
     * absolute URL.
     *
     * @param editText  The corresponding EditText field.
     * @param hostField String given for host.
     *
     * @return true if the field corresponds to an IP address or absolute
     * URL, else false.
     */
    fun validateIpUrl( editText: ValidatedEditText, hostField: String ): Boolean
    {
        if (!hostField.matches( Regex( Patterns.IP_ADDRESS.pattern() ) ) && !hostField.matches( Regex( Patterns.WEB_URL.pattern() ) ))
        {
            editText.setError( getString( R.string.local_nvr_settings_valid_host ) )
            return false
        }

        return true
    }


    /**
     * Called when the activity is made visible. Lock the notification
     * handlers to hold any incoming notifications during activity
     * execution.
     */
    override fun onStart()
    {
        super.onStart()
        // This is paired with releaseNotifications in onStop, so notifications are held only while
        // the activity is visible.
        database.holdNotifications()
    }


    /**
     * Called as the activity is being stopped.
     */
    override fun onStop()
    {
        // If there's an active connection progress dialog, make sure it's
        // cancelled.
        if (connectionProgress != null)
        {
            // Any progress dialog still showing is cancelled before the entry is rolled back
            // below.
            connectionProgress!!.cancel()
        }

        // If the activity is adding a new NVR or editing an existing one
        // but the connection attempt was unsuccessful (either because no
        // attempt is made yet or the attempt failed), restore the NVR
        // entry to its original values.
        if (nvr != null && !connectionSuccess)
        {
            if (addingNewNvr)
            {
                // If the activity is adding a new NVR, we need to delete it
                // because connection is unsuccessful. The next submit adds it again.
                database.deleteNvr( nvr!! )
                nvr = null

            } else
            {
                // If we're editing an existing NVR, restore its original values.
                nvr!!.name = curName
                nvr!!.host = curHost
                nvr!!.port = curPort
                nvr!!.username = curUser
                nvr!!.password = curPass
            }
        }

        database.releaseNotifications()

        super.onStop()
    }


    ////////////////////////////////////////////////////////////////////////////
    // Private methods: ///////////////////////////////////////////////////////

    /**
     * Given an NVR entry, remembers its original values and fills in the
     * EditText values.
     */
    private fun fillInExistingValues()
    {
        // In edit mode the original values are snapshotted first, so they can be restored after a
        // failed or abandoned attempt. With no entry, the defaults show: port "0" and empty text.
        if (nvr != null)
        {
            curName = nvr!!.name
            curHost = nvr!!.host
            curPort = nvr!!.port
            curUser = nvr!!.username
            curPass = nvr!!.password
        }

        findViewById<ValidatedEditText>( R.id.name_edit_text ).setText( curName )
        findViewById<EditText>( R.id.port_edit_text ).setText( curPort.toString() )
        findViewById<ValidatedEditText>( R.id.host_edit_text ).setText( curHost )
        findViewById<ValidatedEditText>( R.id.username_edit_text ).setText( curUser )
        findViewById<ValidatedEditText>( R.id.password_edit_text ).setText( curPass )
    }


    /**
     * Called when the Submit button is clicked. Verifies that the fields
     * are valid, then kicks off a network request to check and add new NVR.
     */
    private fun onClickSubmitButton()
    {
        if (activityHasErrors())
        {
            return
        }

        // Get the text for each of its EditText fields.
        val name = findViewById<ValidatedEditText>( R.id.name_edit_text ).text.toString()
        val host = findViewById<ValidatedEditText>( R.id.host_edit_text ).text.toString()
        // The port text must parse as a decimal Int, for example "8080" becomes 8080. Otherwise
        // the port field shows an error and nothing is submitted.
        val portEdit = findViewById<EditText>( R.id.port_edit_text )
        val port = portEdit.text.toString().toIntOrNull()
        if (port == null)
        {
            portEdit.setError( getString( R.string.local_nvr_settings_valid_port ) )
            return
        }
        val user = findViewById<ValidatedEditText>( R.id.username_edit_text ).text.toString()
        val pass = findViewById<ValidatedEditText>( R.id.password_edit_text ).text.toString()

        //if we are adding a new NVR to the db
        if (nvr == null)
        {
            //set the flag
            addingNewNvr = true

            //add a new entry
            nvr = database.addLocalNvr( name, host, port, user, pass, false )
        }

        // If a NVR entry for the activity to work on exists, updates
        // its contents with new values and kickoff connection attempt.
        val localNvr = nvr
        // The local copy allows a smart cast, since nvr is a mutable property. It is null only
        // when addLocalNvr returned no entry.
        if (localNvr != null)
        {
            localNvr.name = name
            localNvr.host = host
            localNvr.port = port
            localNvr.username = user
            localNvr.password = pass

            // Display a modal progress dialog that shows connection status.
            connectionProgress = NotificationDialogs.connectionProgress( this, localNvr )
            connectionProgress?.show()

            // Attempt to connect to NVR.
            localNvr.connect(this)

        } else
        {
            log.e( "Error creating new a NVR in the database." )
        }
    }


    /**
     * Returns true if the activity has any errors, otherwise false.
     *
     * @return bool
     */
    private fun activityHasErrors(): Boolean
    {
        // If ANY of the edit text rules detect errors, do not proceed
        // with submitting the form.
        val nameVet = findViewById<ValidatedEditText>( R.id.name_edit_text )
        var hasErrors = nameVet.isValid() == false

        val hostVet = findViewById<ValidatedEditText>( R.id.host_edit_text )
        // isValid is read before the || so it is evaluated for every field even after an earlier
        // failure, giving each field the chance to report its own error.
        hasErrors = hostVet.isValid() == false || hasErrors

        val userVet = findViewById<ValidatedEditText>( R.id.username_edit_text )
        hasErrors = userVet.isValid() == false || hasErrors

        val passVet = findViewById<ValidatedEditText>( R.id.password_edit_text )
        hasErrors = passVet.isValid() == false || hasErrors

        return hasErrors
    }


    // Progress statuses update the open dialog's text. Failure statuses close it and report the
    // result, leaving connectionSuccess false so onStop rolls the entry back.
    override fun onConnectionStatusChanged( status: ConnectionStatus )
    {
        when (status)
        {
            ConnectionStatus.Connecting,
            ConnectionStatus.Ok,
            ConnectionStatus.Connected,
            ConnectionStatus.MfaConfig,
            ConnectionStatus.MfaChallenge ->
            {
                // These statuses are progress steps, so the dialog stays open and only its message
                // changes.
                connectionProgress?.setMessage( status )
            }
            ConnectionStatus.InsufficientPermissions,
            ConnectionStatus.Error,
            ConnectionStatus.Forbidden,
            ConnectionStatus.Unauthorized,
            ConnectionStatus.ClientLoginDenied,
            ConnectionStatus.BadResponse,
            ConnectionStatus.NotFound ->
            {
                connectionProgress?.dismiss()

                // Hit the UI thread and raise the modal dialog to notify
                // the page how the response turned out.
                runOnUiThread { NotificationDialogs.connectionStatusInfoDialog( this@LocalNvrSettingsActivity, status ).show() }
            }
            else ->
            {
            }
        }
    }


    // This is the only place connectionSuccess becomes true.
    override fun onConnectionSuccess( nvr: NvrInfo )
    {
        // Dismiss modal progress dialog - we're good.
        connectionProgress?.dismiss( true )

        // These flags must be set before finish(). The onStop that follows then keeps the entry
        // instead of deleting or reverting it.
        addingNewNvr = false
        connectionSuccess = true

        // Reset the database notification handlers.
        database.releaseNotifications()

        finish()
    }
}
