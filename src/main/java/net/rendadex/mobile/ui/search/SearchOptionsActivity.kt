/*
 * Lets the user either jump to a date and time or run an event search against the NVR described by
 * the "NvrInfo" extra. A segmented control switches between two option fragments that share one
 * container. They are attached and detached rather than recreated, so each keeps its state, and
 * the chosen time is copied across on each switch. The search button either broadcasts the picked
 * time locally and finishes, or posts a JSON event search. A non-empty result replaces the
 * container with a results fragment on the back stack, and the back stack listener then hides the
 * control and the button. searchStatusDialog is shared between the code that starts the request
 * and its callbacks, and cancelRequest aborts the request by its tag.
 */
package net.rendadex.mobile.ui.search

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.LocalBroadcastManager
import android.view.MenuItem
import android.view.View
import android.widget.Button
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import net.rendadex.mobile.R
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.model.Version
import net.rendadex.mobile.net.RequestCancellation
import net.rendadex.mobile.ui.APXActivity
import net.rendadex.mobile.ui.APXFragment
import net.rendadex.mobile.ui.player.VideoPlayerActivity
import net.rendadex.mobile.ui.util.RequestProgressDialog
import net.rendadex.mobile.ui.util.SegmentedControl
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.NotificationDialogs
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class SearchOptionsActivity: APXActivity(), SegmentedControl.SegmentSelectedListener, RequestCancellation,
                              EventSearchOptionsFragment.EventDeviceDataSetChangedListener
{
  // Lazy, so a missing extra or one that is not an NvrInfo only throws on first use: in
  // doEventSearch, or in canSelectSegment when the Event segment is tapped. It does not throw in
  // onCreate.
  private val nvrInfo by lazy { intent?.extras?.get("NvrInfo") as? NvrInfo
                                ?: throw IllegalStateException("Required extra must not be null") }
  // These initial instances are replaced in onCreate, either by new ones or by the ones the
  // fragment manager restored under their tags.
  private var dateTimeFrag = DateTimePickerFragment()
  private var eventSearchOptionsFrag = EventSearchOptionsFragment()
  // Non-null from the start of an event search. Both the response and error callbacks dismiss it.
  private var searchStatusDialog: RequestProgressDialog? = null

  // Segment indices are compared against these ordinals throughout, so the order must match the
  // control's segments: DateTime is 0 and Event is 1.
  enum class SearchType{
    DateTime, Event
  }

  override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.search_options_activity)

    // Each back stack change re-evaluates whether the search control and button should be visible.
    supportFragmentManager.addOnBackStackChangedListener { onFragmentBackStackChanged() }

    actionBar?.setDisplayHomeAsUpEnabled(true)
    actionBar?.setTitle(R.string.search)
    findViewById<Button>(R.id.search_options_search_button).setOnClickListener { view -> onSearch() }

    if(savedInstanceState != null)
    {
      log.d("Instance state != null")

      // On recreation the manager has already restored both fragments, so they are looked up by
      // tag. The casts throw if either tag is missing. The listener is assigned again so callbacks
      // reach this activity instance.
      dateTimeFrag = supportFragmentManager.findFragmentByTag("date_time_search") as DateTimePickerFragment
      eventSearchOptionsFrag = supportFragmentManager.findFragmentByTag("event_search_options") as EventSearchOptionsFragment
      eventSearchOptionsFrag.listener = this
    }
    else
    {
      dateTimeFrag = DateTimePickerFragment()
      dateTimeFrag.arguments = intent.extras

      eventSearchOptionsFrag = EventSearchOptionsFragment()
      eventSearchOptionsFrag.arguments = intent.extras
      eventSearchOptionsFrag.listener = this

      // Both fragments go into the same container, and the event fragment is detached immediately.
      // Only the date/time picker is shown at first, and later switches just toggle attach and
      // detach.
      supportFragmentManager.beginTransaction()
          .replace(R.id.search_options_fragment_container, dateTimeFrag, "date_time_search")
          .attach(dateTimeFrag)
          .add(R.id.search_options_fragment_container, eventSearchOptionsFrag, "event_search_options")
          .detach(eventSearchOptionsFrag)
          .commit()
    }
  }

  override fun onResume()
  {
    super.onResume()
    // The selection listener is set again on every resume.
    val searchControls = findViewById<SegmentedControl>(R.id.search_mode_control)
    searchControls.selectionListener = this
  }

  override fun onSaveInstanceState(outState: Bundle)
  {
    super.onSaveInstanceState(outState)
    val searchControls = findViewById<SegmentedControl>(R.id.search_mode_control)
    if(searchControls != null)
    {
      // The visibility is saved because it is GONE while event results cover the options.
      outState.putInt("SegmentControlSelection", searchControls.selectedIndex)
      outState.putInt("button_visibility", searchControls.visibility)
    }
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle)
  {
    // If the key is absent, getInt returns 0, which equals View.VISIBLE, so the controls would be
    // shown.
    val visibility = savedInstanceState.getInt("button_visibility")
    val searchControls = findViewById<SegmentedControl>(R.id.search_mode_control)

    if(searchControls != null)
    {
      searchControls.setSelectedSegment(savedInstanceState.getInt("SegmentControlSelection"))
    }

    // The same saved visibility is applied to both the control and the search button, matching
    // onFragmentBackStackChanged.
    findViewById<SegmentedControl>(R.id.search_mode_control)?.setVisibility(visibility)
    findViewById<Button>(R.id.search_options_search_button)?.setVisibility(visibility)

    super.onRestoreInstanceState(savedInstanceState)
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean
  {
    when(item?.itemId)
    {
      android.R.id.home ->
      {
        // Tells the player whether the event results are currently on screen. REORDER_TO_FRONT
        // brings an existing player activity forward instead of stacking a new one.
        val attachedFragment = supportFragmentManager.findFragmentByTag("event_search_results")
        val attached = attachedFragment?.isVisible ?: false
        startActivity(Intent(this, VideoPlayerActivity::class.java)
                          .putExtra("EventResultsAttached", attached)
                          .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        return true
      }
      else -> return super.onOptionsItemSelected(item)
    }
  }

  private fun onSearch()
  {
    val searchControls = findViewById<SegmentedControl>(R.id.search_mode_control)

    // The selected segment decides the action. Any index other than the two ordinals does nothing.
    if(searchControls.selectedIndex == SearchType.Event.ordinal)
    {
      doEventSearch()
    }
    else if(searchControls.selectedIndex == SearchType.DateTime.ordinal)
    {
      // The picked time in milliseconds goes out as a local broadcast under SearchBroadcastName,
      // and then this screen closes.
      val broadcastIntent = Intent(SearchBroadcastName)
          .putExtra("DateTimeSelected", dateTimeFrag.selectedTimeMillis)
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)

      finish()
    }
  }

  private fun onFragmentBackStackChanged()
  {
    // Once the results fragment replaces the container, neither option fragment is visible, so
    // both controls are hidden. Popping back shows them again.
    val visibility = if(dateTimeFrag.isVisible || eventSearchOptionsFrag.isVisible) View.VISIBLE else View.GONE
    findViewById<SegmentedControl>(R.id.search_mode_control).visibility = visibility
    findViewById<Button>(R.id.search_options_search_button).visibility = visibility
  }

  private fun doEventSearch()
  {
    val searchType = eventSearchOptionsFrag.eventType
    val duration = eventSearchOptionsFrag.selectedDuration
    // For example, 5 Minutes gives 300,000,000 microseconds and 30 Seconds gives 30,000,000.
    val durationMicros: Long = when(duration.units)
    {
      DurationUnits.Minutes -> TimeUnit.MINUTES.toMicros(duration.interval.toLong())
      DurationUnits.Seconds -> TimeUnit.SECONDS.toMicros(duration.interval.toLong())
    }
    val sources = eventSearchOptionsFrag.selectedSources.map{ it.id }.toTypedArray()
    // The server takes microseconds, so a selectedTime of 1,000 ms becomes 1,000,000.
    val timeMicros = TimeUnit.MILLISECONDS.toMicros(eventSearchOptionsFrag.selectedTime)

    val paramsMap = hashMapOf<String, Any?>()
    // Motion and sensor searches filter by source; other event types send the selection as event types
    val (eventTypes, sourceIds) = when(searchType)
    {
      SearchEventType.Motion, SearchEventType.Sensor ->
      {
        // For Motion this gives eventTypes ["motion"] and sourceIds set to the selected ids. For
        // other types the selected ids are sent as eventTypes and sourceIds is empty.
        arrayOf(searchType.name.toLowerCase()) to sources
      }
      else ->
      {
        sources to arrayOf<String>()
      }
    }
    paramsMap.put("sourceIds", sourceIds)
    paramsMap.put("eventTypes", eventTypes)
    paramsMap.put("startTime", timeMicros)
    paramsMap.put("duration", durationMicros)
    paramsMap.put("greaterThanDuration", duration.modifier == DurationModifier.GreaterThan)
    paramsMap.put("maxResults", EventSearchResultsAdapter.MAX_SEARCH_RESULTS)

    // Built before the request so the response callback can hand it the results. Its arguments
    // carry the search inputs alongside them.
    val searchResultsFrag = EventSearchResultsFragment()

    val extras = Bundle()
    extras.putParcelable("NvrInfo", nvrInfo)
    extras.putInt("EventSearchEventType", searchType.ordinal)
    extras.putStringArray("EventSearchSelectedSources", sources)
    extras.putParcelable("EventSearchDuration", duration)

    searchResultsFrag.arguments = extras

    // POSTs the parameters as a UTF-8 JSON body. The tag is what cancelRequest uses to abort this
    // call.
    AndroidNetworking.post(nvrInfo.eventSearchApi())
        .setOkHttpClient(nvrInfo.httpClient)
        .setContentType("application/json")
        .addHeaders(nvrInfo.credentials)
        .addQueryParameter(nvrInfo.parameters)
        .addByteBody(JSONObject(paramsMap).toString().toByteArray(Charsets.UTF_8))
        .setTag(SearchRequestTag)
        .build()
        .getAsJSONObject(object : JSONObjectRequestListener
                         {
                           override fun onResponse(response: JSONObject?)
                           {
                             handleEventSearchResponse(searchResultsFrag, response)
                           }

                           // A failed request shows the connection error; a cancelled one shows
                           // nothing.
                           override fun onError(anError: ANError?)
                           {
                             searchStatusDialog?.dismiss(true)
                             // Cancellation is recognised only by this errorDetail string. Any
                             // other error shows the connection alert.
                             if(anError?.errorDetail != "requestCancelledError")
                             {
                               NotificationDialogs.infoAlertDialog(this@SearchOptionsActivity, R.string.nvr_connection_error).show()
                             }
                           }
                         })

    // Shown after the request is queued. The activity passes itself as the RequestCancellation for
    // the dialog.
    searchStatusDialog = NotificationDialogs.genericProgressDialog(this, this, getString(R.string.event_search_searching))
    searchStatusDialog?.show()
  }

  private fun handleEventSearchResponse(resultsFrag: EventSearchResultsFragment, response: JSONObject? = null)
  {
    // Dismissed before any branch, so success and empty both close the dialog.
    searchStatusDialog?.dismiss(true)

    // Both a missing "content" array and an empty one lead to the "no events" alert.
    val content = response?.optJSONArray("content")
    if(content == null || content.length() == 0)
    {
      log.d("Empty response: $response")
      NotificationDialogs.infoAlertDialog(this, R.string.event_search_no_events).show()
    }
    else
    {
      log.d("Got Event Search Response: \n$response")
      // If a transaction cannot be committed, the results are dropped. The dialog has already been
      // dismissed at that point.
      if(canCommitTransaction)
      {
        // The whole response is passed as a JSON string added to the arguments set in
        // doEventSearch.
        resultsFrag.arguments?.putString("EventSearchResults", response?.toString())
        // Adding to the back stack lets Back return to the options, and the listener then shows
        // the controls again.
        supportFragmentManager.beginTransaction().setCustomAnimations(R.animator.slide_in_left,  R.animator.slide_out_left, R.animator.slide_in_right,  R.animator.slide_out_right)
                              .replace(R.id.search_options_fragment_container, resultsFrag, "event_search_results")
                              .addToBackStack(null)
                              .commit()
      }
    }
  }

  override fun canSelectSegment(segmentIndex: Int): Boolean
  {
    return if(segmentIndex == SearchType.Event.ordinal
              && EventSearchVersion.compareTo(nvrInfo.softwareVersion) > 0)
    {
      NotificationDialogs.infoAlertDialog(this, getString(R.string.event_search_min_version)).show()

      false
    }
    else
    {
      super.canSelectSegment(segmentIndex)
    }
  }

  override fun onSegmentSelected(button: Button, selectedIndex: Int)
  {
    log.d("Selected: $selectedIndex")

    val attach: APXFragment
    val detach: APXFragment
    // The time carries across the switch. Going to Event copies the picker's time into the
    // options, and going back seeds the picker from the options.
    if(selectedIndex == SearchType.Event.ordinal)
    {
      val selectedTime = dateTimeFrag.selectedTimeMillis
      eventSearchOptionsFrag.selectedTime = selectedTime
      attach = eventSearchOptionsFrag
      detach = dateTimeFrag
    }
    else
    {
      val selectedTime = eventSearchOptionsFrag.selectedTime
      dateTimeFrag.setInitialTime(selectedTime)
      attach = dateTimeFrag
      detach = eventSearchOptionsFrag
    }

    // The switch is skipped when a transaction cannot be committed, even though the time was
    // already copied.
    if(canCommitTransaction)
    {
      supportFragmentManager.beginTransaction()
          .attach(attach)
          .detach(detach)
          .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
          .commit()
    }
  }

  override fun cancelRequest()
  {
    AndroidNetworking.cancel(SearchRequestTag)
  }

  override fun onEventDeviceDataSetChanged(selectedSourceCount: Int)
  {
    log.d("EventDataSetChanged: $selectedSourceCount")

    val searchButton = findViewById<Button>(R.id.search_options_search_button)
    // With zero selected sources the search button is disabled.
    searchButton.isEnabled = selectedSourceCount > 0
  }

  companion object
  {
    private val log = Logger(SearchOptionsActivity::class.java.simpleName)

    const val SearchBroadcastName = "SearchBroadcast"
    // Shared by the POST and by cancelRequest, so both refer to the same request.
    const val SearchRequestTag = "1701-D"

    // The minimum NVR software version that canSelectSegment requires for event search.
    private val EventSearchVersion = Version(1, 2, 0, 0)
  }
}
