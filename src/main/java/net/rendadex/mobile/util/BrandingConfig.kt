/*
 * Downloads per-tenant branding from the cloud and caches it in the "oe_prefs" shared preferences
 * and in the app's private files, where DefaultAppResources reads it back. updateBranding builds a
 * fresh instance and starts a chain of asynchronous requests. The chain first resolves the tenant
 * ID if none is known, then fetches the branding version. Only when the server version is newer
 * than the stored one does it fetch the text and color data and the splash and login bitmaps in
 * parallel. Each of those three callbacks marks its entry in finishedRequests, and the stored
 * version is raised only once all three have finished, so an incomplete update is tried again on
 * the next call.
 */
package net.rendadex.mobile.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.DisplayMetrics
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.BitmapRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import net.rendadex.mobile.APXApplication
import net.rendadex.mobile.cloud.CloudAccount
import net.rendadex.mobile.net.ConnectionStatus
import org.json.JSONException
import org.json.JSONObject

/**
 * This class retrieves the Branding data which includes the tenant ID and allows
 * re-branding of the app.
 */
class BrandingConfig private constructor(private val app: APXApplication, private val cloudAccount: CloudAccount) {

    /**
     * Holds the entry point and the keys, paths and density suffixes shared by every instance.
     */
    companion object {
        /**
         * The two image prefixes serve as the URL segment, the finishedRequests key and the
         * private file name. DefaultAppResources opens filesDir/androidLogin and
         * filesDir/androidSplash by these same names.
         */
        const val LOGIN_IMAGE_PREFIX = "androidLogin"
        const val SPLASH_IMAGE_PREFIX = "androidSplash"

        private val log = Logger(BrandingConfig::class.java.simpleName)

        private const val TENANT_ID_LOCAL_KEY = "tenant_id"
        private const val BrandingInfoPath = "/api/branding"
        /**
         * A format template with the tenant ID as its only argument. For tenant "t1" it gives <api
         * root>/api/branding/t1/version.
         */
        private const val BrandingVersionPath = "/%s/version"
        private const val BRANDING_VERSION_LOCAL_KEY = "branding_version"
        private const val BRANDING_DATA = "branding_data"
        /**
         * Appended to an image prefix to request the bitmap for the screen's density bucket, for
         * example androidSplashXhdpi.
         */
        private const val MDPI_DENSITY = "Mdpi"
        private const val HDPI_DENSITY = "Hdpi"
        private const val XHDPI_DENSITY = "Xhdpi"
        private const val XXHDPI_DENSITY = "Xxhdpi"

        /**
         * The only way to create an instance, since the constructor is private. It returns at
         * once, and all the work happens later in network callbacks.
         */
        fun updateBranding(app: APXApplication, cloudAccount: CloudAccount)
        {
            val config = BrandingConfig(app, cloudAccount)
            // With no tenant ID known, the version check is deferred until
            // fetchTenantIdRequestSuccess has stored one.
            if (config.tenantId == null) {
                config.fetchTenantId()
            } else {
                config.checkBrandingVersion()
            }
        }
    }

