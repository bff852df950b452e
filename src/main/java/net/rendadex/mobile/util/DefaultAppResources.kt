/*
 * Serves each brandable resource by reading what BrandingConfig cached and falling back to the
 * app's bundled resource when nothing is cached. Every getter reads storage on each access, so a
 * finished branding update shows up on the next read without rebuilding this object. Images come
 * from files in filesDir named by BrandingConfig's prefixes. Colors and the web services name come
 * from "oe_prefs" keys written by fetchBrandingDataRequestSuccess.
 */
package net.rendadex.mobile.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import net.rendadex.mobile.APXApplication
import net.rendadex.mobile.R

/**
 * Provides access to the app's customizable resources that can be re-branded.
 * The defaults for each resource is overridden if the user has customized that resource.
 */
class DefaultAppResources(private val app: APXApplication): AppResources {

    private val sharedPrefs
        get() = app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE)

    /**
     * The bundled string is passed as the default, so the result is non-null unless a null was
     * stored under this key.
     */
    override val webServicesName: String
        get() = sharedPrefs.getString("web_services_name", app.getString(R.string.web_services))!!

    override val splashImage: Drawable?
        get() {
            // createFromPath gives null when no branded file exists, for example after
            // BrandingConfig deletes it on a not-found response.
            var drawable: Drawable? = Drawable.createFromPath(app.filesDir.toString() + "/${BrandingConfig.SPLASH_IMAGE_PREFIX}")
            if (drawable == null) {
                // A resource ID of 0 means no drawable named "splash" exists, in which case the
                // getter returns null.
                val resourceId = app.resources.getIdentifier("splash", "drawable", app.packageName)
                if (resourceId != 0) {
                    drawable = ContextCompat.getDrawable(app, resourceId)
                }
            }
            return drawable
        }

    override val splashBackgroundColor: Int
        get() {
            val colorString = sharedPrefs.getString("splash_background_color", null)
            return if (colorString != null) {
                // BrandingConfig only stores strings that passed Color.parseColor, so this parse
                // sees validated input.
                Color.parseColor(colorString)
            } else {
                ContextCompat.getColor(app, R.color.splash_background)
            }
        }

    override val loginImage: Drawable?
        get() {
            // Follows the same file-then-resource lookup as splashImage, using the login prefix
            // and the "login" drawable.
            var drawable: Drawable? = Drawable.createFromPath(app.filesDir.toString() + "/${BrandingConfig.LOGIN_IMAGE_PREFIX}")
            if (drawable == null) {
                val resourceId = app.resources.getIdentifier("login", "drawable", app.packageName)
                if (resourceId != 0) {
                    drawable = ContextCompat.getDrawable(app, resourceId)
                }
            }
            return drawable
        }

    override val loginBackgroundColor: Int
        get() {
            // This color getter and the two below follow the same pattern as
            // splashBackgroundColor, each with its own preference key and bundled color.
            val colorString = sharedPrefs.getString("login_background_color", null)
            return if (colorString != null) {
                Color.parseColor(colorString)
            } else {
                ContextCompat.getColor(app, R.color.login_background)
            }
        }

    override val loginButtonBackgroundColor: Int
        get() {
            val colorString = sharedPrefs.getString("login_button_color", null)
            return if (colorString != null) {
                Color.parseColor(colorString)
            } else {
                ContextCompat.getColor(app, R.color.login_button_background)
            }
        }

    override val loginButtonTextColor: Int
        get() {
            val colorString = sharedPrefs.getString("login_button_text_color", null)
            return if (colorString != null) {
                Color.parseColor(colorString)
            } else {
                ContextCompat.getColor(app, R.color.login_button_text)
            }
        }
}
