/*
 * Shows DateTimePickerFragment as a child inside a full-screen dialog with Cancel and OK buttons,
 * and reports the picked time to a listener. The dialog's own arguments are handed to the child,
 * which reads the recorder info and initial time from them. OK reads the child's
 * selectedTimeMillis and passes it to listener, then dismisses; Cancel only dismisses. The
 * listener is a plain property and is not kept in saved state.
 */
package net.rendadex.mobile.ui.search

import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import net.rendadex.mobile.R
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.extensions.requireView

class DateTimePickerDialog : DialogFragment(), View.OnClickListener {
    private lateinit var dateTimeFrag: DateTimePickerFragment
    var listener: DateTimePickerListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.picker_dialog_layout, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog.setTitle(getString(R.string.date_time_playback_time_select))

        requireView().findViewById<Button>(R.id.picker_cancel_button).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<Button>(R.id.picker_ok_button).setOnClickListener(this)

        // After recreation the child is restored by the fragment manager and found again by this
        // tag, so no second copy is made.
        dateTimeFrag = childFragmentManager.findFragmentByTag("date_time_frag") as? DateTimePickerFragment
                ?: DateTimePickerFragment()
        dateTimeFrag.arguments = arguments

        // Adds the child only on first creation, because on recreation it already exists.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                    .add(R.id.picker_fragment_container, dateTimeFrag, "date_time_frag")
                    .addToBackStack(null)
                    .commit()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs after super.onStart has shown the dialog, then stretches its window to fill the
        // screen.
        dialog.window?.apply{
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Closes the picker on any configuration change, such as rotation, so it is not rebuilt in
        // the new layout.
        dismissAllowingStateLoss()
    }

    override fun onClick(v: View) {
        // Only the OK button is wired to this method, and dismissal happens whatever the view is.
        if (v == requireView().findViewById<Button>(R.id.picker_ok_button)) {
            listener?.onSearchTimeSelected(dateTimeFrag.selectedTimeMillis)
        }
        dismiss()
    }

    /**
     * Receives the chosen time as epoch milliseconds.
     */
    interface DateTimePickerListener {
        fun onSearchTimeSelected(timestamp: Long)
    }

    companion object {
        const val DateTimePickerTag = "date_time_picker"
        private val log = Logger(DateTimePickerDialog::class.java.simpleName)
    }
}
