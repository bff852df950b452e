/*
 * Lets the user pick a day on a calendar and an hour and minute on a time picker, in the
 * recorder's time zone and bounded by its earliest recording day and the moment this fragment was
 * constructed. onCreate works out the zone, the bounds and the starting time, taken from saved
 * state or the InitialTime argument. onResume pushes initialDate into both widgets and installs
 * listeners. After each day or time change, checkTimePickerTime pulls the time back inside the
 * bounds on the first and last days. selectedTimeMillis merges both widgets into one timestamp,
 * which onPause and onSaveInstanceState store so the choice survives pauses and recreation.
 */
package net.rendadex.mobile.ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import net.rendadex.mobile.R
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.ui.APXFragment
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.extensions.argument
import net.rendadex.mobile.util.extensions.requireView

class DateTimePickerFragment : APXFragment() {
    /**
     * initialDate is what onResume shows and what selectedTimeMillis falls back to; today is fixed
     * when the fragment is constructed, so the upper bound does not move while it is open.
     */
    private val initialDate = GregorianCalendar()
    private val earliestDate = GregorianCalendar()
    private val today = GregorianCalendar()
    /**
     * Must be set in onCreate before selectedTimeMillis or checkTimePickerTime read it.
     */
    private lateinit var timeZone: TimeZone

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val nvrInfo: NvrInfo by argument("NvrInfo")

        // Uses the recorder's zone when it provides one, otherwise the device zone.
        timeZone = nvrInfo.timeZoneUtil?.getDefaultTimeZone() ?: TimeZone.getDefault()

        // Giving all three calendars the same zone makes their HOUR_OF_DAY and MINUTE fields read
        // as recorder-local time.
        today.timeZone = timeZone
        earliestDate.timeZone = timeZone
        initialDate.timeZone = timeZone

        val currentTime = Calendar.getInstance().timeInMillis
        // A saved selection from a recreated fragment wins over the InitialTime argument.
        var initialTime = if (savedInstanceState != null) {
            savedInstanceState.getLong("selected_time")
        } else {
            arguments?.getLong("InitialTime") ?: 0
        }

        // A missing or zero time becomes now, which the next check then moves back one hour.
        if (initialTime == 0L) {
            initialTime = currentTime
        }

        // Times too close to now fall back to one hour ago
        if ((currentTime - initialTime) < TimeUnit.SECONDS.toMillis(5)) {
            // A future initial time also lands here, because its difference is negative and so
            // below five seconds.
            initialTime = currentTime - TimeUnit.HOURS.toMillis(1)
        }

        setInitialTime(initialTime)

        // Earliest recording day is a day count; convert it to local midnight in millis
        val earliestTime = nvrInfo.getEarliestRecordingDay().takeIf { it != Long.MAX_VALUE }?.let {
            // Example: day 1 with a device offset of +1 hour gives 86,400,000 − 3,600,000 =
            // 82,800,000.
            it * 24 * 60 * 60 * 1000 - TimeZone.getDefault().rawOffset
        } ?: 0L

        log.d("Setting earliest time to: $earliestTime")

        earliestDate.timeInMillis = earliestTime
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.date_time_picker_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the pickers always show initialDate, which onPause has just
        // updated.
        requireView().findViewById<TimePicker>(R.id.date_time_timepicker).hour = initialDate[Calendar.HOUR_OF_DAY]
        requireView().findViewById<TimePicker>(R.id.date_time_timepicker).minute = initialDate[Calendar.MINUTE]
        requireView().findViewById<TimePicker>(R.id.date_time_timepicker)
                .setOnTimeChangedListener { _, hourOfDay, minute ->
                    checkTimePickerTime(hourOfDay, minute)
                }

        // Changing the day re-checks the current time, because a time allowed on another day may
        // lie past now or before the earliest time.
        requireView().findViewById<MaterialCalendarView>(R.id.date_time_calendar_view)
                .setOnDateChangedListener { _, date, selected ->
                    log.d("Date Selected: $date, selected: $selected")
                    checkTimePickerTime(
                            requireView().findViewById<TimePicker>(R.id.date_time_timepicker).hour,
                            requireView().findViewById<TimePicker>(R.id.date_time_timepicker).minute)
                }

