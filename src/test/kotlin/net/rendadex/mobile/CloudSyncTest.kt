/*
 * Checks what follows a cloud login: a stored token resuming at launch, periodic syncs following
 * changes made on the cloud server, branding saved to preferences and files, and cloud NVRs
 * connecting through the device-login answer. Most tests start with resume, which stores the
 * server's token for an email and password and then launches; others launch and add companies and
 * NVRs to the database directly. Cloud data is changed under its own lock, and host.advance moves
 * the clock so the app's sync timers fire. The device-login answer is fed to CloudNvrInfo's
 * private handler by reflection to trace how each line sets the connection.
 */
package net.rendadex.mobile

import android.graphics.drawable.ColorDrawable
import android.view.View
import java.io.File
import java.net.CookieHandler
import java.net.URI
import net.rendadex.mobile.model.CloudNvrInfo
import net.rendadex.mobile.model.NvrConnectionStatusListener
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.net.ConnectionStatus
import net.rendadex.mobile.ui.MainActivity
import net.rendadex.mobile.ui.cloud.CloudSettingsActivity
import net.rendadex.mobile.ui.player.VideoPlayerActivity
import net.rendadex.mobile.ui.splash.SplashFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.cloud.AlertRule
import stubs.cloud.CloudServer
import stubs.cloud.Company
import stubs.cloud.Device

class CloudSyncTest : CloudAppTest() {
    private fun resume(email: String, password: String) {
        // The token is derived from the password given here, so a wrong password stores a token
        // the server refuses.
        storeToken(email, CloudServer.nativeToken(email, password))
        launch()
    }

    @Test
    fun storedTokenResumesAtLaunch() {
        resume("solo@example.com", "secret2")
        waitFor { "Shop NVR" in host.texts() }
        // Exactly one login, carrying the stored token as "X-Bearer".
        assertEquals(listOf("X-Bearer " + CloudServer.nativeToken("solo@example.com", "secret2")),
            requests("/login/message").map { it.headers["Authorization"] })
    }

    @Test
    fun refusedTokenAsksToLogInAgain() {
        resume("solo@example.com", "old-password")
        waitFor { string(R.string.cloud_sync_failure_title) in host.texts() }
        // The refused token is dropped: the account's password is the empty string once the
        // failure dialog shows.
        assertEquals("", account.password)
        host.tap("OK")
        waitFor { host.top is CloudSettingsActivity }
        logIn("solo@example.com", "secret2")
        waitFor { host.top is MainActivity && "Shop NVR" in host.texts() }
    }

