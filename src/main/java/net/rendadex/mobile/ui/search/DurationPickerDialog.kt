/*
 * Lets the user pick a duration with three NumberPickers (a modifier, an interval from 0 to 60,
 * and a unit) and turns the chosen indexes into an EventSearchDuration. onCreate loads the unit
 * labels. onCreateView places the picker layout inside a shared dialog layout. onViewCreated sets
 * the picker ranges and fills them in from an "EventSearchDuration" argument when one is given.
 * onClick reads the pickers, hands the duration to the listener when OK is pressed, and closes the
 * dialog for either button.
 */
package net.rendadex.mobile.ui.search

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.NumberPicker
import net.rendadex.mobile.R
import net.rendadex.mobile.util.EventSearchDuration
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.extensions.requireView

class DurationPickerDialog : DialogFragment(), View.OnClickListener{
    /**
     * Called only when the OK button is pressed, so cancelling closes the dialog without a
     * callback.
     */
    interface DurationPickerListener {
        fun onDurationSelected(duration: EventSearchDuration)
    }

    /**
     * The label order must match the DurationUnits ordinals, because the units picker index is
     * later read back as DurationUnits.values()[index].
     */
    private lateinit var durationUnits : Array<String>

    //listener notified when a duration is selected
    var listener: DurationPickerListener? = null

    companion object {
        private val log = Logger(DurationPickerDialog::class.java.simpleName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onViewCreated, so durationUnits is already set when the units picker reads
        // it.
        durationUnits = arrayOf(
            getString(R.string.duration_picker_seconds),
            getString(R.string.duration_picker_minutes)
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.picker_dialog_layout, container)
        val fragmentView = inflater.inflate(R.layout.duration_picker_fragment, container)
        val fragmentContainer = view.findViewById<FrameLayout>(R.id.picker_fragment_container)
        fragmentContainer?.addView(fragmentView)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog.setTitle(getString(R.string.duration_picker_title))

        //set listeners
        view.findViewById<Button>(R.id.picker_ok_button).setOnClickListener(this)
        view.findViewById<Button>(R.id.picker_cancel_button).setOnClickListener(this)

        //customize the number pickers
        val modifiers = DurationModifier.values().map { it.displayName }.toTypedArray()
        // Each picker index equals a DurationModifier ordinal, so index 0 shows the first
        // constant's displayName and maps back to that same constant when OK is pressed.
        view.findViewById<NumberPicker>(R.id.duration_modifier_picker).displayedValues = modifiers
        view.findViewById<NumberPicker>(R.id.duration_modifier_picker).minValue = 0
        view.findViewById<NumberPicker>(R.id.duration_modifier_picker).maxValue = DurationModifier.values().size - 1
        view.findViewById<NumberPicker>(R.id.duration_interval_picker).minValue = 0
        // The interval runs from 0 to 60 inclusive, which gives 61 choices.
        view.findViewById<NumberPicker>(R.id.duration_interval_picker).maxValue = 60
        view.findViewById<NumberPicker>(R.id.duration_units_picker).displayedValues = durationUnits
        view.findViewById<NumberPicker>(R.id.duration_units_picker).minValue = 0
        view.findViewById<NumberPicker>(R.id.duration_units_picker).maxValue = DurationUnits.values().size - 1

        //check if there was a duration to present
        (arguments?.get("EventSearchDuration") as? EventSearchDuration)?.let {
            // Picker indexes are ordinals, so a saved duration with units Minutes (ordinal 1)
            // selects the second unit label.
            view.findViewById<NumberPicker>(R.id.duration_modifier_picker).value = it.modifier.ordinal
            view.findViewById<NumberPicker>(R.id.duration_units_picker).value = it.units.ordinal
            view.findViewById<NumberPicker>(R.id.duration_interval_picker).value = it.interval
        }
    }

    override fun onClick(v: View) {
        // Both buttons share this handler, so the OK button is recognised by comparing the clicked
        // view with it.
        val view = requireView()
        //check if the ok button was pressed
        if (v == view.findViewById<Button>(R.id.picker_ok_button)) {
            val modifier = view.findViewById<NumberPicker>(R.id.duration_modifier_picker).value
            val interval = view.findViewById<NumberPicker>(R.id.duration_interval_picker).value
            val units = view.findViewById<NumberPicker>(R.id.duration_units_picker).value

            log.d("Duration selected. Modifier: $modifier, Interval: $interval, Units: $units")

            //create a duration
            val duration = EventSearchDuration(
                DurationModifier.values()[view.findViewById<NumberPicker>(R.id.duration_modifier_picker).value],
                view.findViewById<NumberPicker>(R.id.duration_interval_picker).value,
                DurationUnits.values()[view.findViewById<NumberPicker>(R.id.duration_units_picker).value])

            //notify listener
            listener?.onDurationSelected(duration)
        }
        // Runs for OK and Cancel alike.
        dismiss()
    }
}
