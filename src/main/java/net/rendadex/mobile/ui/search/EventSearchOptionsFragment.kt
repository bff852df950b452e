/*
 * Lets the user choose event search options: a start time, a duration filter, an event type and
 * the source devices in a list. Tapping a row opens a date-time picker, a duration picker or a
 * type list, and each picker reports back through its listener interface, which stores the value
 * and refreshes the matching label. Choosing a segment sets the adapter's event type, and
 * selectedSources and eventType read straight from that adapter. An adapter observer passes the
 * selected-source count to an outside listener. Choices are saved in onSaveInstanceState and
 * restored in onCreate and onViewCreated.
 */
package net.rendadex.mobile.ui.search

import android.app.AlertDialog
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import net.rendadex.mobile.R
import net.rendadex.mobile.model.CameraInfo
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.model.NvrSearchSource
import net.rendadex.mobile.ui.APXFragment
import net.rendadex.mobile.ui.util.SegmentedControl
import net.rendadex.mobile.ui.util.SmoothReloadLayoutManager
import net.rendadex.mobile.util.EventSearchDuration
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.extensions.argument
import net.rendadex.mobile.util.extensions.isLargeScreen
import net.rendadex.mobile.util.extensions.isPortrait

/**
 * Implements three callback interfaces so the pickers and the segmented control can report choices
 * directly to this fragment.
 */
