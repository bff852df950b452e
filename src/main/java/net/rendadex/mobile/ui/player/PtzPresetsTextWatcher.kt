/*
 * Enables the dialog's positive and neutral buttons only while the edited text is not blank,
 * checking after every change.
 */
package net.rendadex.mobile.ui.player

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher

internal class PtzPresetsTextWatcher(private val dialog: AlertDialog) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Null, empty or whitespace text such as "  " disables both buttons; "A" enables them.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = !(s.isNullOrBlank())
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = !(s.isNullOrBlank())
    }

    /**
     * Only afterTextChanged matters, because it sees the finished text.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // No-op
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // No-op
    }

}
