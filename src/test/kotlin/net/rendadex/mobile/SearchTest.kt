package net.rendadex.mobile

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TimePicker
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.model.Version
import net.rendadex.mobile.ui.player.CameraPlayerView
import net.rendadex.mobile.ui.player.StreamMode
import net.rendadex.mobile.ui.player.VideoPlayerActivity
import net.rendadex.mobile.ui.player.VideoPlayerFragment
import net.rendadex.mobile.ui.search.SearchOptionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar
import java.util.TimeZone

/** Search against the NVR stand-in (its zone is New York, -5 h in November): what the search tests share. */
abstract class SearchAppTest : AppTest() {
    val db get() = get<DbHelper>()
    val nyc = TimeZone.getTimeZone("GMT-05:00")
    fun at(day: Int, hour: Int, minute: Int = 0) =
        Calendar.getInstance(nyc).apply { clear(); set(2026, Calendar.NOVEMBER, day, hour, minute) }.timeInMillis
    val player get() = host.stack.map { it.get() }.last { it is VideoPlayerActivity } as VideoPlayerActivity
    val fragment get() = player.supportFragmentManager.findFragmentById(R.id.video_player_fragment_container) as VideoPlayerFragment
    val nvr get() = fragment.arguments!!.getParcelable<NvrInfo>("NvrInfo")!!
    fun clockAt(time: Long) = nvr.timeZoneUtil!!.getFormattedDateString(time)
    fun playerClock() = player.requireViewById<Button>(R.id.date_time_button).text.toString()
    /** Whether the player shows a time from [time] to [time] + [seconds]. */
    fun playerAt(time: Long, seconds: Int = 5) = (0..seconds).any { playerClock() == clockAt(time / 1000 * 1000 + it * 1000L) }
    fun <T : View> v(id: Int): T = host.top.requireViewById(id)
    fun searches() = synchronized(nvrServer.requests) { nvrServer.requests.filter { it.path == "/api/eventsearch/sources" } }
        .map { JsonParser().parse(it.body).asJsonObject }
    fun snapshots() = synchronized(nvrServer.requests) { nvrServer.requests.filter { it.path.startsWith("/snapshot/") } }

    /** Runs [body] with the stand-in's data changed by [change], then puts the data back. */

    /** The player on the NVR stand-in (a tap on its row in the list), then its Search button. */
    fun openSearch(): SearchOptionsActivity {
        db.addLocalNvr("Office", "127.0.0.1", nvrServer.port, "admin", "admin123", false)
        host.launchApp()
        host.settle { "Office" in host.texts() }
        host.tap("Office")
        host.settle { host.top is VideoPlayerActivity && nvr.cameraList.isNotEmpty() }
        nvrServer.requests.clear()
        host.tap("Search")
        return host.top as SearchOptionsActivity
    }

    /** Picks [time] (the NVR's zone) on the calendar and the time picker in front, as a user does. */
    fun pick(time: Long) {
        val c = Calendar.getInstance(nyc).apply { timeInMillis = time }
        val root = (host.dialog?.window ?: host.top.window).decorView
        root.requireViewById<MaterialCalendarView>(R.id.date_time_calendar_view).setSelectedDate(CalendarDay.from(c))
        root.requireViewById<TimePicker>(R.id.date_time_timepicker).apply { hour = c[Calendar.HOUR_OF_DAY]; minute = c[Calendar.MINUTE] }
        host.settle(0)
    }

    /** The Events segment with its time set through the picker dialog. */
    fun eventOptions(time: Long = at(28, 8)) {
        host.tap("Events")
        host.touch("Date & Time:")
        pick(time)
        host.tap("OK")
    }

    fun duration(modifier: Int, interval: Int, units: Int) {
        host.touch("Duration:")
        val dialog = host.dialog!!.window!!.decorView
        listOf(R.id.duration_modifier_picker to modifier, R.id.duration_interval_picker to interval, R.id.duration_units_picker to units)
            .forEach { (id, value) -> dialog.requireViewById<NumberPicker>(id).value = value }
        host.tap("OK")
    }

    /** The event type, through the type row's list (the segments don't fit a phone in portrait). */
    fun type(name: String) {
        host.touch(v<android.widget.TextView>(R.id.event_search_selected_type).text.toString())
        host.tap(name)
    }

    val results get() = v<RecyclerView>(R.id.event_search_results_list)
    val thumbnails get() = v<RecyclerView>(R.id.event_search_thumbnail_timelapse)

