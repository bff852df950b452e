package net.rendadex.mobile.ui.player

/**
 * Declares three stream modes, and both picker dialogs read one to hide some buttons.
 */
enum class StreamMode {
    StreamModeLive,
    StreamModeSearch,
    StreamModeEvent
}