    /**
     * Picks the built-in constant for the API target. When that constant is blank, it falls back
     * to the ID saved by an earlier fetchTenantId, and it is null when nothing was saved.
     */
    private var tenantId: String? =
        // On production servers set the tenant ID to the production tenant id.
        if (cloudAccount.cloudApiTarget == CloudAccount.CloudApiTarget.Production) {
            Constants.PRODUCTION_TENANT_ID
        }
        else {
            // On non-production APIs, use the tenantID value if it was set. Otherwise
            // it is fetched from the cloud
            Constants.TESTING_TENANT_ID
        }.ifBlank {
            app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).getString(TENANT_ID_LOCAL_KEY, null)
        }.also {
            log.d("Current tenant id: $it")
        }

    /**
     * Set by updateBrandingData and written to preferences by onRequestFinished once all downloads
     * complete.
     */
    private var newVersionNumber = 0L

    /**
     * Recomputed on each access, so it always follows the account's current cloudApiRoot.
     */
    private val brandingInfoApi
        get() = cloudAccount.cloudApiRoot + BrandingInfoPath

    private val brandingVersionApi
        get() = brandingInfoApi + BrandingVersionPath

    /**
     * Tracks the three downloads of one update. The version is saved only when no entry is still
     * false. The map belongs to this instance, so each updateBranding call starts with all three
     * entries false.
     */
    private var finishedRequests = hashMapOf(BRANDING_DATA to false, SPLASH_IMAGE_PREFIX to false, LOGIN_IMAGE_PREFIX to false)

    /**
     * Keeps the ID in memory for the following requests and persists it so that later instances
     * can skip fetchTenantId.
     */
    private fun setTenantId(value: String) {
        tenantId = value
        app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).edit()
            .putString(TENANT_ID_LOCAL_KEY, value).apply()
    }

    /**
     * Buckets the screen density by descending thresholds, so the first match wins. For example,
     * 420 dpi is below XXHIGH (480) but at least XHIGH (320), which gives "Xhdpi". Anything below
     * HIGH (240) falls to "Mdpi".
     */
    private fun getDensityString(): String {
        val displayMetrics = app.resources.displayMetrics
        return when {
            displayMetrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH -> {
                XXHDPI_DENSITY
            }
            displayMetrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH -> {
                XHDPI_DENSITY
            }
            displayMetrics.densityDpi >= DisplayMetrics.DENSITY_HIGH -> {
                HDPI_DENSITY
            }
            else -> {
                MDPI_DENSITY
            }
        }
    }

    /**
     * Asks the branding API for the list of tenants visible to this account. Errors are only
     * logged, so the chain stops there.
     */
    private fun fetchTenantId() {
        AndroidNetworking.get(brandingInfoApi)
            .addHeaders(cloudAccount.getAuthorizationHeader(null))
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    fetchTenantIdRequestSuccess(response)
                }

                override fun onError(anError: ANError) {
                    log.w("Error retrieving tenant id: " + anError.errorCode)
                }
            })
    }

    /**
     * Takes the first entry in "content" with a non-blank tenantId, saves it and continues to the
     * version check. If no entry qualifies, or the JSON lacks the expected fields, nothing further
     * happens.
     */
    private fun fetchTenantIdRequestSuccess(response: JSONObject?) {
        log.d("Fetch Tenant ID Success")
        response?.let {
            try {
                val content = it.getJSONArray("content")
                for (i in 0 until content.length()) {
                    val tenantId = content.getJSONObject(i).getString("tenantId")
                    if (!tenantId.isNullOrBlank()) {
                        log.d("Got tenant ID $tenantId")
                        setTenantId(tenantId)
                        checkBrandingVersion()
                        break
                    }
                }
            } catch (e: JSONException) {
                log.w("Error fetching tenant id: ${e.message}")
            }
        }
    }

    /**
     * Reads content.version for the current tenant and hands it to updateBrandingData. Parse or
     * network errors end the chain after logging.
     */
    private fun checkBrandingVersion() {
        AndroidNetworking.get(String.format(brandingVersionApi, tenantId))
            .addHeaders(cloudAccount.getAuthorizationHeader(null))
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    log.d("Fetch Branding Version Success")
                    response?.let {
                        try {
                            val content = it.getJSONObject("content")
                            val versionNumber = content.getLong("version")
                            updateBrandingData(versionNumber)
                        } catch (e: JSONException) {
                            log.w("Error fetching branding version: ${e.message}")
                        }
                    }
                }
                override fun onError(error: ANError) {
                    log.w("Error fetching branding version: " + error.errorCode)
                }
            })
    }

    /**
     * Compares against the stored version, which defaults to 0 when never saved. For example, a
     * fetched version of 3 against a stored 2 starts all three downloads, while an equal or lower
     * version does nothing.
     */
    private fun updateBrandingData(versionNumber: Long) {
        val currentVersionNumber = app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE)
            .getLong(BRANDING_VERSION_LOCAL_KEY, 0L)
        log.d("Current version number: $currentVersionNumber, Fetched version number: $versionNumber")
        if (versionNumber > currentVersionNumber) {
            newVersionNumber = versionNumber
            fetchBrandingData()
            fetchBrandingImages()
        }
    }

    /**
     * Called from a callback once each download has been handled. After the last of the three
     * flips to true, the new version is persisted, so a later check with the same version skips
     * the downloads.
     */
    private fun onRequestFinished(requestName: String) {
        finishedRequests[requestName] = true
        if (!finishedRequests.containsValue(false)) {
            log.d("Finished fetching all branding data. Updating version number to $newVersionNumber")
            app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).edit().putLong(BRANDING_VERSION_LOCAL_KEY, newVersionNumber).apply()
        }
    }

    /**
     * Fetches the tenant's text and color settings from <api root>/api/branding/<tenantId>.
     */
    private fun fetchBrandingData() {
        AndroidNetworking.get("$brandingInfoApi/$tenantId")
            .addHeaders(cloudAccount.getAuthorizationHeader(null))
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    fetchBrandingDataRequestSuccess(response)
                }

                override fun onError(anError: ANError) {
                    log.w("Error retrieving branding data: " + anError.errorCode)
                }
            })
    }

    /**
     * Each setting is either stored or removed, so a value the server omits, leaves blank or sends
     * as an unparseable color reverts to the app default in DefaultAppResources. Edits queued
     * before a JSONException are still applied, and the request is still marked finished.
     */
    private fun fetchBrandingDataRequestSuccess(response: JSONObject?) {
        log.d("Fetch Branding Data Success")
        response?.let {
            val editor = app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).edit()
            try {
                val content = it.getJSONObject("content")
                if (content.has("webServicesName") && content.getString("webServicesName").isNotBlank()) {
                    log.d("Got Web Services Name: " + content.getString("webServicesName"))
                    editor.putString("web_services_name", content.getString("webServicesName"))
                } else {
                    log.d("Removing Web Services Name")
                    editor.remove("web_services_name")
                }

                if (content.has("androidSplashBackgroundColor") && validateColorString(content.getString("androidSplashBackgroundColor"))) {
                    log.d("Got Splash Background: " + content.getString("androidSplashBackgroundColor"))
                    editor.putString("splash_background_color", content.getString("androidSplashBackgroundColor"))
                } else {
                    log.d("Removing Splash Background")
                    editor.remove("splash_background_color")
                }

                if (content.has("androidLoginBackgroundColor") && validateColorString(content.getString("androidLoginBackgroundColor"))) {
                    log.d("Got Login Background: " + content.getString("androidLoginBackgroundColor"))
                    editor.putString("login_background_color", content.getString("androidLoginBackgroundColor"))
                } else {
                    log.d("Removing Login Background")
                    editor.remove("login_background_color")
                }

                if (content.has("androidLoginButtonColor") && validateColorString(content.getString("androidLoginButtonColor"))) {
                    log.d("Got Login Button: " + content.getString("androidLoginButtonColor"))
                    editor.putString("login_button_color", content.getString("androidLoginButtonColor"))
                } else {
                    log.d("Removing Login Button")
                    editor.remove("login_button_color")
                }

                if (content.has("androidLoginButtonTextColor") && validateColorString(content.getString("androidLoginButtonTextColor"))) {
                    log.d("Got Login Button Text: " + content.getString("androidLoginButtonTextColor"))
                    editor.putString("login_button_text_color", content.getString("androidLoginButtonTextColor"))
                } else {
                    log.d("Removing Login Button Text")
                    editor.remove("login_button_text_color")
                }

            } catch (e: JSONException) {
                log.w("Error parsing branding data: " + e.message)
            }

            onRequestFinished(BRANDING_DATA)
            editor.apply()
        }
    }

    /**
     * Accepts whatever Color.parseColor accepts. For example, "#12AB34" passes, while "12AB34"
     * without the leading '#' throws and is rejected.
     */
    private fun validateColorString(colorString: String): Boolean {
        return try {
            Color.parseColor(colorString)
            true
        }
        catch (e: Exception) {
            false
        }
    }

    /**
     * Requests both images in parallel, each for the current density, from <api
     * root>/api/branding/image/<prefix><density>. Unlike the other requests, this one passes the
     * tenant ID when building the authorization header.
     */
    private fun fetchBrandingImages() {
        val authHeader = cloudAccount.getAuthorizationHeader(tenantId)
        val imageUrl = brandingInfoApi + "/image"

        // fetch splash image
        val splashUrl = "$imageUrl/$SPLASH_IMAGE_PREFIX${getDensityString()}"
        log.d("Making image request to $splashUrl")
        AndroidNetworking.get(splashUrl)
            .addHeaders(authHeader)
            .build()
            .getAsBitmap(getImageRequestListener(SPLASH_IMAGE_PREFIX))

        // fetch login image
        val loginUrl = "$imageUrl/$LOGIN_IMAGE_PREFIX${getDensityString()}"
        log.d("Making image request to $loginUrl")
        AndroidNetworking.get(loginUrl)
            .addHeaders(authHeader)
            .build()
            .getAsBitmap(getImageRequestListener(LOGIN_IMAGE_PREFIX))
    }

    /**
     * Builds a listener for one image name. That name is both the private file the bitmap is saved
     * to and the finishedRequests key it marks.
     */
    private fun getImageRequestListener(imageName: String): BitmapRequestListener {
        return object: BitmapRequestListener {
            override fun onResponse(response: Bitmap) {
                log.d("Fetch Image Success")
                var outputStream: FileOutputStream? = null
                try {
                    // MODE_PRIVATE overwrites any earlier branded image of the same name.
                    outputStream = app.openFileOutput(imageName, Context.MODE_PRIVATE)
                    // PNG is lossless, so the quality argument of 100 has no effect on the result.
                    response.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    log.d("Saving image success: $imageName")
                    onRequestFinished(imageName)
                } catch (e: FileNotFoundException) {
                    log.i("Error saving image: ${e.message}")
                } finally {
                    try {
                        outputStream?.close()
                    } catch (e: IOException) {
                        log.i("Error closing image file output stream: ${e.message}")
                    }
                }
            }

            /**
             * Only a not-found response counts as finished. Any other error leaves the entry
             * false, so the version is not saved and the next update downloads again.
             */
            override fun onError(error: ANError?) {
                log.d("Response body: ${error?.errorBody}")

                // If the image is not found from the cloud it means that
                // the image has been reset to its default value. Remove the branded
                // image so that the default is instead used.
                if (error?.errorCode == ConnectionStatus.NotFound.value) {
                    // Once the file is gone, Drawable.createFromPath in DefaultAppResources
                    // returns null and the bundled drawable is used instead.
                    File(app.filesDir, imageName).delete()
                    onRequestFinished(imageName)
                }
            }
        }
    }
}
