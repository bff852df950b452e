/*
 * Tests, run under Robolectric, of the app's alerts: alert rules kept in step with the test cloud
 * server, push messages turned into jobs and notifications, and alert events opened from
 * notification actions, deep links and payloads. Each test drives the app through AppHost. push
 * hands a message to the messaging service and returns the job it scheduled, run starts that job's
 * service, and waitFor, until and settle turn the main looper until a condition holds. Cloud-side
 * state is read and changed in cloudServer.data under its lock. resume starts the app already
 * logged in from a stored token, skipping the login screen.
 */
package net.rendadex.mobile

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.PersistableBundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.Switch
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.coroutines.Dispatchers
import net.rendadex.mobile.model.AlertEventInfo
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.notifications.NotificationHandlerService
import net.rendadex.mobile.ui.MainActivity
import net.rendadex.mobile.ui.login.LoginActivity
import net.rendadex.mobile.ui.notifications.NotificationSettingsActivity
import net.rendadex.mobile.ui.player.VideoPlayerActivity
import net.rendadex.mobile.util.EventAlertHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.cloud.CloudServer

class AlertTest : CloudAppTest() {
    private val app get() = get<APXApplication>()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * `!!` throws if the token task has no result.
     */
    private val token get() = FirebaseInstanceId.getInstance().instanceId.result!!.token

    /**
     * Waits until the account's name shows, subscriptions were requested and rules were stored, so
     * each test starts after the first sync.
     */
    private fun resume(email: String, password: String, shows: String) {
        storeToken(email, CloudServer.nativeToken(email, password))
        launch()
        waitFor { shows in host.texts() && requests("/subscriptions").isNotEmpty() && db.alertRules.isNotEmpty() }
    }

    /**
     * Maps each row's rule name to its switch state; RecyclerView has only laid-out rows as
     * children, so rows off screen are left out.
     */
    private fun rules() = (0 until ruleList().childCount).map { ruleList().getChildAt(it) }
        .associate { it.requireViewById<TextView>(R.id.alert_rule_name_textview).text.toString() to it.requireViewById<Switch>(R.id.alert_rule_enabled_switch).isChecked }
    private fun ruleList() = host.top.requireViewById<ViewGroup>(R.id.notification_recycler_view)
    /**
     * The row is the name text view's parent; settle(0) turns the looper once without waiting.
     */
    private fun flip(rule: String) {
        (host.view(rule).parent as View).requireViewById<Switch>(R.id.alert_rule_enabled_switch).performClick()
        host.settle(0)
    }
    /**
     * first throws if no account has that email.
     */
    private fun cloudRules(email: String) = synchronized(cloudServer.data) { cloudServer.data.accounts.first { it.email == email }.alertRules.associate { it.id to it.enabled } }

    private fun push(id: String, vararg data: Pair<String, String>) = host.push(id, *data)
    /**
     * With main, the service's coroutines run on the main looper, so host.advance drives their
     * delays.
     */
    private fun run(job: JobInfo, main: Boolean = false) = host.runJob(job) {
        assertEquals("android.permission.BIND_JOB_SERVICE", app.packageManager.getServiceInfo(job.service, 0).permission)
        if (main) (it as NotificationHandlerService).coroutineContext = Dispatchers.Main
    } as NotificationHandlerService

    /**
     * Inflates the RemoteViews into a FrameLayout, so their texts and images read like ordinary
     * views.
     */
    private fun views(remote: RemoteViews): View = remote.apply(app, FrameLayout(app))
    private fun imageWidth(view: View, id: Int) = ((view.requireViewById<ImageView>(id).drawable as BitmapDrawable).bitmap.width)

    private val videoAlert = arrayOf("category" to "VIDEO_ALERT", "alertEvent" to "Motion", "isActiveAlert" to "TRUE",
        "deviceName" to "Parking NVR", "primaryMetadataName" to "Lobby", "startTime" to "1795876200000", "timeZone" to "America/New_York",
        "alertGroupName" to "Motion at the gate", "tenantName" to "South Office", "imageUrl" to "https://cloud.example/alert-images/3.png",
        "infoUrl" to "https://portal.example/alerts/7", "deviceId" to "dev-s2", "cameraId" to "cam2", "tenantId" to "c-south")

