/*
 * Builds and posts a custom-layout notification from the extras that CloudMessagingService puts in
 * a job. onStartJob fills the collapsed and expanded RemoteViews through
 * configureNotificationLayouts, then adds actions based on the "category" and "infoUrl" extras.
 * For video alerts that have an image URL, it downloads the image on an IO coroutine and posts the
 * notification when the download is done. In every other case it posts at once. jobFinished is
 * called on each path that posts, and onStartJob returns true only when the coroutine is still
 * pending.
 */
package net.rendadex.mobile.notifications

import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.text.Html
import android.text.format.DateFormat
import android.view.View.GONE
import android.widget.RemoteViews
import com.androidnetworking.AndroidNetworking
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import net.rendadex.mobile.R
import net.rendadex.mobile.ui.MainActivity
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.extensions.iterator
import org.json.JSONArray

class NotificationHandlerService : JobService(), CoroutineScope {

    companion object {
        private val log = Logger(NotificationHandlerService::class.java.simpleName)
        /**
         * With 6 attempts and a 5 s pause after every failure except the last, downloadImage waits
         * up to 25 s plus request time before it falls back.
         */
        private const val DelayTimeMillis: Long = 5000
        private const val MaxAttempts = 6
    }

    enum class NotificationCategory(val value: String) {
        VideoAlert("VIDEO_ALERT"),
        NonVideoAlert("NON_VIDEO_ALERT")
    }

    /**
     * launch runs on the IO pool, so the blocking image request in downloadImage stays off the
     * main thread.
     */
    override var coroutineContext: CoroutineContext = Dispatchers.IO

    override fun onStartJob(params: JobParameters?): Boolean {
        params?.extras?.let { extras ->
            val collapsedLayout = RemoteViews(packageName, R.layout.notification_collapsed)
            val expandedLayout = RemoteViews(packageName, R.layout.notification_expanded)

            configureNotificationLayouts(collapsedLayout, expandedLayout, extras)

            val notificationBuilder = NotificationCompat.Builder(this, "VideoAlerts")
                    .setSmallIcon(R.drawable.launcher_image)
                    .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(collapsedLayout)
                    .setCustomBigContentView(expandedLayout)

            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)

            // getInt gives 0 when the key is absent; the value is both the notification id and the
            // PendingIntent request code, keeping each message's intents apart.
            val messageId = extras.getInt("messageId")
            val incidentUrl = extras.getString("infoUrl")
            if (!incidentUrl.isNullOrEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(incidentUrl))
                val pendingIntent = PendingIntent.getActivity(this, messageId, intent, 0)

                notificationBuilder.addAction(R.drawable.event_play_icon, getString(R.string.notification_view_details), pendingIntent)
                // Only non-video alerts make the body tap open the URL and dismiss the
                // notification; video alerts get their content intent below instead.
                if (extras.getString("category") == NotificationCategory.NonVideoAlert.value) {
                    notificationBuilder.setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                }
            }

            if (extras.getString("category") == NotificationCategory.VideoAlert.value) {
                // The whole extras bundle goes to MainActivity, which is started in a fresh task.
                val intent = Intent(this, MainActivity::class.java).apply {
                    action = "VIEW_VIDEO"
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    putExtra("NotificationPayload", extras)
                }

                val pendingIntent = PendingIntent.getActivity(this, messageId, intent, 0)
                notificationBuilder.addAction(R.drawable.launcher_image, getString(R.string.notification_view_video), pendingIntent)
                notificationBuilder.setContentIntent(pendingIntent)
            }