        // Limits selectable days to the span from the earliest recording day to today.
        requireView().findViewById<MaterialCalendarView>(R.id.date_time_calendar_view)
                .state().edit()
                .setMinimumDate(earliestDate)
                .setMaximumDate(today)
                .commit()

        requireView().findViewById<MaterialCalendarView>(R.id.date_time_calendar_view)
                .setSelectedDate(initialDate)

        requireView().findViewById<MaterialCalendarView>(R.id.date_time_calendar_view)
                .setDateTextAppearance(R.style.RecordingDate)
    }

    /**
     * Keeps the user's selection for the next onResume, which reapplies initialDate.
     */
    override fun onPause() {
        setInitialTime(selectedTimeMillis)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back under the same key in onCreate.
        outState.putLong("selected_time", selectedTimeMillis)
    }

    /**
     * Sets the time only; the pickers show it at the next onResume.
     */
    fun setInitialTime(timeMillis: Long) {
        initialDate.timeInMillis = timeMillis
    }

    /**
     * Does nothing when no day is selected. For example, if today is 14:30 and 15:10 is chosen on
     * today's date, the picker is reset to 14:30; on the earliest day, times before its hour and
     * minute are raised to them.
     */
    private fun checkTimePickerTime(hourOfDay: Int, minute: Int) {
        requireView().findViewById<MaterialCalendarView>(R.id.date_time_calendar_view)
                .selectedDate?.let {
                    if (it == CalendarDay.from(today) && (hourOfDay > today[Calendar.HOUR_OF_DAY] ||
                                    (hourOfDay == today[Calendar.HOUR_OF_DAY] && minute > today[Calendar.MINUTE]))) {
                        requireView().findViewById<TimePicker>(R.id.date_time_timepicker)
                                .hour = today[Calendar.HOUR_OF_DAY]
                        requireView().findViewById<TimePicker>(R.id.date_time_timepicker)
                                .minute = today[Calendar.MINUTE]
                    } else if (it == CalendarDay.from(earliestDate) && (hourOfDay < earliestDate[Calendar.HOUR_OF_DAY] ||
                                    (hourOfDay == earliestDate[Calendar.HOUR_OF_DAY] && minute < earliestDate[Calendar.MINUTE]))) {
                        requireView().findViewById<TimePicker>(R.id.date_time_timepicker)
                                .hour = earliestDate[Calendar.HOUR_OF_DAY]
                        requireView().findViewById<TimePicker>(R.id.date_time_timepicker)
                                .minute = earliestDate[Calendar.MINUTE]
                    }
                }
    }

    /**
     * Selected day in the recorder's zone with the picker's hour and minute and seconds cleared;
     * falls back to initialDate when no day is selected or the fragment is detached (no view).
     */
    val selectedTimeMillis: Long
        get() {
            // The zone is set before the fields, so the hour and minute are read as recorder-local
            // time.
            val cal = view?.findViewById<MaterialCalendarView>(R.id.date_time_calendar_view)?.selectedDate?.calendar?.apply {
                timeZone = this@DateTimePickerFragment.timeZone
            }?.apply {
                set(Calendar.HOUR_OF_DAY, requireView().findViewById<TimePicker>(R.id.date_time_timepicker).hour)
            }?.apply {
                set(Calendar.MINUTE, requireView().findViewById<TimePicker>(R.id.date_time_timepicker).minute)
            }?.apply {
                set(Calendar.SECOND, 0)
            }
            return cal?.timeInMillis ?: initialDate.timeInMillis
        }

    companion object {
        private val log = Logger(DateTimePickerFragment::class.java.simpleName)
        /**
         * Tag under which this fragment can be registered with a fragment manager.
         */
        const val DateTimeSearchTag = "date_time_search"
    }
}