    private fun until(done: () -> Boolean) = assertTrue(host.settle(done = done))
    /**
     * The intent saved in the PendingIntent of the action with that title.
     */
    private fun action(n: Notification, title: String) = shadowOf(n.actions.first { it.title == title }.actionIntent).savedIntent

    // Jobs

    @Test
    fun alertRulesAreListedAndTheirSwitchesKeptInTheCloud() {
        launch()
        waitFor { host.top is LoginActivity }
        logIn("user@example.com", "secret1")
        waitFor { "South Office" in host.texts() && db.alertRules.size == 2 }
        assertEquals("user@example.com", cloudServer.registrations[token])
        // The query carries the device model, the token and the bundle id, in that order.
        assertEquals("deviceName=${android.os.Build.MODEL}&deviceToken=$token&applicationBundleId=com.example.app",
            requests("/deviceRegistration").single().query)
        host.menu("Notifications")
        waitFor { host.top is NotificationSettingsActivity && rules().size == 2 }
        assertEquals(mapOf("Door open after hours" to false, "Motion at the gate" to true), rules())
        flip("Door open after hours")
        flip("Motion at the gate")
        // Waits for both the cloud change and every local rule's needsUpdate being cleared.
        waitFor { cloudRules("user@example.com") == mapOf("r1" to false, "r2" to true) && db.alertRules.none { it.needsUpdate } }
        // POSTs follow the flips: "Door open after hours" is r2 and turns on, then "Motion at the
        // gate" (r1) turns off.
        assertEquals(listOf("""{"id":"r2","enabled":true}""", """{"id":"r1","enabled":false}"""),
            requests("/subscriptions").filter { it.method == "POST" }.map { it.body })
    }

    @Test
    fun aFailedSwitchIsSentAgainAtTheNextSyncAndGoneRulesLeaveTheList() {
        resume("user@example.com", "secret1", "South Office")
        host.menu("Notifications")
        waitFor { rules().size == 2 }
        // With the token's registration gone, the POST for r2 is expected to leave the cloud at
        // false and the local rule marked needsUpdate.
        cloudServer.registrations.clear()
        flip("Door open after hours")
        waitFor { requests("/subscriptions").any { it.method == "POST" && it.body.contains("r2") } }
        host.settle(300)
        assertTrue(db.alertRules.single { it.cloudId == "r2" }.needsUpdate)
        assertEquals(false, cloudRules("user@example.com")["r2"])
        cloudServer.registrations[token] = "user@example.com"
        synchronized(cloudServer.data) { cloudServer.data.accounts.first { it.email == "user@example.com" }.alertRules.removeAll { it.id == "r1" } }
        // A minute of app time brings the next sync, which must resend r2 and drop r1, removed
        // cloud-side above.
        host.advance(60_000)
        waitFor { cloudRules("user@example.com") == mapOf("r2" to true) && db.alertRules.none { it.needsUpdate } }
        host.back()
        // Reopening the screen rebuilds the list from the database.
        host.menu("Notifications")
        waitFor { rules() == mapOf("Door open after hours" to true) }
    }

    @Test
    fun aPushAlertBecomesANotification() {
        // The metadata entry with an empty name is expected to be left out: the expanded text
        // shows only "Zone: Gate".
        val job = push("m-1", *videoAlert, "metadata" to """[{"name":"Zone","value":"Gate"},{"name":"","value":"x"}]""")
        // The messageId extra is the message id's hashCode, the job id that push looks up.
        assertEquals("m-1".hashCode(), job.extras.getInt("messageId"))
        val service = run(job)
        until { notifications.allNotifications.isNotEmpty() }
        val n = notifications.allNotifications.single()
        assertEquals("VideoAlerts", n.channelId)
        val collapsed = views(n.contentView)
        val expanded = views(n.bigContentView)
        assertEquals(listOf("Motion (active)", "Parking NVR, Lobby", "11/28/2026, 9:30:00 AM EST"), AppHost.texts(collapsed))
        assertEquals(listOf("Motion (active)", "Account: South Office\nRecorder: Parking NVR\nZone: Gate", "Alert rule: Motion at the gate",
            "11/28/2026, 9:30:00 AM EST"), AppHost.texts(expanded))
        // Width 32 here against 128 in the last test tells the fetched image from the default one.
        assertEquals(32, imageWidth(collapsed, R.id.notification_image_collapsed))
        assertEquals(32, imageWidth(expanded, R.id.notification_image))
        assertEquals(listOf("View details", "View video"), n.actions.map { it.title })
        assertEquals("https://portal.example/alerts/7", action(n, "View details").dataString)
        assertEquals("cam2", action(n, "View video").getParcelableExtra<PersistableBundle>("NotificationPayload")!!.getString("cameraId"))
        assertTrue(shadowOf(service).isJobFinished)
    }

