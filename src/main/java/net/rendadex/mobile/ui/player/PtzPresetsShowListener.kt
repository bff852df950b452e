/*
 * Starts the dialog with its positive and neutral buttons disabled; PtzPresetsTextWatcher can turn
 * them back on.
 */
package net.rendadex.mobile.ui.player

import android.app.AlertDialog
import android.content.DialogInterface

internal object PtzPresetsShowListener : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        // Done on show because getButton returns null before the dialog is shown; the cast throws
        // for other dialog types.
        val d = dialogInterface as AlertDialog
        d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        d.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = false
    }
}