class EventSearchOptionsFragment : APXFragment(), DateTimePickerDialog.DateTimePickerListener,
        SegmentedControl.SegmentSelectedListener, DurationPickerDialog.DurationPickerListener {

    companion object {
        private val log = Logger(EventSearchOptionsFragment::class.java.simpleName)
        const val EventSearchOptionsTag = "event_search_options"
    }

    /**
     * Receives the number of currently selected sources each time the observer below sees the
     * adapter data change.
     */
    interface EventDeviceDataSetChangedListener {
        fun onEventDeviceDataSetChanged(selectedSourceCount: Int)
    }

    /**
     * Both values come from the fragment arguments under these keys, so whoever creates the
     * fragment must supply them.
     */
    private val nvrInfo: NvrInfo by argument("NvrInfo")
    private val currentCameras: List<CameraInfo> by argument("CurrentCameras")

    /**
     * Kept in step by onSegmentSelected and saved with the state; 0 selects whichever segment is
     * first after the unused ones are removed.
     */
    private var selectedSegmentIndex: Int = 0
    internal var selectedTime: Long = System.currentTimeMillis()
    /**
     * Greater than 0 seconds is the starting filter, and onViewCreated writes it to the duration
     * label.
     */
    internal var selectedDuration: EventSearchDuration = EventSearchDuration(DurationModifier.GreaterThan, 0, DurationUnits.Seconds)
    private var adapterObserver = AdapterObserver()
    internal var listener: EventDeviceDataSetChangedListener? = null

    /**
     * Reading this creates the lazy adapter, so it needs the fragment to have a context.
     */
    internal val selectedSources: List<NvrSearchSource>
        get() = sourceListAdapter.selectedSources

    internal val eventType: SearchEventType
        get() = sourceListAdapter.eventType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restored here as well as in onViewCreated so the saved time is in place before the view
        // exists.
        savedInstanceState?.let {
            selectedTime = it.getLong("DateTimeSelected")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.event_search_options_fragment, container, false)
    }

    @Suppress("RemoveExplicitTypeArguments")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.event_search_date_time_label).text = String.format("%s:", getString(R.string.date_time))
        view.findViewById<TextView>(R.id.event_search_duration_label).text = String.format("%s:", getString(R.string.event_search_duration))
        view.findViewById<TextView>(R.id.event_search_type_label).text = String.format("%s: ", getString(R.string.event_search_type))

        view.findViewById<LinearLayout>(R.id.event_search_date_time_layout).setOnClickListener { onDateTimeSelected() }
        view.findViewById<ConstraintLayout>(R.id.event_search_duration_layout).setOnClickListener { onDurationSelected() }
        view.findViewById<ConstraintLayout>(R.id.event_search_type_control_layout).setOnClickListener { searchTypeButtonSelected() }

        view.findViewById<SegmentedControl>(R.id.event_search_type_control).selectionListener = this

        // Each event-type segment is removed when the NVR reports no types for it, so segment
        // indices shift and no longer line up one-to-one with the layout's buttons.
        if (nvrInfo.intrusionEventTypes.isEmpty()) {
            view.findViewById<SegmentedControl>(R.id.event_search_type_control).removeSegment(view.findViewById(R.id.event_search_options_intrusion_button))
        }
        if (nvrInfo.accessEventTypes.isEmpty()) {
            view.findViewById<SegmentedControl>(R.id.event_search_type_control).removeSegment(view.findViewById(R.id.event_search_options_access_button))
        }
        if (nvrInfo.analyticsEventTypes.isEmpty()) {
            view.findViewById<SegmentedControl>(R.id.event_search_type_control).removeSegment(view.findViewById(R.id.event_search_options_analytics_button))
        }
        if (nvrInfo.queueEventTypes.isEmpty()) {
            view.findViewById<SegmentedControl>(R.id.event_search_type_control).removeSegment(view.findViewById(R.id.event_search_options_queue_button))
        }

        // The selection listener is attached above, before any of these setSelectedSegment calls.
        if (savedInstanceState != null) {
            view.findViewById<SegmentedControl>(R.id.event_search_type_control)?.setSelectedSegment(savedInstanceState.getInt("SegmentControlSelection"))

            selectedTime = savedInstanceState.getLong("DateTimeSelected")
            // Falls back to a default EventSearchDuration when the bundle has no saved duration.
            selectedDuration = savedInstanceState.getParcelable<EventSearchDuration>("EventSearchDuration")
                    ?: EventSearchDuration()

            val selected: List<NvrSearchSource>? = savedInstanceState.getParcelableArrayList("selectedItems")
            // Saved source selections go back into the adapter; without them only the segment at
            // the current index is reselected.
            if (selected != null) {
                sourceListAdapter.selectedSources = selected.toMutableList()
            } else {
                view.findViewById<SegmentedControl>(R.id.event_search_type_control).setSelectedSegment(selectedSegmentIndex)
            }
        } else {
            view.findViewById<SegmentedControl>(R.id.event_search_type_control).setSelectedSegment(selectedSegmentIndex)
        }

        // The adapter is attached before the observer is registered, and onDestroyView unregisters
        // it to match.
        view.findViewById<RecyclerView>(R.id.event_search_device_list).adapter = sourceListAdapter
        sourceListAdapter.registerAdapterDataObserver(adapterObserver)

        view.findViewById<RecyclerView>(R.id.event_search_device_list).layoutManager = SmoothReloadLayoutManager(context!!)

        // Calling the picker callbacks directly fills the time and duration labels with restored
        // or default values.
        onSearchTimeSelected(selectedTime)
        onDurationSelected(selectedDuration)

        // On small portrait screens with many segments, replace the segmented control with a picker row
        if (isPortrait && !isLargeScreen && view.findViewById<SegmentedControl>(R.id.event_search_type_control).segments.size > 4) {
            view.findViewById<SegmentedControl>(R.id.event_search_type_control).visibility = View.GONE
            view.findViewById<ConstraintLayout>(R.id.event_search_type_control_layout).visibility = View.VISIBLE
        }
    }

    /**
     * The lazy adapter outlives the view, so the observer is removed here to keep registrations
     * paired with onViewCreated.
     */
    override fun onDestroyView() {
        sourceListAdapter.unregisterAdapterDataObserver(adapterObserver)
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("DateTimeSelected", selectedTime)
        outState.putParcelable("EventSearchDuration", selectedDuration)
        outState.putInt("SegmentControlSelection", selectedSegmentIndex)
        // Copied into an ArrayList because putParcelableArrayList accepts only that type.
        outState.putParcelableArrayList("selectedItems", ArrayList(sourceListAdapter.selectedSources))
        outState.putString("selected_event_type", sourceListAdapter.eventType.name)
    }

    /**
     * Pickers that were open when the fragment was recreated come back without a listener, so they
     * are found by the same tags used in show() and reconnected.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (fragmentManager?.findFragmentByTag("date_time_picker") as? DateTimePickerDialog)?.listener = this
        (fragmentManager?.findFragmentByTag("duration_picker") as? DurationPickerDialog)?.listener = this
    }

    /**
     * Built once on first use from the context and the two arguments, then shared by every
     * accessor above.
     */
    private val sourceListAdapter: EventSourceAdapter by lazy {
        EventSourceAdapter(context!!, nvrInfo, currentCameras)
    }

    private fun onDateTimeSelected() {

        // The picker opens at the current selection and gets the NVR info. The tag must match the
        // lookup in onActivityCreated.
        val dialog = DateTimePickerDialog()
        val args = Bundle()
        args.putLong("InitialTime", selectedTime)
        args.putParcelable("NvrInfo", nvrInfo)
        dialog.arguments = args
        dialog.listener = this

        dialog.show(fragmentManager, "date_time_picker")
    }

    private fun onDurationSelected() {

        // Gets the current duration so the picker opens at it, and uses the tag reconnected in
        // onActivityCreated.
        val dialog = DurationPickerDialog()
        dialog.listener = this
        val args = Bundle()
        args.putParcelable("EventSearchDuration", selectedDuration)
        dialog.arguments = args
        dialog.show(fragmentManager, "duration_picker")
    }

    private fun searchTypeButtonSelected() {

        // Item order follows the remaining segments, so the tapped item's index matches a segment
        // index in the hidden control.
        val items = view!!.findViewById<SegmentedControl>(R.id.event_search_type_control).segments.map { it.text }.toTypedArray()
        AlertDialog.Builder(context)
                .setItems(items) { dialog, which ->
                    view!!.findViewById<SegmentedControl>(R.id.event_search_type_control).setSelectedSegment(which)
                    dialog.dismiss()
                }.show()
    }

    override fun onSearchTimeSelected(timestamp: Long) {
        selectedTime = timestamp
        // Formatted with the NVR's time zone helper. If that helper is null, the label text is set
        // to null.
        view!!.findViewById<TextView>(R.id.event_search_selected_date_time).text = nvrInfo.timeZoneUtil?.getFormattedDateString(selectedTime)
    }

    override fun onDurationSelected(duration: EventSearchDuration) {
        selectedDuration = duration
        log.d("Duration selected. Modifier: ${duration.modifier.displayName}, Interval: ${duration.interval}, Units: ${duration.units.name}")
        // For example, interval 5 with units Minutes displays the modifier's display name followed
        // by "5 Minutes". Units use the enum name, not a display name.
        view!!.findViewById<TextView>(R.id.event_search_selected_duration).text =
                String.format("%s %d %s", duration.modifier.displayName, duration.interval, duration.units.name)
    }

    /**
     * Stores the index, copies the button text to the type label, then picks the adapter's event
     * type.
     */
    override fun onSegmentSelected(button: Button, selectedIndex: Int) {

        selectedSegmentIndex = selectedIndex
        view!!.findViewById<TextView>(R.id.event_search_selected_type).text = button.text

        // A String tag on the button names the event type; otherwise the segment index is used
        if (button.tag != null && button.tag is String) {
            val tagValue = button.tag as String
            // valueOf needs the tag to match a SearchEventType constant name exactly, or it
            // throws.
            sourceListAdapter.eventType = SearchEventType.valueOf(tagValue)
        } else {
            // Without a tag the index selects by declaration order, so index 2 gives the third
            // SearchEventType constant.
            sourceListAdapter.eventType = SearchEventType.values()[selectedIndex]
        }
    }

    /**
     * Forwards only whole-data and item-range change notifications. Insertions, removals and moves
     * are not overridden, so they do not reach the listener.
     */
    private inner class AdapterObserver : RecyclerView.AdapterDataObserver() {

        override fun onChanged() {

            log.d("onChanged")
            // Sends the count of selected sources, not the number of items in the list.
            listener?.onEventDeviceDataSetChanged(sourceListAdapter.selectedSources.size)
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {

            log.d("onItemRangeChanged")
            listener?.onEventDeviceDataSetChanged(sourceListAdapter.selectedSources.size)
        }
    }
}
