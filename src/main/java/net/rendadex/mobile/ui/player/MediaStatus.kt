package net.rendadex.mobile.ui.player

/**
 * Declares five media status values, including Idle, Starting and Error.
 */
enum class MediaStatus {
    Idle,
    Starting,
    MediaPresent,
    NoMediaPresent,
    Error
}
