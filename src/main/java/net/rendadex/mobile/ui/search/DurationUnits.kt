package net.rendadex.mobile.ui.search

/**
 * Data related to Duration Picker used to construct a Duration
 */
enum class DurationUnits {
    /**
     * Declaration order is the picker index. Keep it aligned with durationUnits in
     * DurationPickerDialog.
     */
    Seconds,
    Minutes
}
