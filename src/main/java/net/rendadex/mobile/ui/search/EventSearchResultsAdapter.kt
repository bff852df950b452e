/*
 * Backs a RecyclerView of event search results with paging. The first page of results comes from
 * the constructor's JSON, and whenever the server marks a page as truncated a trailing loading row
 * is shown. Binding that loading row starts a POST for the next page, which begins at the last
 * event's start time. The response goes through handleFetchEventsResponse, which removes the
 * loading row, merges the new events and notifies the inserted range. The selected row shows a
 * play icon instead of its duration, and a click is passed to the EventSelectionListener together
 * with the row's adapter position.
 */
package net.rendadex.mobile.ui.search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import java.util.concurrent.TimeUnit

import kotlin.collections.elementAtOrNull

import net.rendadex.mobile.R
import net.rendadex.mobile.model.EventType
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.model.SearchEvent
import net.rendadex.mobile.util.EventSearchDuration
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.extensions.iterator

import org.json.JSONObject

internal open class EventSearchResultsAdapter(
        searchData: JSONObject,
        private val eventType: SearchEventType,
        private val selectedSources: Array<String>,
        private val duration: EventSearchDuration,
        private val nvrInfo: NvrInfo,
        private val selectionListener: EventSelectionListener) : RecyclerView.Adapter<EventSearchResultsAdapter.ViewHolder>() {

    /**
     * A LinkedHashSet keeps events in insertion order, so the iteration index is the adapter
     * position, and equal events are stored only once.
     */
    private val events: MutableSet<SearchEvent> = LinkedHashSet()
    /**
     * Set while a page request is in flight, so that binding the loading row again does not start
     * a second request.
     */
    private var fetching = false

    /**
     * Notifies the old position before the field changes and the new one after, so both rows
     * rebind: the old one hides its play icon and the new one shows it.
     */
    var selectedPosition = 0
        set(value) {
            notifyItemChanged(field)
            field = value
            notifyItemChanged(field)
        }

    /**
     * True while the server reports more results than it returned; when true, one extra loading
     * row is added at the end.
     */
    var truncated: Boolean = false
        private set

    init {
        addEvents(searchData)
    }

    /**
     * Merges one page into the set and returns how many new events were added. For example, with
     * existing {A, B} and a page of [B, C, C, D], the in-page duplicate is dropped and known B is
     * removed, so C and D are sorted, appended, and 2 is returned.
     */
    private fun addEvents(searchData: JSONObject): Int {

        val eventsFetched: MutableList<SearchEvent> = mutableListOf()

        truncated = searchData.optBoolean("truncated", false)

        val contentJsonArray = searchData.getJSONArray("content")

        for (eventJsonObj in contentJsonArray) {

            val evt = SearchEvent.searchEventFromJsonObject(eventJsonObj)
            if (evt != null && !eventsFetched.contains(evt)) {
                eventsFetched.add(evt)
            }
        }

        eventsFetched.removeAll(events)
        // Only the new page is sorted and then appended after the existing events, so the
        // positions already shown stay where they are.
        eventsFetched.sort()

        log.d("Parsed new events: $eventsFetched")
        events.addAll(eventsFetched)

        // A page that adds nothing clears truncated, so the loading row disappears rather than
        // triggering the same request forever.
        if (eventsFetched.isEmpty()) {
            truncated = false
        }

        return eventsFetched.size
    }

    fun getEventAt(position: Int) = events.elementAtOrNull(position)

    /**
     * For example, 10 events with truncated set gives 11 rows, and row 10 is the loading row.
     */
    override fun getItemCount() = events.size + if (truncated) 1 else 0

    override fun getItemViewType(position: Int) =
        if (position == events.size)
            ItemViewType.Loading.ordinal
        else
            ItemViewType.Event.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val layoutId = if(viewType == ItemViewType.Loading.ordinal) R.layout.event_search_result_loading else R.layout.event_search_result_item

        val view = LayoutInflater.from(parent.context)
                .inflate(layoutId, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        log.d("Binding view holder for item at position: $position")

        // Binding the loading row is what triggers paging; the row shows no data of its own.
        if (position == events.size && truncated) {
            if(!fetching) {
                fetchMoreEvents()
            }
        }
        else {

            val event = events.elementAt(position)

            holder.itemView.findViewById<TextView>(R.id.event_datetime_label).text =
                nvrInfo.timeZoneUtil?.getFormattedDateString(TimeUnit.MICROSECONDS.toMillis(event.startTime))

            var eventSourceLabel: String? = null
            var rowHeight = holder.itemView.context.resources.getDimension(R.dimen.event_search_item_height_normal).toInt()

            // Search types other than Motion and Sensor get a tall row with a type label, taken
            // from the name of the matching EventType key.
            if (!listOf(SearchEventType.Motion, SearchEventType.Sensor).contains(eventType)) {

                eventSourceLabel = EventType.eventTypesSorted(holder.itemView.context, eventType)
                    .filterIsInstance<EventType>()
                    .firstOrNull { it.key == event.eventType }
                    ?.name

                if(eventType == SearchEventType.Queue) {
                    // For Queue events the label becomes "<type name> - <eventInfo>".
                    eventSourceLabel = "$eventSourceLabel - ${event.eventInfo}"
                }

                rowHeight = holder.itemView.context.resources.getDimension(R.dimen.event_search_item_height_tall).toInt()
            }

            // The height is set on every bind because recycled views may have come from a row of
            // the other height.
            holder.itemView.layoutParams.height = rowHeight

            holder.itemView.findViewById<TextView>(R.id.event_source_name_label).text = event.sourceName
            holder.itemView.findViewById<TextView>(R.id.event_source_type_label).text = eventSourceLabel

            // The duration is in microseconds; for example, 3725 seconds is formatted as 01:02:05.
            val durationSeconds = TimeUnit.MICROSECONDS.toSeconds(event.duration)
            holder.itemView.findViewById<TextView>(R.id.event_duration_label).text = String.format("%02d:%02d:%02d",
                durationSeconds / 3600,
                (durationSeconds % 3600) / 60,
                (durationSeconds % 60))

            holder.itemView.findViewById<TextView>(R.id.event_duration_label).visibility =
                if (selectedPosition == position) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }

            holder.itemView.findViewById<ImageView>(R.id.event_play_image).visibility =
                if (selectedPosition == position) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            holder.itemView.findViewById<TextView>(R.id.event_source_type_label).visibility =  if(listOf(SearchEventType.Motion, SearchEventType.Sensor).contains(eventType)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

    private fun fetchMoreEvents() {

        log.d("Fetching more events")

        fetching = true

        // For example, 5 minutes becomes 300,000,000 microseconds.
        val intervalMicros = when(duration.units) {
            DurationUnits.Minutes -> TimeUnit.MINUTES.toMicros(duration.interval.toLong())
            DurationUnits.Seconds -> TimeUnit.SECONDS.toMicros(duration.interval.toLong())
        }

        val params = HashMap<String, Any>()

        // For Motion and Sensor, the selected sources are sent as source ids with a single
        // lowercase event type. For other types, the selections are sent as event types and the
        // source id list is empty.
        when (eventType) {
            SearchEventType.Motion -> {
                params["sourceIds"] = selectedSources
                params["eventTypes"] = arrayOf(SearchEventType.Motion.name.toLowerCase())
            }
            SearchEventType.Sensor -> {
                params["sourceIds"] = selectedSources
                params["eventTypes"] = arrayOf(SearchEventType.Sensor.name.toLowerCase())
            }
            else -> {
                params["sourceIds"] = arrayOf<String>()
                params["eventTypes"] = selectedSources
            }
        }

        // The next page starts at the last shown event's start time. This requires at least one
        // event, because last() throws on an empty set.
        params["startTime"] = events.last().startTime
        params["duration"] = intervalMicros
        params["greaterThanDuration"] = (duration.modifier == DurationModifier.GreaterThan)
        params["maxResults"] = MAX_SEARCH_RESULTS

        AndroidNetworking
            .post(nvrInfo.eventSearchApi())
            .setOkHttpClient(nvrInfo.httpClient)
            .setContentType("application/json")
            .addHeaders(nvrInfo.credentials)
            .addQueryParameter(nvrInfo.parameters)
            .addByteBody(JSONObject(params).toString().toByteArray())
            .setTag("1701-D")
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {

                override fun onResponse(response: JSONObject) {
                    this@EventSearchResultsAdapter.handleFetchEventsResponse(response)
                }

                override fun onError(anError: ANError) {
                    this@EventSearchResultsAdapter.handleFetchEventsResponse(null)
                }
            })
    }

    /**
     * Receives both successful responses and errors; errors arrive as null.
     */
    private fun handleFetchEventsResponse(response: JSONObject?) {

        log.d("Got event search response: $response")

        fetching = false

        // The loading row sits at index events.size, so it is removed before addEvents grows the
        // set. On an error or an empty page, the row stays removed and paging stops.
        truncated = false // force the loading item to be removed
        notifyItemRemoved(events.size)

        response?.let {

            val eventArray = it.optJSONArray("content")

            if (eventArray != null && eventArray.length() != 0) {

                val numEventsFetched = addEvents(it)

                if (numEventsFetched > 0) {
                    // New events are appended at the end of the set, so they occupy the last
                    // numEventsFetched positions, followed by the loading row again when this page
                    // is itself truncated.
                    notifyItemRangeInserted(events.size - numEventsFetched, numEventsFetched + if (truncated) 1 else 0)
                }
            }
        }
    }

    /**
     * The click handler reads adapterPosition when the click happens, not the position at bind
     * time, so it follows inserts and removals.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener { onItemClick() }
        }

        internal fun onItemClick() {

            // Returns null for the loading row, whose position is equal to the event count, and
            // for RecyclerView.NO_POSITION, so those clicks are ignored.
            val event = events.elementAtOrNull(adapterPosition)

            event?.let {

                log.d("Item clicked: $it")

                // The listener receives the position but selectedPosition is not changed here; the
                // caller must set it.
                selectionListener.onEventSelected(it, adapterPosition)
            }
        }
    }

    interface EventSelectionListener {
        fun onEventSelected(event: SearchEvent, position: Int)
    }

    private enum class ItemViewType {
        Event,
        Loading
    }

    companion object {
        private val log = Logger(EventSearchResultsAdapter::class.java.simpleName)
        const val MAX_SEARCH_RESULTS = 500
    }
}
