/*
 * Turns each incoming cloud message with a data payload into a scheduled background job that
 * builds and shows the notification. Every payload entry is copied as a string into the job's
 * extras, along with a "messageId" int. That int serves as the job id here, and
 * NotificationHandlerService reads it back as the notification id. New tokens are only logged.
 */
package net.rendadex.mobile.notifications

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import net.rendadex.mobile.util.Logger

class CloudMessagingService : FirebaseMessagingService() {

    companion object {
        private val log = Logger(CloudMessagingService::class.java.simpleName)
    }

    override fun onNewToken(token: String?) {
        // The token is only logged; it is not stored or sent anywhere.
        token?.let {
            log.d("Got a new token: $it")
        } ?: return
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        remoteMessage ?: return

        // Check if message contains a data payload.
        remoteMessage.data?.let { remoteMessageData ->
            log.d("Message payload data: $remoteMessageData")

            val persistableBundle = PersistableBundle()
            remoteMessageData.forEach { entry ->
                persistableBundle.putString(entry.key, entry.value)
            }

            // The message id's hash becomes the job id, or 0 when there is no id, so two messages
            // with the same id share one job id, and JobScheduler replaces a pending job with the
            // same id.
            val messageId = remoteMessage.messageId?.hashCode() ?: 0
            persistableBundle.putInt("messageId", messageId)

            val serviceComponent = ComponentName(this, NotificationHandlerService::class.java)
            val handleNotificationJob = JobInfo.Builder(messageId, serviceComponent)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setExtras(persistableBundle)

            // Both builder calls exist only from API 28; the estimate is 3 MiB down and 1 KiB up,
            // which fits the image download done by the job.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                handleNotificationJob.apply {
                    setImportantWhileForeground(true)
                    setEstimatedNetworkBytes(3 * 1024 * 1024L, 1024L)
                }
            }

            val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.schedule(handleNotificationJob.build())
        }
    }
}