    @Test
    fun viewVideoOpensTheEventOnTheCloudNvrSyncedFromItsCompany() {
        resume("user@example.com", "secret1", "South Office")
        run(push("m-2", *videoAlert))
        waitFor { notifications.allNotifications.isNotEmpty() }
        // The NVR is not stored yet; opening the action must sync it from company c-south, which
        // the Authorization header checked below shows.
        assertNull(db.getCloudNvr("dev-s2"))
        host.launch(action(notifications.allNotifications.single(), "View video"))
        waitFor { host.top is VideoPlayerActivity }
        assertEquals(1795876200000L to 1, host.top.intent.extras!!.run { getLong("tim") to getInt("cams") })
        // Opening the event clears its notification.
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(requests("/api/devices").any { it.headers["Authorization"]!!.endsWith(";c-south") })
    }

    @Test
    fun deepLinkOpensTheEvent() {
        resume("solo@example.com", "secret2", "Shop NVR")
        host.open("rendadex://event?tim=1795885200000&cams=cam2&dev=dev-solo1&cm=c-solo")
        waitFor { host.top is VideoPlayerActivity }
        assertEquals(1795885200000L to 1, host.top.intent.extras!!.run { getLong("tim") to getInt("cams") })
    }

    @Test
    fun aJobWaitingForItsImageReportsItselfRunning() {
        val job = push("m-5", *videoAlert)
        // Builds JobParameters as runJob does, using the largest constructor: the first int is the
        // job id, other ints 0, booleans false, the bundle the job's extras, anything else null.
        val ctor = JobParameters::class.java.constructors.maxByOrNull { it.parameterCount }!!
        var ints = 0
        val params = ctor.newInstance(*ctor.parameterTypes.map {
            when (it) { Int::class.java -> if (ints++ == 0) job.id else 0; Boolean::class.java -> false; PersistableBundle::class.java -> job.extras; else -> null }
        }.toTypedArray()) as JobParameters
        val service = Robolectric.buildService(NotificationHandlerService::class.java).create().get()
        // true means the job keeps running while its image is fetched; it reports itself finished
        // only after the notification.
        assertTrue(service.onStartJob(params))
        until { notifications.allNotifications.isNotEmpty() }
        assertTrue(shadowOf(service).isJobFinished)
    }

    @Test
    fun anEventWithBothALinkAndAPayloadOpensOnce() {
        resume("solo@example.com", "secret2", "Shop NVR")
        // The same event arrives both as a link and as a payload extra.
        val payload = PersistableBundle().apply { putString("startTime", "1795885200000"); putString("cameraId", "cam2"); putString("deviceId", "dev-solo1"); putString("tenantId", "c-solo") }
        host.launch(Intent(app, MainActivity::class.java).setData(Uri.parse("rendadex://event?tim=1795885200000&cams=cam2&dev=dev-solo1&cm=c-solo"))
            .putExtra("NotificationPayload", payload))
        waitFor { host.top is VideoPlayerActivity }
        repeat(3) { if (host.top !is MainActivity) host.back() }
        // After backing out to MainActivity, the player must not open again within 3 s.
        assertFalse(host.settle(3000) { host.top is VideoPlayerActivity })
    }

    @Test
    fun aHandlerUsedAgainConnectsToTheNextAlertsNvr() {
        resume("user@example.com", "secret1", "South Office")
        waitFor { db.getCloudNvr("dev-n1") != null }
        val opened = ArrayList<String>()
        // One handler takes two events on NVRs of different companies; the second waits until the
        // first's dialog is gone.
        val handler = EventAlertHandler(host.top, db, account).apply {
            callback = object : EventAlertHandler.EventAlertHandlerListener {
                override fun onEventHandled(nvr: NvrInfo, searchTime: Long, cameraIndex: Int, messageId: Int?) { opened += nvr.name!! }
            }
        }
        handler.handleEvent(AlertEventInfo("cam2", 1795876200000L, "dev-n1", "c-north"))
        waitFor { opened.size == 1 && host.dialog == null }
        handler.handleEvent(AlertEventInfo("cam2", 1795876200000L, "dev-s2", "c-south"))
        waitFor { opened.size == 2 }
        assertEquals(listOf("Gate NVR", "Parking NVR"), opened)
    }

