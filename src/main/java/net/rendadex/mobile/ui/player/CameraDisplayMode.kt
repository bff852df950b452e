/*
 * Declares the two camera display modes, Single and Multi, as constants.
 */
package net.rendadex.mobile.ui.player

enum class CameraDisplayMode {
    Single,
    Multi
}
