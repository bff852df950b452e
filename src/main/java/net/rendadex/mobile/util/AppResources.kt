package net.rendadex.mobile.util

import android.graphics.drawable.Drawable

/**
 * This interface defines the constant resources that differ between customer applications.
 * The resources included here are the ones that can be customized from the Branding Data
 * fetched from the cloud
 */
interface AppResources {
    val webServicesName: String
    /**
     * Nullable because an implementation may find neither a branded image nor a bundled one.
     */
    val splashImage: Drawable?
    val splashBackgroundColor: Int
    val loginImage: Drawable?
    val loginBackgroundColor: Int
    val loginButtonBackgroundColor: Int
    val loginButtonTextColor: Int
}