    // Rules

    @Test
    fun eventsThatCantBeOpenedSayWhy() {
        resume("solo@example.com", "secret2", "Shop NVR")
        // Launches MainActivity with the link, waits for the message and dismisses it with OK.
        fun open(query: String, message: Int) {
            host.launch(Intent(app, MainActivity::class.java).setData(Uri.parse("rendadex://event?$query")))
            waitFor { string(message) in host.texts() }
            host.tap("OK")
        }
        // In order: unknown device and company, unknown camera, a non-numeric time, and an account
        // allowed only VIDEO_LIVE.
        open("tim=1795885200000&cams=cam2&dev=dev-x&cm=c-other", R.string.event_nvr_not_found)
        open("tim=1795885200000&cams=cam4&dev=dev-solo1&cm=c-solo", R.string.event_camera_not_found)
        open("tim=soon&cams=cam2&dev=dev-solo1&cm=c-solo", R.string.event_invalid_data)
        withData({ add("permissions", com.google.gson.JsonArray().apply { add("VIDEO_LIVE") }) }) {
            open("tim=1795885200000&cams=cam2&dev=dev-solo1&cm=c-solo", R.string.event_search_permissions)
        }
    }

    @Test
    fun payloadsParse() {
        // The extra key "x" with no value is ignored; a link without cm gives null.
        assertEquals(AlertEventInfo("cam2", 5L, "dev-1", "c-1"), AlertEventInfo.fromDataQueryString("tim=5&cams=cam2&dev=dev-1&cm=c-1&x"))
        assertNull(AlertEventInfo.fromDataQueryString("tim=5&cams=cam2&dev=dev-1"))
        val payload = PersistableBundle().apply { putString("startTime", "5"); putString("cameraId", "cam2"); putString("deviceId", "dev-1"); putString("tenantId", "c-1") }
        assertEquals(AlertEventInfo("cam2", 5L, "dev-1", "c-1"), AlertEventInfo.fromFcmPayload(payload))
        // A startTime of "0" gives null.
        payload.putString("startTime", "0")
        assertNull(AlertEventInfo.fromFcmPayload(payload))
    }

    @Test
    fun aNonVideoAlertOpensItsDetailsAndHasNoImage() {
        // A non-video alert offers only "View details", its content intent opens infoUrl, and its
        // image is never requested.
        run(push("m-3", "category" to "NON_VIDEO_ALERT", "alertEvent" to "Door held", "infoUrl" to "https://portal.example/alerts/8",
            "imageUrl" to "https://cloud.example/alert-images/1.png", "tenantName" to "Solo Shop", "deviceName" to "Shop NVR"))
        until { notifications.allNotifications.isNotEmpty() }
        val n = notifications.allNotifications.single()
        assertEquals(listOf("View details"), n.actions.map { it.title })
        assertEquals("https://portal.example/alerts/8", shadowOf(n.contentIntent).savedIntent.dataString)
        assertEquals(listOf("Door held", "Solo Shop: Shop NVR"), AppHost.texts(views(n.bigContentView)))
        assertTrue(requests("/alert-images/1.png").isEmpty())
    }

    @Test
    fun anImageThatCantBeHadGivesTheDefaultAfterSixTries() {
        // The extras are put in order, so this imageUrl overrides videoAlert's.
        run(push("m-4", *videoAlert, "imageUrl" to "https://cloud.example/alert-images/none.png"), main = true)
        // After 24 s of app time five fetches have failed and nothing is shown; one more second
        // brings the sixth and the notification with the default image.
        host.advance(24_000)
        assertEquals(5, requests("/none.png").size)
        assertTrue(notifications.allNotifications.isEmpty())
        host.advance(1_000)
        assertEquals(6, requests("/none.png").size)
        val n = notifications.allNotifications.single()
        assertEquals(128, imageWidth(views(n.contentView), R.id.notification_image_collapsed))
    }
}
