package net.rendadex.mobile.ui.player

/**
 * Declares four playback states: NotStarted, Seeking, Started and Error.
 */
enum class PlaybackState {
    NotStarted,
    Seeking,
    Started,
    Error
}
