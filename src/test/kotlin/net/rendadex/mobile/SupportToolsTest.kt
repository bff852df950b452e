/*
 * Covers the hidden support tools, the About screen and the cloud target settings, all on the
 * shared `CloudAppTest` host. A two-finger hold on the login screen opens `SupportToolsActivity`,
 * where each tap writes to `prefs` or to `account` at once. The first test then logs in to check
 * that the chosen target and the MFA debug flag reach the cloud's requests. The last test builds
 * fresh `CloudAccount`s over hand-written prefs to check how old debug flags become a
 * `CloudApiTarget`.
 */
package net.rendadex.mobile

import android.content.Intent
import android.view.MotionEvent
import net.rendadex.mobile.cloud.CloudAccount
import net.rendadex.mobile.cloud.CloudAccount.CloudApiTarget
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.ui.SupportToolsActivity
import net.rendadex.mobile.ui.about.AboutActivity
import net.rendadex.mobile.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SupportToolsTest : CloudAppTest() {
    private fun loginScreen() {
        launch()
        waitFor { host.top is LoginActivity }
    }

    @Test
    fun twoFingersHeldFiveSecondsOpenTheSupportTools() {
        loginScreen()
        // Time is moved on the app's clock, so 5000 ms here stands in for a real five-second hold
        // with both fingers down.
        host.press("Next", fingers = 2)
        host.advance(5000)
        assertTrue(host.top is SupportToolsActivity)
        host.tap("Staging")
        assertEquals(CloudApiTarget.Staging, account.cloudApiTarget)
        // The target is stored as its number, so Staging is kept as 1, which matches its place in
        // the list of roots checked further down.
        assertEquals(1, prefs.getInt("cloud_api_target", 0))
        host.tap("Camera refresh")
        host.tap("Two-step verification")
        host.tap("Account sync")
        host.tap("Two-way audio")
        assertTrue(prefs.getBoolean("debug_camera_refresh", false))
        assertTrue(account.debugMfa && account.debugCloudSync && SupportToolsActivity.debugTwoWay)
        host.menu("OK")
        assertTrue(host.top is LoginActivity)
        // The cloud requests now go to the chosen root, with the MFA debug protocol version, which
        // the cloud answers with the MFA challenge.
        logIn("user@example.com", "secret1")
        waitFor { "Verify" in host.texts() }
        val login = requests("/api/client/login/message").last()
        assertEquals("staging.cloud.example", login.host)
        assertTrue(login.query, "protoVer=-1" in login.query!!)
    }

    @Test
    fun oneFingerOrLiftingEarlyOpensNothing() {
        loginScreen()
        host.press("Next")
        host.advance(6000)
        assertTrue(host.top is LoginActivity)
        host.press("Next", MotionEvent.ACTION_UP)
        host.press("Next", fingers = 2)
        host.advance(4000)
        host.press("Next", MotionEvent.ACTION_UP, fingers = 2)
        host.advance(5000)
        assertTrue(host.top is LoginActivity)
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheLicence() {
        get<DbHelper>().addLocalNvr("Office", "127.0.0.1", 443, "admin", "admin123", false)
        launch()
        host.menu("About")
        assertTrue(host.top is AboutActivity)
        assertTrue(host.texts().toString(), host.texts().contains("Version 2.1.0 (2113)"))
        host.tap(string(R.string.about_license_agreements))
        // `single()` fails unless the licence link sent out exactly one outside intent.
        val browser = host.external.single()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://terms.example", browser.dataString)
    }

    @Test
    fun targetsMapToTheirRootsAndOldDebugFlagsMigrate() {
        val app = get<APXApplication>()
        val roots = listOf("https://cloud.example", "https://staging.cloud.example", "http://test1.cloud.example/TestEnv",
            "https://test2.cloud.example")
        // Numbers 0 to 3 give Production, Staging, Test1 and Test2 in that order, and only Test1's
        // root is plain HTTP with a path.
        assertEquals(roots, (0..3).map { account.apply { cloudApiTarget = CloudApiTarget.fromInt(it) }.cloudApiRoot })
        // A number outside 0 to 3 falls back to Production.
        assertEquals(CloudApiTarget.Production, CloudApiTarget.fromInt(7))
        fun migrated(vararg flags: Pair<String, Boolean>): CloudApiTarget {
            // Each call wipes every pref before writing the given flags, so no earlier call's
            // target or flags carry over into the new `CloudAccount`.
            prefs.edit().clear().apply { flags.forEach { putBoolean(it.first, it.second) } }.commit()
            return CloudAccount(app, get()).cloudApiTarget
        }
        assertEquals(CloudApiTarget.Test1, migrated("debug_testing_api" to true))
        assertFalse(prefs.contains("debug_testing_api"))
        assertEquals(CloudApiTarget.Staging, migrated("debug_staging_api" to true))
        // A staging flag set to false still gives Production, and the flag is still removed.
        assertEquals(CloudApiTarget.Production, migrated("debug_staging_api" to false))
        assertFalse(prefs.contains("debug_staging_api"))
        // One old flag a construction: the testing one first, the staging one at the next.
        assertEquals(CloudApiTarget.Test1, migrated("debug_testing_api" to true, "debug_staging_api" to true))
        assertTrue(prefs.contains("debug_staging_api"))
        // A fresh construction now reads the staging flag that the first construction left in
        // place.
        assertEquals(CloudApiTarget.Staging, CloudAccount(app, get()).cloudApiTarget)
    }
}