    /** Search, then the result rows in view (each row's texts), once the highlighted event's thumbnails play. */
    fun search(): List<List<String>> {
        host.tap("Search")
        host.settle { host.top.findViewById<View>(R.id.event_search_results_list) != null && thumbnails.adapter!!.itemCount == 5 }
        return rows()
    }
    fun sources() = v<RecyclerView>(R.id.event_search_device_list).let { l -> (0 until l.childCount).map { l.getChildAt(it) }
        .sortedBy { it.top }.map { it.requireViewById<android.widget.TextView>(R.id.device_title_label).text.toString() } }
    fun rows() = (0 until results.childCount).map { results.getChildAt(it) }.sortedBy { it.top }.map { AppHost.texts(it) }
}

/** Search, started from the player as a user starts it. */
class SearchTest : SearchAppTest() {
    @Test
    fun dateAndTimeSearchPlaysRecordedVideoFromThatTime() {
        openSearch()
        val calendar = v<MaterialCalendarView>(R.id.date_time_calendar_view)
        // From the earliest recording day (Warehouse's 20770, as the device's day) to today, in the NVR's zone.
        fun day(millis: Long) = CalendarDay.from(Calendar.getInstance(nyc).apply { timeInMillis = millis })
        assertEquals(day(20770 * 86_400_000L - TimeZone.getDefault().rawOffset), calendar.minimumDate)
        assertEquals(day(System.currentTimeMillis()), calendar.maximumDate)
        val time = at(28, 9, 15)
        pick(time)
        host.tap("Search")
        host.settle { host.top is VideoPlayerActivity && playerClock() == clockAt(time) }
        assertEquals(StreamMode.StreamModeSearch, fragment.streamMode)
        assertEquals(clockAt(time), playerClock())
        host.tap("Play")
        host.settle(5000) { playerClock() != clockAt(time) }
        assertTrue(playerAt(time + 1000, 4))
    }

    @Test
    fun eventSearchListsWhatTheNvrFound() {
        openSearch()
        eventOptions()
        duration(0, 10, 0)
        assertTrue(host.texts().containsAll(listOf(clockAt(at(28, 8)), "≥ 10 Seconds", "Motion")))
        // The cameras in view start selected; Parking Lot is added.
        host.touch("Parking Lot")
        val rows = search()
        assertEquals(listOf(listOf(clockAt(at(28, 9, 30)), "Lobby"), listOf(clockAt(at(28, 10)), "Front Door", "00:02:00"),
            listOf(clockAt(at(28, 12)), "Lobby", "00:00:30"), listOf(clockAt(at(29, 5)), "Front Door", "00:00:15")), rows)
        assertTrue(results.getChildAt(0).requireViewById<View>(R.id.event_play_image).isShown)
        host.back()
        duration(0, 60, 1)
        host.tap("Search")
        host.settle { string(R.string.event_search_no_events) in host.texts() }
        assertTrue(string(R.string.event_search_no_events) in host.texts())
    }

    @Test
    fun eventSearchIsRefusedForAnNvrOlderThan1200() {
        assertTrue(Version(1, 2, 0, 0) > Version.version("1.1.9.9") && Version(1, 2, 0, 0) <= Version.version("1.2.0.0"))
        withData({ addProperty("version", "1.1.9.9") }) { openSearch() }
        host.tap("Events")
        assertTrue(string(R.string.event_search_min_version) in host.texts())
        host.tap("OK")
        assertTrue(v<View>(R.id.date_time_calendar_view).isShown)
    }

