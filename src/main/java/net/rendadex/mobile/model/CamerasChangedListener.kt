/*
 * Callback that is given the camera collection as it was before a change.
 */
package net.rendadex.mobile.model

interface CamerasChangedListener {
    fun onCamerasChanged(oldCollection: Collection<CameraInfo>)
}
