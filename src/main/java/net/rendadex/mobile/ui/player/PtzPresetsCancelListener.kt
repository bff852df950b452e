/*
 * Click handler that cancels the dialog from whatever button it is attached to.
 */
package net.rendadex.mobile.ui.player

import android.content.DialogInterface

internal object PtzPresetsCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        // cancel() also notifies any cancel listener before dismissing.
        dialogInterface.cancel()
    }
}
