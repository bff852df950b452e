/*
 * Builds Android dialogs for request progress, connection problems and plain information messages.
 * A progress dialog is tied to a RequestCancellation, so its cancel button cancels the request,
 * and so does closing it before the request succeeds. Each alert dialog has a single OK button
 * with no listener attached. The connection status dialog turns known ConnectionStatus values into
 * string resources.
 */
package net.rendadex.mobile.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import net.rendadex.mobile.R
import net.rendadex.mobile.net.ConnectionStatus
import net.rendadex.mobile.net.RequestCancellation
import net.rendadex.mobile.ui.util.RequestProgressDialog

/**
 * Object that contains methods for creating various dialogs
 */
object NotificationDialogs {

    private val log = Logger(NotificationDialogs::class.java.simpleName)

    /**
     * Creates a generic ProgressDialog.
     *
     * @param context
     * @param cancelable
     * @param message
     * @return [RequestProgressDialog]
     */
    fun genericProgressDialog(context: Context, cancelable: RequestCancellation, message: String): RequestProgressDialog {
        val progress = RequestProgressDialog(context)
        progress.setMessage(message)
        // The neutral Cancel button cancels the request directly, without relying on the dismiss
        // listener below.
        progress.setButton(
            DialogInterface.BUTTON_NEUTRAL, context.getString(
                R.string.cancel
            )
        ) { _, _ ->
            log.d("Cancel Clicked")
            cancelable.cancelRequest()
        }
        progress.setOnDismissListener { dialog ->
            log.d("Dialog dismissed")
            // Any dismissal counts as a cancel unless the dialog is a RequestProgressDialog with
            // requestSuccessful set. For example, closing it while the request is still running
            // cancels the request, but closing it after requestSuccessful becomes true leaves the
            // request alone.
            if (dialog !is RequestProgressDialog || !dialog.requestSuccessful) {
                cancelable.cancelRequest()
            }
        }
        return progress
    }

    /**
     * Builds the same progress dialog, using the display name of the Connecting status as its
     * message.
     */
    fun connectionProgress(context: Context, cancelable: RequestCancellation) =
        genericProgressDialog(context,
            cancelable,
            ConnectionStatus.Connecting.getConnectionStatusName(context))
    /**
     * Creates a connection to cloud error dialog
     *
     * @param context
     * @return AlertDialog
     */
    fun cloudConnectionErrorDialog(context: Context, webServicesName: String): AlertDialog = AlertDialog.Builder(context)
            .setMessage(context.getString(R.string.cloud_connection_error, webServicesName))
            .setPositiveButton(context.getString(R.string.ok), null)
            .create()

    /**
     * Creates a connection status info dialog
     *
     * @param context
     * @return AlertDialog
     */
    fun connectionStatusInfoDialog(context: Context, status: ConnectionStatus): AlertDialog {

        // InsufficientPermissions and Forbidden share one message, with the contact-admin sentence
        // appended after a space. Any status without its own branch falls back to its toString().
        val message: String = when (status) {
            ConnectionStatus.Error -> context.getString(R.string.nvr_connection_error)
            ConnectionStatus.Unauthorized -> context.getString(R.string.unauthorized)
            ConnectionStatus.InsufficientPermissions, ConnectionStatus.Forbidden -> "${context.getString(R.string.insufficient_permissions)} ${context.getString(
                R.string.contact_sys_admin)}"
            ConnectionStatus.BadResponse -> context.getString(R.string.bad_response)
            else -> status.toString()
        }

        return AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(context.getString(R.string.ok), null)
            .create()
    }

    /**
     * Resolves the resource id to a string and delegates to the String overload, so both overloads
     * build the same dialog.
     */
    fun infoAlertDialog(context: Context, messageId: Int): AlertDialog = infoAlertDialog(context, context.getString(messageId))

    fun infoAlertDialog(context: Context, message: String): AlertDialog = AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(context.getString(R.string.ok), null)
            .create()
}
