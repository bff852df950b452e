/*
 * Declares the two camera gesture modes, Default and PTZ, as constants.
 */
package net.rendadex.mobile.ui.player

enum class CameraGestureMode {
    Default,
    PTZ
}