    @Test
    fun companiesOpenAndPeriodicSyncFollowsTheServer() {
        resume("user@example.com", "secret1")
        waitFor { "South Office" in host.texts() }
        assertTrue(host.texts().containsAll(listOf("Rendadex Cloud", "North Plant")))
        host.tap("North Plant")
        waitFor { "Gate NVR" in host.texts() }
        assertTrue(host.texts().contains("Warehouse NVR"))
        // The company's device list on the server has more entries than the app lists; this one
        // must not appear.
        assertFalse(host.texts().contains("Config-only NVR"))
        val data = cloudServer.data
        synchronized(data) {
            val north = data.companies.first { it.id == "c-north" }
            north.devices.removeAll { it.id == "dev-n2" }
            north.devices.first { it.id == "dev-n1" }.name = "Main Gate NVR"
            // Removes, renames and adds a device in one locked step, so the next sync sees all
            // three changes together.
            north.devices.add(Device("dev-n4", "Dock NVR", 30, mutableListOf("VIDEO_SEARCH")))
        }
        // Moving the clock a minute reaches the next periodic sync, after which the list reflects
        // all three changes.
        host.advance(60_000)
        waitFor { "Dock NVR" in host.texts() && "Main Gate NVR" in host.texts() && "Warehouse NVR" !in host.texts() }
        // Refused at the next sync: the cached companies go and the user is asked to log in again.
        synchronized(data) { data.accounts.first { it.email == "user@example.com" }.password = "changed" }
        host.advance(60_000)
        waitFor { string(R.string.cloud_sync_failure_title) in host.texts() }
        // The refused sync also empties the cached companies.
        assertTrue(db.companies.isEmpty())
        host.tap("OK")
        waitFor { host.top is CloudSettingsActivity }
        // MainActivity underneath has popped every fragment, so the opened company's NVR list is
        // gone as well.
        assertEquals(0, (host.stack[0].get() as MainActivity).supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun cloudNvrConnectsAndOpensThePlayer() {
        resume("solo@example.com", "secret2")
        waitFor { "Shop NVR" in host.texts() }
        host.tap("Shop NVR")
        waitFor { host.top is VideoPlayerActivity }
        val nvr = host.top.intent.getParcelableExtra<NvrInfo>("NvrInfo")!!
        assertEquals(4, nvr.cameraList.size)
        assertTrue(requests("/device/login/dev-solo1/localImg").isNotEmpty())
        // The device login first fetched "localImg" and then logged in with this query; the
        // "ssotkp" value from its answer reaches the NVR's "/apix/cameras" request.
        assertEquals("v=2&rhttpl=1&rhttpt=1", requests("/device/login/dev-solo1").last().query)
        assertTrue(nvrServer.requests.any { it.path == "/apix/cameras" && it.query!!.contains("ssotkp=cloud-sso-1") })
    }

    @Test
    fun brandingReachesTheScreens() {
        // A stale login image present before launch must be gone after branding, while a splash
        // image is written next to it.
        val login = File(get<APXApplication>().filesDir, "androidLogin").apply { writeText("old") }
        prefs.edit().putInt("cloud_api_target", 3).commit()
        resume("solo@example.com", "secret2")
        waitFor { prefs.getLong("branding_version", 0) == 3L }
        assertEquals("TENANT_ID_PLACEHOLDER", prefs.getString("tenant_id", null))
        assertEquals("test2.cloud.example", requests("/api/branding").single().host)
        assertEquals("Rendadex Cloud", prefs.getString("web_services_name", null))
        assertEquals(listOf("#102A43", "#243B53", "#F0B429", "#102A43"),
            listOf("splash_background_color", "login_background_color", "login_button_color", "login_button_text_color").map { prefs.getString(it, null) })
        assertTrue(File(login.parentFile, "androidSplash").exists())
        assertFalse(login.exists())
        // Relaunching shows the splash with the saved splash color; advancing 2.5 s moves past it
        // to the NVR list.
        host.launchApp()
        val splash = (host.top as MainActivity).supportFragmentManager.fragments.single() as SplashFragment
        assertEquals(0xFF102A43.toInt(), (splash.view!!.findViewById<View>(R.id.splash_imageView)!!.background as ColorDrawable).color)
        host.advance(2500)
        waitFor { "Shop NVR" in host.texts() }
        host.menu("Rendadex Cloud")
        // The logout label uses the saved web services name.
        assertTrue(host.texts().contains("Log out of Rendadex Cloud"))
    }

    @Test
    fun syncAppliesCompanyNvrAndAlertRuleChanges() {
        resume("user@example.com", "secret1")
        // The login synced North Plant's devices (the list chose it while it was the only company).
        val north = db.companies.first { it.cloudId == "c-north" }
        waitFor { db.getCloudNvrs(north).size == 2 && db.alertRules.size == 2 }
        // Devices refused for a company (403) leave none of its NVRs cached.
        val data = cloudServer.data
        // Taking the company off the account makes the server refuse its devices, and the direct
        // sync then drops its cached NVRs.
        synchronized(data) { data.accounts.first { it.email == "user@example.com" }.companies.remove("c-north") }
        account.syncCompanyDevices(north, null)
        waitFor { db.getCloudNvrs(north).isEmpty() }
        account.debugCloudSync = true
        synchronized(data) {
            data.companies.first { it.id == "c-south" }.name = "South Branch"
            data.companies.add(Company("c-east", "East Yard"))
            data.accounts.first { it.email == "user@example.com" }.apply {
                companies.add("c-east")
                alertRules[0].name = "Gate motion"
                alertRules[0].enabled = false
                alertRules.removeAt(1)
                alertRules.add(AlertRule("r9", "Fence line", true))
            }
        }
        // With debugCloudSync set, a 10 s advance here is enough to reach the next sync.
        host.advance(10_000)
        waitFor { db.companies.map { it.name } == listOf("East Yard", "South Branch") && db.alertRules.any { it.name == "Fence line" } }
        // North Plant is gone since the account no longer holds it; the renamed rule keeps its
        // disabled flag, the removed rule is dropped, and the new one is added.
        assertEquals(listOf("Fence line" to true, "Gate motion" to false), db.alertRules.map { it.name to it.enabled })
        assertTrue(host.texts().containsAll(listOf("East Yard", "South Branch")))
    }

    @Test
    fun deviceLoginAnswerSetsTheConnection() {
        launch()
        db.addCloudCompany("c-solo", "Solo Shop")
        db.addCloudNvr("dev-solo1", db.companies.single(), "Shop NVR", 30)
        val nvr = db.getCloudNvr("dev-solo1")!!
        val handle = CloudNvrInfo::class.java.getDeclaredMethod("handleDeviceLoginResponse", String::class.java).apply { isAccessible = true }
        // With no cookie lines, and the answer's closing newline, the connection stays HTTP.
        assertEquals(true, handle.invoke(nvr, "nvr.example:8443\n\$PROTOCOL=https\n\$SSOTKP=abc\n"))
        assertEquals(NvrInfo.ConnectionType.HttpConn, nvr.connectionType)
        // Adding "$DISABLEP2P=TRUE" and "SID=42; Path=/" gives CloudConn with allowIce false, and
        // the cookie is stored in the default CookieHandler for the NVR's https address.
        assertEquals(true, handle.invoke(nvr, "nvr.example:8443\n\$PROTOCOL=https\n\$SSOTKP=abc\n\$DISABLEP2P=TRUE\n\$OTHER=1\nSID=42; Path=/"))
        assertEquals(listOf("nvr.example", 8443, "https", "abc", false, NvrInfo.ConnectionType.CloudConn),
            listOf(nvr.host, nvr.port, nvr.protocol, nvr.parameters["ssotkp"], nvr.allowIce, nvr.connectionType))
        assertEquals(listOf("SID=42"), CookieHandler.getDefault().get(URI("https://nvr.example:8443/apix"), mapOf())["Cookie"])
        // A host without port leaves the port at -1; "$DISABLEP2P=false" turns allowIce back on,
        // and the connection returns to HttpConn.
        assertEquals(true, handle.invoke(nvr, "10.0.0.5\n\$DISABLEP2P=false\nRELAY_SESSION=s1;local"))
        assertEquals(listOf("10.0.0.5", -1, true, NvrInfo.ConnectionType.HttpConn), listOf(nvr.host, nvr.port, nvr.allowIce, nvr.connectionType))
        // A first line that is not a host makes the handler return false.
        assertEquals(false, handle.invoke(nvr, "not a host\n"))
    }

    @Test
    fun lsfProbeRetriesThenTheDeviceLoginAnswers() {
        launch()
        db.addCloudCompany("c-solo", "Solo Shop")
        db.addCloudNvr("dev-gone", db.companies.single(), "Gone NVR", 30)
        val statuses = ArrayList<ConnectionStatus>()
        db.getCloudNvr("dev-gone")!!.connect(object : NvrConnectionStatusListener {
            override fun onConnectionStatusChanged(status: ConnectionStatus) { statuses += status }
            override fun onConnectionSuccess(nvr: NvrInfo) {}
        })
        // The device is unknown to the server: connect keeps probing "localImg" until it reports
        // Error.
        waitFor { ConnectionStatus.Error in statuses }
        assertEquals(11, requests("/dev-gone/localImg").size)
        // Eleven probes, then one device login whose query lacks "rhttpt=1", unlike the successful
        // login in cloudNvrConnectsAndOpensThePlayer.
        assertEquals("v=2&rhttpl=1", requests("/device/login/dev-gone").single().query)
    }
}
