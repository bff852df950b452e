package net.rendadex.mobile

import android.content.Intent
import net.rendadex.mobile.cloud.CloudAccount
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.model.NvrConnectionStatusListener
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.net.ConnectionStatus
import net.rendadex.mobile.ui.player.VideoPlayerActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.cloud.CloudServer

/** The event search of a cloud NVR: its thumbnails wait for a new device login. Uses the cloud stand-in (127.0.0.1:443). */
class SearchCloudTest : SearchAppTest() {
    @Test
    fun cloudNvrThumbnailsComeAfterANewDeviceLogin() {
        val cloud = cloudServer
        // Logged in as solo@example.com (the token the login keeps); Shop NVR reached before (its host is kept).
        get<CloudAccount>().password = CloudServer.nativeToken("solo@example.com", "secret2")
        db.addCloudCompany("c-solo", "Solo Shop")
        db.addCloudNvr("dev-solo1", db.companies.single(), "Shop NVR", 30)
        val nvr = db.getCloudNvr("dev-solo1")!!
        db.setValue("oe_site", nvr.id, "127.0.0.1", DbHelper.NvrColumnHost)
        host.launchApp()
        var connected = false
        nvr.connect(object : NvrConnectionStatusListener {
            override fun onConnectionStatusChanged(status: ConnectionStatus) {}
            override fun onConnectionSuccess(nvr: NvrInfo) { connected = true }
        })
        assertTrue(host.settle { connected })
        assertEquals("cloud-sso-1", nvr.parameters["ssotkp"])
        // The player as the list opens it for the connected NVR, then its search at 11/28 08:00.
        host.launch(Intent(host.top, VideoPlayerActivity::class.java).putExtra("NvrInfo", nvr))
        host.settle { player.supportFragmentManager.fragments.isNotEmpty() && fragment.view != null }
        host.tap("Search")
        pick(at(28, 8))
        // The device login now hands out a new token.
        val token = cloud.ssoToken
        withData({ getAsJsonArray("ssoTokens").add("cloud-sso-2") }) {
            try {
                cloud.ssoToken = "cloud-sso-2"
                cloud.requests.clear()
                host.tap("Events")
                search()
            } finally {
                cloud.ssoToken = token
            }
            assertEquals(listOf("/api/device/login/dev-solo1?v=2&rhttpl=1"), cloud.requests.map { "${it.path}?${it.query}" })
            assertEquals("ssotkp=cloud-sso-1", synchronized(nvrServer.requests) { nvrServer.requests.last { it.method == "POST" }.query })
            assertEquals(5, snapshots().size)
            assertTrue(snapshots().all { it.query!!.endsWith("&ssotkp=cloud-sso-2") })
        }
    }

    companion object {
        /** The cloud stand-in stops after this class, so that later tests find no cloud. */
        @JvmStatic
        @AfterClass
        fun stopCloud() {
            AppHost::class.java.getDeclaredField("cloud").apply { isAccessible = true }.run {
                (get(null) as CloudServer?)?.stop()
                set(null, null)
            }
        }
    }
}
