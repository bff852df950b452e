/*
 * Wraps the fragment's layoutManager property, reading and writing it through the fragment.
 */
package net.rendadex.mobile.ui.player

import kotlin.reflect.KMutableProperty0

internal class LayoutManagerProperty(fragment: VideoPlayerFragment) : KMutableProperty0<VideoPlayerLayoutManager> by fragment::layoutManager
