/*
 * Runs process-wide startup when the app process is created, in a fixed order: crash reporting,
 * dependency injection, native libraries, the shared HTTP client and the notification channel.
 * Bugsnag starts first, so failures in the later steps can be reported. Every AndroidNetworking
 * request the app makes later, including the cloud login calls, goes through the OkHttp client
 * configured here, with its timeouts, header interceptor and cookie jar. The splash flag lives on
 * the Application object, so it lasts as long as the process does.
 */
package net.rendadex.mobile

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.androidnetworking.AndroidNetworking
import com.bugsnag.android.Bugsnag
import java.util.concurrent.TimeUnit
import net.rendadex.mobile.di.KoinLogger
import net.rendadex.mobile.di.apexModule
import net.rendadex.mobile.net.CloudHeaderInterceptor
import net.rendadex.mobile.net.CookieStorage
import net.rendadex.mobile.util.Logger
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

/**
 * Application class: sets up crash reporting, dependency injection, native libraries,
 * networking and notification channels.
 */
class APXApplication : Application() {

    /**
     * True until setSplashShown is called. The setter is private, so only that method clears it,
     * and a new process starts with it true again.
     */
    var shouldShowSplash: Boolean = true
        private set

    override fun onCreate() {
        super.onCreate()

        Bugsnag.init(this)

        startKoin {
            androidContext(this@APXApplication)
            logger(KoinLogger(Level.DEBUG))
            modules(apexModule)
        }

        // Each System.loadLibrary call throws UnsatisfiedLinkError if its library can't be loaded.
        // That error would end onCreate before networking and notification channels are set up.
        loadLibraries()

        // A network interceptor runs for each request actually sent over the network, including
        // follow-ups such as redirects. Connect and read each wait up to 60 seconds.
        val okHttpClient: OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addNetworkInterceptor(CloudHeaderInterceptor())
                .cookieJar(CookieStorage)
                .build()

        // Passing the custom client means AndroidNetworking requests share these timeouts, this
        // interceptor and CookieStorage for cookies.
        AndroidNetworking.initialize(applicationContext, okHttpClient)

        createNotificationChannels()
    }

    fun setSplashShown() {
        shouldShowSplash = false
    }

    /**
     * Creates notification channels (for Android O).  Safe to call on all versions.
     */
    private fun createNotificationChannels() {
        // NotificationChannel exists only from API 26 (O). Older versions skip this block and need
        // no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val alertRuleChannel = NotificationChannel(
                "VideoAlerts",
                getString(R.string.channel_alert_rules),
                NotificationManager.IMPORTANCE_HIGH
            )
            alertRuleChannel.description = getString(R.string.channel_alert_rules_description)

            // If the cast yields null, no channel is created and no error is raised.
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.createNotificationChannel(alertRuleChannel)
        }
    }

    companion object {
        private val log = Logger(APXApplication::class.java.simpleName)
        const val SHARED_PREFS = "oe_prefs"

        private fun loadLibraries() {
            System.loadLibrary("avutil")
            System.loadLibrary("swresample")
            System.loadLibrary("avcodec")
            System.loadLibrary("avformat")
            System.loadLibrary("swscale")
            System.loadLibrary("avfilter")
            System.loadLibrary("plasma")
            System.loadLibrary("stargate")
            System.loadLibrary("oscar")
            System.loadLibrary("nativeclient")
        }
    }
}
