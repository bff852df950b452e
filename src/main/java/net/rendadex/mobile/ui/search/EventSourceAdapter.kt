/*
 * Shows a checklist of event sources for an event search: a "select all" row at position 0, then
 * one row per entry of sourceList, or a single message row when the list is empty. Setting
 * eventType swaps sourceList for the matching list from nvrInfo, resets selectedSources to a
 * default, and redraws. Clicks on a row or its checkbox go through ViewHolder.onItemSelected,
 * which edits selectedSources and refreshes the select-all row. selectedSources is a public
 * mutable list, so callers read the user's picks from it.
 */
package net.rendadex.mobile.ui.search

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import net.rendadex.mobile.R
import net.rendadex.mobile.model.CameraInfo
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.model.NvrSearchSource
import net.rendadex.mobile.model.Sensor
import net.rendadex.mobile.util.Logger

class EventSourceAdapter(private val context: Context,
                         private val nvrInfo: NvrInfo,
                         private val currentCameras: List<CameraInfo>,
                         private var sourceList: List<NvrSearchSource> = nvrInfo.getSearchCameras(),
                         var selectedSources: MutableList<NvrSearchSource> = currentCameras.toMutableList()) :
        RecyclerView.Adapter<EventSourceAdapter.ViewHolder>() {
    companion object {
        private val log = Logger(EventSourceAdapter::class.java.simpleName)
    }

    init {
        setHasStableIds(true)
    }

    var eventType = SearchEventType.Motion
        set(value) {
            // Returning early keeps the user's picks when the same type is set again, since the
            // clear below would wipe them.
            if (field == value) return

            selectedSources.clear()

            when (value) {
                SearchEventType.Motion -> {
                    selectedSources.addAll(currentCameras)
                    sourceList = nvrInfo.getSearchCameras()
                }
                SearchEventType.Sensor -> {
                    // getting the sensors of cameras
                    val searchCameraIds = nvrInfo.getSearchCameras().map { it.id }.toSet()

                    // Keeps sensors tied to a searchable camera, plus sensors whose cameraId is
                    // null or empty.
                    sourceList = nvrInfo.sensorList.filter { it.cameraId in searchCameraIds ||
                            it.cameraId.isNullOrEmpty() }

                    val currentCameraIds = currentCameras.map { it.id }.toSet()

                    // if the current camera in view has a sensor then we by default select it
                    for (sensorInfo in sourceList) {
                        // The cast expects sensorList to hold Sensor items; a sensor is
                        // preselected only when its camera is among currentCameras.
                        if ((sensorInfo as Sensor).cameraId in currentCameraIds) {
                            selectedSources.add(sensorInfo)
                        }
                    }
                }
                // These types start with nothing selected, because selectedSources was cleared
                // above.
                SearchEventType.Access -> sourceList = nvrInfo.accessEventTypes
                SearchEventType.Intrusion -> sourceList = nvrInfo.intrusionEventTypes
                SearchEventType.Analytics -> sourceList = nvrInfo.analyticsEventTypes
                SearchEventType.Queue -> sourceList = nvrInfo.queueEventTypes
            }

            // The field is set before notifyDataSetChanged so the rebind picks the empty-list
            // message for the new type.
            field = value
            notifyDataSetChanged()
        }

    /**
     * Row 0 (select all or the empty message) gets id 0; row n uses the hash of sourceList[n -
     * 1].id, matching the offset used in binding.
     */
    override fun getItemId(position: Int): Long =
            if (sourceList.isEmpty() || position == 0) 0
            else sourceList[position - 1].id.hashCode().toLong()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With an empty list the only row is a message; only Motion and Sensor have text, other
        // types show blank.
        if (sourceList.isEmpty()) {
            holder.deviceTitle.text = when (eventType) {
                SearchEventType.Motion -> context.getString(R.string.no_cameras_found)
                SearchEventType.Sensor -> context.getString(R.string.event_search_no_sensors)
                else -> ""
            }
        } else if (position == 0) {
            holder.deviceTitle.text = context.getString(R.string.event_search_select_all)
            val selectionToggle =
                    holder.itemView.findViewById<CheckBox>(R.id.device_selection_checkbox)
            // Checked only when every source is in selectedSources, e.g. 2 of 3 selected leaves it
            // unchecked.
            selectionToggle.isChecked = selectedSources.containsAll(sourceList)
        } else {
            // Rows are shifted by one for the select-all row, so position 3 shows the third
            // source.
            val sourceInfo = sourceList.getOrNull(position - 1)
            holder.deviceTitle.text = sourceInfo?.name
            holder.itemView.findViewById<CheckBox>(R.id.device_selection_checkbox)
                    ?.let {
                        it.isChecked = selectedSources.contains(sourceInfo)
                    }
        }

        // hide the checkbox if there is nothing to show
        holder.itemView.findViewById<CheckBox>(R.id.device_selection_checkbox)
                ?.let {
                    // Hides the checkbox on the empty-list message row and shows it again when the
                    // recycled view is rebound to a real row.
                    it.visibility = if (sourceList.isEmpty()) View.GONE else View.VISIBLE
                }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.event_search_options_device_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * The extra row is the select-all row, or the message row when empty; 4 sources give 5 rows.
     */
    override fun getItemCount(): Int = sourceList.size + 1

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deviceTitle: TextView = itemView.findViewById(R.id.device_title_label)

        init {
            // Row and checkbox clicks share one handler, so both change the selection in the same
            // way.
            itemView.setOnClickListener { onItemSelected() }
            val checkBox = itemView.findViewById<CheckBox>(R.id.device_selection_checkbox)
            checkBox.setOnClickListener { onItemSelected() }
        }

        fun onItemSelected() {
            // A local copy keeps the checks and the indexing below on the same list.
            val sourceList = sourceList

            // The only row is the empty-list message, so clicking it does nothing; nor does a click
            // before the list is laid out again, while the row has no position.
            if (sourceList.isEmpty() || adapterPosition == RecyclerView.NO_POSITION) return

            val isSelected: Boolean
            // If any source is unselected, select all picks them all; if all are already selected,
            // it clears them.
            if (adapterPosition == 0) {
                isSelected = !selectedSources.containsAll(sourceList)
                selectedSources.clear()
                if (isSelected) {
                    selectedSources.addAll(sourceList)
                }

                // Every row's check may have changed, so the whole list rebinds.
                notifyDataSetChanged()
            } else {
                val sourceInfo = sourceList[adapterPosition - 1]
                isSelected = !selectedSources.contains(sourceInfo)
                if (isSelected) {
                    selectedSources.add(sourceInfo)
                } else {
                    selectedSources.remove(sourceInfo)
                }

                // Only row 0 depends on the whole selection, so it alone rebinds; this row's box
                // is set directly below.
                notifyItemChanged(0)
            }

            val checkBox = itemView.findViewById<CheckBox>(R.id.device_selection_checkbox)
            // Sets the box from the new state, since a click on the checkbox already toggled it
            // but a click on the row did not.
            checkBox.isChecked = isSelected
        }
    }
}
