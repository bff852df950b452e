/*
 * Progress dialog that shows a connection status's name as its message and, when closed through
 * dismiss(Boolean), records whether its request succeeded.
 */
package net.rendadex.mobile.ui.util

import android.app.ProgressDialog
import android.content.Context

import net.rendadex.mobile.net.ConnectionStatus

class RequestProgressDialog(ctx: Context) : ProgressDialog(ctx) {
  /**
   * Stays false when the dialog is closed by plain dismiss().
   */
  var requestSuccessful = false
    private set

  fun dismiss(requestSuccessful: Boolean) {
    this.requestSuccessful = requestSuccessful
    dismiss()
  }

  fun setMessage(status: ConnectionStatus) = setMessage(status.getConnectionStatusName(context))
}