            val imageUrl = extras.getString("imageUrl")
            // Only a video alert with a non-blank image URL waits for a download; otherwise the
            // image and its strut are hidden and the notification is posted now.
            if (extras.getString("category") != NotificationCategory.VideoAlert.value || imageUrl.isNullOrBlank()) {
                expandedLayout.setViewVisibility(R.id.notification_image, GONE)
                expandedLayout.setViewVisibility(R.id.notification_center_strut, GONE)

                NotificationManagerCompat.from(this).notify(messageId, notificationBuilder.build())
                jobFinished(params, false)

            } else {
                launch {
                    imageUrl.let { urlString ->

                        downloadImage(urlString)?.let { imageBitmap ->
                            collapsedLayout.setImageViewBitmap(R.id.notification_image_collapsed, imageBitmap)
                            expandedLayout.setImageViewBitmap(R.id.notification_image, imageBitmap)
                        }

                        NotificationManagerCompat.from(this@NotificationHandlerService).notify(messageId, notificationBuilder.build())
                        jobFinished(params, false)
                    }
                }
                // The job goes on in the coroutine above, which calls jobFinished when it is done.
                return true
            }

        }

        // Also reached when params or extras are null, in which case nothing is posted.
        return false
    }

    /**
     * Returning false tells the scheduler not to reschedule a stopped job.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }

    private fun configureNotificationLayouts(collapsedLayout: RemoteViews, expandedLayout: RemoteViews, extras: PersistableBundle) {
        // A non-blank title gets the "active" suffix when "isActiveAlert" is "true" in any case,
        // e.g. "Motion" becomes "Motion <active text>"; any other value leaves it unchanged.
        var alertEvent: String? = extras.getString("alertEvent")
        if (!alertEvent.isNullOrBlank()) {
            val isActiveAlert = extras.getString("isActiveAlert")
            if (isActiveAlert != null && isActiveAlert.toBoolean()) {
                alertEvent += " ${getString(R.string.notification_title_active)}"
            }
        }

        val deviceName = extras.getString("deviceName")

        val alertSourceName = extras.getString("primaryMetadataName")
        // "startTime" is read as epoch milliseconds; a non-numeric value yields null, so both
        // timestamp views get null text.
        val startTime = extras.getString("startTime")?.toLongOrNull()?.let { startTime ->
            val hourPattern = if (DateFormat.is24HourFormat(this)) "HH" else "hh"
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMddyyyy $hourPattern:mm:ss a z")?.let { pattern ->
                SimpleDateFormat(pattern, Locale.getDefault()).apply {
                    // An unrecognised zone id makes TimeZone.getTimeZone return GMT, so the time
                    // is then shown in GMT rather than the device zone.
                    extras.getString("timeZone")?.let { timeZone ->
                        log.d("Setting timezone: $timeZone")
                        this.timeZone = TimeZone.getTimeZone(timeZone)
                    }
                }.format(startTime)
            }
        }

        collapsedLayout.setTextViewText(R.id.notification_title_collapsed, alertEvent)
        // Non-blank names are joined with ", ", e.g. device "Cam 1" and a null source give "Cam
        // 1".
        collapsedLayout.setTextViewText(R.id.notification_body_collapsed, arrayOf(deviceName, alertSourceName).filter { !it.isNullOrBlank() }.joinToString())
        collapsedLayout.setTextViewText(R.id.notification_timestamp_collapsed, startTime)

        expandedLayout.setTextViewText(R.id.notification_title, alertEvent)
        val alertGroupName = extras.getString("alertGroupName")

        val tenantName = extras.getString("tenantName")
        // Expects a JSON array of objects with "name" and "value"; entries missing either, or with
        // a blank one, are dropped, and malformed JSON makes the JSONArray constructor throw.
        val metadata = extras.getString("metadata")?.let { metadata ->
            JSONArray(metadata).iterator().asSequence().mapNotNull { metadatum ->
                val name = metadatum.optString("name")
                val value = metadatum.optString("value")
                when {
                    name.isBlank() || value.isBlank() -> null
                    else -> Pair(name, value)
                }
            }.toList()
        } ?: listOf()

        // With usable metadata the HTML details block is used; otherwise the plain
        // account/recorder and device rows are used.
        if (metadata.isNotEmpty()) {
            configureExpandedLayout(expandedLayout, tenantName, deviceName, metadata)
        } else {
            configureExpandedLayout(expandedLayout, tenantName, deviceName, alertSourceName)
        }

        if (!alertGroupName.isNullOrBlank()) {
            expandedLayout.setTextViewText(R.id.notification_alert_rule, "${getString(R.string.notification_alert_rule)}: $alertGroupName")
        }

        expandedLayout.setTextViewText(R.id.notification_timestamp, startTime)
    }

    /**
     * Separates items with <br> only after the first, e.g. two calls give "<b>A:</b>
     * x<br><b>B:</b> y".
     */
    private fun addDetailItem(builder: StringBuilder, name: String, value: String) {
        if (!builder.isBlank()) builder.append("<br>")
        builder.append("<b>$name:</b> $value")
    }

    /**
     * Tenant and device are skipped only when null, so blank strings still add an item; the two
     * plain rows are hidden because the details block replaces them.
     */
    private fun configureExpandedLayout(layout: RemoteViews, tenantName: String?, deviceName: String?, metadata: List<Pair<String, String>>) {
        val builder = StringBuilder()

        if (tenantName != null) {
            val accountName = getString(R.string.notification_account)
            addDetailItem(builder, accountName, tenantName)
        }

        if (deviceName != null) {
            val recorderName = getString(R.string.notification_recorder)
            addDetailItem(builder, recorderName, deviceName)
        }

        for (metadatum in metadata) {
            addDetailItem(builder, metadatum.first, metadatum.second)
        }

        // Uses the flagged fromHtml overload from API 24 and the older single-argument one before
        // that.
        layout.setTextViewText(
                R.id.notification_details,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(builder.toString()))

        layout.setViewVisibility(R.id.notification_account_recorder, GONE)
        layout.setViewVisibility(R.id.notification_device, GONE)
    }

    /**
     * Joins non-blank tenant and device with ": ", e.g. "T" and "D" give "T: D", and hides the
     * HTML details block and the center strut.
     */
    private fun configureExpandedLayout(layout: RemoteViews, tenantName: String?, deviceName: String?, alertSourceName: String?) {
        val details = arrayOf(tenantName, deviceName).filter { !it.isNullOrBlank() }.joinToString(": ")

        layout.setViewVisibility(R.id.notification_details, GONE)
        layout.setViewVisibility(R.id.notification_center_strut, GONE)

        if (details.isBlank()) {
            layout.setViewVisibility(R.id.notification_account_recorder, GONE)
        } else {
            layout.setTextViewText(R.id.notification_account_recorder, details)
        }

        if (alertSourceName.isNullOrBlank()) {
            layout.setViewVisibility(R.id.notification_device, GONE)
        } else {
            layout.setTextViewText(R.id.notification_device, alertSourceName)
        }
    }

    /**
     * Each attempt is a blocking request decoded as ARGB_8888. On success it returns that bitmap
     * at once. After the last failure it instead draws the default square drawable into a new
     * bitmap of the drawable's intrinsic size.
     */
    internal suspend fun downloadImage(imageUrl: String): Bitmap? {
        for (i in 1..MaxAttempts) {
            val response = AndroidNetworking.get(imageUrl)
                    .setBitmapConfig(Bitmap.Config.ARGB_8888)
                    .build()
                    .executeForBitmap()

            if (response.isSuccess) {
                return response.result as Bitmap
            }

            log.d("Failed to retrieve image: ${response.error}")

            if (i >= MaxAttempts) {
                val drawable = getDrawable(R.drawable.notification_default_image_square) ?: return null
                val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)

                return bitmap
            }

            // Suspends the coroutine between attempts without blocking an IO thread.
            delay(DelayTimeMillis)
        }

        return null
    }
}
