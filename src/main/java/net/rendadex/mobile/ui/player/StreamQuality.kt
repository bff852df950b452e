package net.rendadex.mobile.ui.player

/**
 * Declares three stream quality levels, matching the buttons of StreamQualityPickerDialog.
 */
enum class StreamQuality {
    Low,
    Med,
    High
}