    @Test
    fun resultsPageInAndTheHighlightedEventPlaysFiveThumbnails() {
        // 1,100 more events on Front Door, one a minute from 11/26 00:00: three pages of at most 500.
        val start = at(26, 0) * 1000
        withData({
            getAsJsonArray("events").apply {
                for (i in 0 until 1100) add(JsonObject().apply {
                    addProperty("sourceId", "cam1"); addProperty("sourceName", "Front Door"); addProperty("cameraId", "cam1")
                    addProperty("startTime", start + i * 60_000_000L); addProperty("endTime", start + i * 60_000_000L + 20_000_000)
                    addProperty("eventType", "motion")
                })
            }
        }) {
            openSearch()
            eventOptions(at(26, 0))
            search()
            val times = snapshots().map { it.query!!.substringAfter("time=").substringBefore('&').toLong() }.sorted()
            assertEquals(listOf(2, 6, 10, 14, 18).map { start + it * 1_000_000L }, times)
            assertTrue(snapshots().all { it.path == "/snapshot/cam1/event,default" && it.query!!.endsWith("&p=1&height=${thumbnails.height}&mxdf=10000") })
            val frames = thumbnails.layoutManager as LinearLayoutManager
            host.settle(5000) { frames.findFirstVisibleItemPosition() >= 2 }
            assertTrue(frames.findFirstVisibleItemPosition() >= 2)
            // The rows the list is told of, its loading row included: the second page is itself truncated.
            var told = results.adapter!!.itemCount
            results.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { told += itemCount }
                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { told -= itemCount }
            })
            for (page in 1..2) {
                results.scrollToPosition(results.adapter!!.itemCount - 1)
                host.settle { searches().size == page + 1 && results.adapter!!.itemCount > page * 500 + 1 }
                assertEquals(start + (page * 499) * 60_000_000L, searches()[page]["startTime"].asLong)
                assertEquals(results.adapter!!.itemCount, told)
            }
            results.scrollToPosition(results.adapter!!.itemCount - 1)
            host.settle(500)
            // Every event once: the 1,100, then the data's five on Front Door and Lobby; no loading row.
            assertEquals(1105, results.adapter!!.itemCount)
            assertEquals(3, searches().size)
        }
    }

    @Test
    fun aShortEventsThumbnailsSpanTwelveSecondsAroundIt() {
        openSearch()
        eventOptions(at(28, 9))
        duration(1, 10, 0)
        assertEquals(listOf(listOf(clockAt(at(28, 9)), "Front Door")), search())
        // Front Door's 5 s event, padded by 3.5 s either side to 12 s: frames at 10, 30, 50, 70 and 90 % of those.
        val times = snapshots().map { it.query!!.substringAfter("time=").substringBefore('&').toLong() }.sorted()
        assertEquals(listOf(-2_300_000L, 100_000, 2_500_000, 4_900_000, 7_300_000).map { at(28, 9) * 1000 + it }, times)
    }

    @Test
    fun theHighlightedEventOrOneOfItsThumbnailsPlaysInThePlayer() {
        openSearch()
        eventOptions()
        duration(0, 10, 0)
        search()
        val frames = thumbnails.layoutManager as LinearLayoutManager
        host.settle(5000) { frames.findFirstVisibleItemPosition() >= 1 }
        val frame = frames.findFirstVisibleItemPosition()
        frames.findViewByPosition(frame)!!.let { host.touch(it, MotionEvent.ACTION_DOWN, 20f, 20f); host.touch(it, MotionEvent.ACTION_UP, 20f, 20f) }
        // Lobby's 9:30 event, 45 s: its frames at 10, 30, 50, 70 and 90 %.
        val shown = at(28, 9, 30) + (4500 * (1 + 2 * frame)).toLong()
        host.settle { host.top is VideoPlayerActivity && playerAt(shown) }
        assertEquals(StreamMode.StreamModeEvent, fragment.streamMode)
        assertTrue(playerAt(shown))
        host.back()
        assertTrue(host.top is SearchOptionsActivity)
        // A tap on another row brings it under the highlight, with its own thumbnails; a tap on the highlighted row plays it.
        nvrServer.requests.clear()
        host.touch(clockAt(at(28, 10)))
        host.advance(1000)
        host.settle { snapshots().size == 5 }
        assertEquals(clockAt(at(28, 10)), AppHost.texts(results.findViewHolderForAdapterPosition(1)!!.itemView).first())
        assertTrue(results.findViewHolderForAdapterPosition(1)!!.itemView.requireViewById<View>(R.id.event_play_image).isShown)
        assertTrue(snapshots().all { it.path == "/snapshot/cam1/event,default" })
        host.touch(clockAt(at(28, 10)))
        host.settle { host.top is VideoPlayerActivity && playerAt(at(28, 10)) }
        assertTrue(playerAt(at(28, 10)))
        val grid = player.requireViewById<RecyclerView>(R.id.video_player_recycler_view)
        assertEquals(listOf("Front Door"), (0 until grid.childCount).mapNotNull { grid.getChildAt(it) as? CameraPlayerView }
            .filter { it.left >= 0 && it.right <= grid.width }.map { it.camera.name })
    }

    // Rules

    @Test
    fun theRequestIsBuiltFromTheOptions() {
        openSearch()
        eventOptions()
        duration(0, 10, 0)
        search()
        assertEquals(JsonParser().parse("""{"sourceIds":["cam1","cam2"],"eventTypes":["motion"],"startTime":${at(28, 8) * 1000},
            "duration":10000000,"greaterThanDuration":true,"maxResults":500}"""), searches().single())
        host.back()
        duration(1, 2, 1)
        assertTrue("≤ 2 Minutes" in host.texts())
        type("Sensor")
        assertEquals(listOf("Select all", "Back Door Contact", "Gate Sensor"), sources())
        assertEquals(listOf(listOf(clockAt(at(28, 10, 30)), "Back Door Contact")), search())
        assertEquals(JsonParser().parse("""{"sourceIds":["sensor1"],"eventTypes":["sensor"],"duration":120000000,"greaterThanDuration":false}"""),
            searches().last().apply { remove("startTime"); remove("maxResults") })
        host.back()
        type("Intrusion")
        // Those of the app's intrusion types that the NVR has, none selected.
        assertEquals(listOf("Select all", "Area Entry", "Line Crossing"), sources())
        assertFalse(v<View>(R.id.search_options_search_button).isEnabled)
        host.touch("Select all")
        assertTrue(v<View>(R.id.search_options_search_button).isEnabled)
        assertEquals(listOf(listOf(clockAt(at(28, 14)), "Parking Lot", "Line Crossing"), listOf(clockAt(at(28, 15)), "Front Door", "Area Entry", "00:00:30")), search())
        assertEquals(0, searches().last()["sourceIds"].asJsonArray.size())
        assertEquals(listOf("areaEntry", "lineCrossing"), searches().last()["eventTypes"].asJsonArray.map { it.asString })
    }

    @Test
    fun theOptionsOutliveTheScreensRecreation() {
        openSearch()
        eventOptions()
        host.touch("Duration:")
        // As Android does when it stops the screen and later makes it again: the state is saved, the detached date and time's too.
        host.stack[host.stack.size - 1] = host.stack.last().recreate()
        host.settle(0)
        host.dialog!!.window!!.decorView.requireViewById<NumberPicker>(R.id.duration_interval_picker).value = 7
        host.tap("OK")
        assertTrue(host.texts().containsAll(listOf(clockAt(at(28, 8)), "≥ 7 Seconds")))
        val search = v<View>(R.id.search_options_search_button)
        host.touch("Select all")
        host.touch("Select all")
        assertFalse(search.isEnabled)
        host.touch("Lobby")
        assertTrue(search.isEnabled)
    }

    @Test
    fun durationPickerOffersAtLeastOrAtMostZeroToSixtySecondsOrMinutes() {
        openSearch()
        eventOptions()
        host.touch("Duration:")
        val dialog = host.dialog!!.window!!.decorView
        val (modifier, interval, units) = listOf(R.id.duration_modifier_picker, R.id.duration_interval_picker, R.id.duration_units_picker)
            .map { dialog.requireViewById<NumberPicker>(it) }
        assertEquals(listOf("≥", "≤"), modifier.displayedValues.toList())
        assertEquals(listOf(0, 60), listOf(interval.minValue, interval.maxValue))
        assertEquals(listOf("Seconds", "Minutes"), units.displayedValues.toList())
        interval.value = 45
        host.tap("Cancel")
        assertTrue("≥ 0 Seconds" in host.texts())
        duration(1, 45, 0)
        host.touch("Duration:")
        assertEquals(listOf(1, 45, 0), listOf(modifier, interval, units).map { host.dialog!!.window!!.decorView.requireViewById<NumberPicker>(it.id).value })
    }

    @Test
    fun theTypesOfferedAreThoseTheNvrHas() {
        // 1.5: the NVR answers whether it has each group (events/exist), and then the app offers all of that group's types.
        withData({
            addProperty("version", "1.5.0.0")
            getAsJsonObject("eventTypes").add("intrusion", JsonArray())
        }) { openSearch() }
        host.tap("Events")
        // Motion, Sensor, Access, Analytics and Queue: more than four, so a row opens them as a list.
        assertFalse(v<View>(R.id.event_search_type_control).isShown)
        host.touch("Motion")
        assertEquals(listOf("Motion", "Sensor", "Access", "Analytics", "Queue"), host.texts())
        host.tap("Access")
        assertEquals(listOf("Select all", "Access Denied", "Door Forced Open", "Door Held Open"), sources())
    }
}
