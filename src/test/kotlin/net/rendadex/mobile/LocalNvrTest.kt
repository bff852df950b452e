/*
 * Tests local recorders end to end: adding, checking, editing and deleting them on the settings
 * screen, listing them with camera counts, and connecting to open the player. Rows are seeded
 * straight into DbHelper by addNvr, pointed at nvrServer on 127.0.0.1. The app is driven through
 * host by tapping and typing on views found by their text or hint. Connection outcomes come from
 * nvrServer's answers, which withData alters for single cases. Tests then read the database and
 * the "oe_prefs" preferences to check what was really kept.
 */
package net.rendadex.mobile

import android.content.Context
import android.widget.EditText
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.model.LocalNvrInfo
import net.rendadex.mobile.model.NvrConnectionStatusListener
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.model.Version
import net.rendadex.mobile.net.ConnectionStatus
import net.rendadex.mobile.ui.MainActivity
import net.rendadex.mobile.ui.login.LoginActivity
import net.rendadex.mobile.ui.nvrlist.AnimatableLinearLayout
import net.rendadex.mobile.ui.nvrsettings.LocalNvrSettingsActivity
import net.rendadex.mobile.ui.player.VideoPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.google.gson.JsonArray

class LocalNvrTest : AppTest() {
    /**
     * A getter, so each use asks get for the current DbHelper instead of holding one for the whole
     * test.
     */
    private val db get() = get<DbHelper>()
    /**
     * Holds the saved passwords; the add and delete tests read keys of the form admin:<id> from
     * it.
     */
    private val prefs get() = get<APXApplication>().getSharedPreferences("oe_prefs", Context.MODE_PRIVATE)

    /**
     * Seeds a row without the UI, and the !! fails the test at once if addLocalNvr returns null.
     * The also block then writes the camera count into that row, so the list can show it before
     * any connection: cameras = 3 shows "3 cameras".
     */
    private fun addNvr(name: String, password: String = "admin123", cameras: Int = 0): LocalNvrInfo =
        db.addLocalNvr(name, "127.0.0.1", nvrServer.port, "admin", password, false)!!.also {
            db.setValue("oe_site", it.id, cameras, DbHelper.NvrColumnCameraCount)
        }

    /**
     * Waits until some text is on screen, which is when the first screen has been drawn.
     */
    private fun openList() {
        host.launchApp()
        host.settle { host.texts().isNotEmpty() }
    }

    /**
     * Fills the five settings fields, each found by its hint. The port defaults to nvrServer's, so
     * a save with the right password can connect.
     */
    private fun fillIn(name: String, password: String, port: Int = nvrServer.port) {
        host.type("Name", name)
        host.type("Host", "127.0.0.1")
        host.type("Port", port.toString())
        host.type("Username", "admin")
        host.type("Password", password)
    }

    @Test
    fun listShowsSavedNvrsWithCameraCountsAndFollowsChanges() {
        // Counts of one and three check both the singular and the plural label.
        addNvr("Office", cameras = 1)
        addNvr("Lab", cameras = 3)
        openList()
        assertTrue(host.texts().containsAll(listOf("Office", "1 camera", "Lab", "3 cameras")))
        // This row is added after the list is shown, so it appears only if the list follows
        // database changes without a relaunch.
        addNvr("Depot", cameras = 2)
        host.settle { "Depot" in host.texts() }
        assertTrue(host.texts().containsAll(listOf("Depot", "2 cameras")))
    }

    @Test
    fun addNvrFromTheLoginScreen() {
        openList()
        host.settle { host.top is LoginActivity }
        host.tap("Add Recorder")
        assertTrue(host.top is LocalNvrSettingsActivity)
        fillIn("Office", "admin123")
        host.tap("Save")
        host.settle { host.top is MainActivity && "Office" in host.texts() }
        // No count was seeded, so the 4 comes from the cameras nvrServer reports during the save's
        // connection.
        assertTrue(host.texts().containsAll(listOf("Office", "4 cameras")))
        val nvr = db.localNvrs.single()
        // The password is kept under admin:<id>, but not as typed, and LocalNvrInfo still gives it
        // back in clear.
        val stored = prefs.getString("admin:${nvr.id}", null)
        assertNotEquals("admin123", stored)
        assertEquals("admin123", LocalNvrInfo(nvr.id).password)
    }

    @Test
    fun optionsMenuAddOpensTheSettingsScreen() {
        addNvr("Office")
        openList()
        host.menu("Add Recorder")
        assertTrue(host.top is LocalNvrSettingsActivity)
        // The settings screen marks add mode with this subtitle.
        assertEquals("Add recorder", host.top.actionBar!!.subtitle)
    }

    @Test
    fun checksRefuseBadEntries() {
        openList()
        host.settle { host.top is LoginActivity }
        host.tap("Add Recorder")
        // A blank name, a host with spaces, an email as username and an empty password each fail a
        // different check in a single Save.
        host.type("Name", " ")
        host.type("Host", "not a host")
        host.type("Username", "me@example.com")
        host.tap("Save")
        // Finds the field by its hint in the top window and reads its error text, which is null
        // when the field passed.
        fun error(field: String) = (AppHost.find(host.top.window.decorView) { (it as? EditText)?.hint == field } as EditText).error?.toString()
        assertEquals(string(R.string.local_nvr_settings_valid_name), error("Name"))
        assertEquals(string(R.string.local_nvr_settings_valid_host), error("Host"))
        // The email message is built with the service name as its argument.
        assertEquals(string(R.string.local_nvr_settings_email_username, "Web Services"), error("Username"))
        assertEquals(string(R.string.valid_password), error("Password"))
        // A blank username gets its own message, distinct from the email one.
        host.type("Username", " ")
        host.tap("Save")
        assertEquals(string(R.string.local_nvr_settings_valid_username), error("Username"))
        fillIn("Office", "admin123")
        // Every other field is now valid, so only the port check can fail.
        host.type("Port", "")
        host.tap("Save")
        assertEquals(string(R.string.local_nvr_settings_valid_port), error("Port"))
        // Since a check failed, no row was written and the settings screen stays open.
        assertTrue(db.localNvrs.isEmpty())
        assertTrue(host.top is LocalNvrSettingsActivity)
    }

    @Test
    fun failedConnectionsRemoveTheNewRow() {
        openList()
        host.settle { host.top is LoginActivity }
        host.tap("Add Recorder")
        fillIn("Office", "wrong")
        host.tap("Save")
        host.settle { host.dialog?.let { string(R.string.unauthorized) in host.texts() } ?: false }
        assertTrue(host.texts().contains(string(R.string.unauthorized)))
        host.tap("OK")
        // ServerSocket(0) takes a free port and use closes it at once, so nothing listens there
        // and the connect has to fail.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        fillIn("Office", "admin123", closed)
        host.tap("Save")
        host.settle { string(R.string.nvr_connection_error) in host.texts() }
        assertTrue(host.texts().contains(string(R.string.nvr_connection_error)))
        // The new row exists while the failure dialog is up. It is removed only when back leaves
        // the screen.
        assertEquals(1, db.localNvrs.size)
        host.tap("OK")
        host.back()
        assertTrue(db.localNvrs.isEmpty())
    }

    @Test
    fun aNewNvrSavedAgainAfterLeavingTheScreenIsKept() {
        addNvr("Lab")
        openList()
        host.menu("Add Recorder")
        fillIn("Office", "wrong")
        host.tap("Save")
        host.settle { string(R.string.unauthorized) in host.texts() }
        host.tap("OK")
        // The settings activity goes through pause, stop, restart and resume between the failed
        // save and the good one, and the row must still be kept next to Lab.
        host.stack.last().pause().stop().restart().resume()
        fillIn("Office", "admin123")
        host.tap("Save")
        host.settle { host.top is MainActivity && "Office" in host.texts() }
        assertEquals(setOf("Lab", "Office"), db.localNvrs.map { it.name }.toSet())
    }

    @Test
    fun aSlideSetTwiceBeforeLayoutTakesTheLastValue() {
        // Both values are set before any layout has happened. The assertion reads translationX
        // after a 300 by 100 layout and one pre-draw pass.
        val row = AnimatableLinearLayout(get<APXApplication>())
        row.xPercentage = 0.2f
        row.xPercentage = 0.6f
        row.layout(0, 0, 300, 100)
        row.viewTreeObserver.dispatchOnPreDraw()
        assertEquals(60f, row.translationX, 0.01f)
    }

    @Test
    fun editNvrConnectsAgain() {
        addNvr("Office")
        openList()
        // A long press on the row opens its menu.
        host.hold("Office")
        host.tap("Edit")
        assertTrue(host.top is LocalNvrSettingsActivity)
        // The fields open already filled in from the stored row.
        assertTrue(host.texts().containsAll(listOf("Office", "127.0.0.1", "admin")))
        host.type("Name", "Front Office")
        host.tap("Save")
        host.settle { host.top is MainActivity && "Front Office" in host.texts() }
        assertTrue(host.texts().contains("Front Office"))
    }

    @Test
    fun failedEditBringsTheOldValuesBack() {
        val nvr = addNvr("Office")
        openList()
        host.hold("Office")
        host.tap("Edit")
        // A new name paired with a wrong password fails to connect. After leaving, the row must
        // show the old name and keep the old password.
        host.type("Name", "Front Office")
        host.type("Password", "wrong")
        host.tap("Save")
        host.settle { string(R.string.unauthorized) in host.texts() }
        host.tap("OK")
        host.back()
        host.settle { host.top is MainActivity && "Office" in host.texts() }
        assertEquals(listOf("Office"), db.localNvrs.map { it.name })
        assertEquals("admin123", LocalNvrInfo(nvr.id).password)
    }

    @Test
    fun deleteNvrAfterConfirmation() {
        addNvr("Office")
        val lab = addNvr("Lab")
        openList()
        host.hold("Lab")
        host.tap("Delete")
        // The confirmation names the recorder being deleted.
        assertTrue(host.texts().contains("Delete Lab?"))
        host.tap("Yes")
        host.settle { "Lab" !in host.texts() }
        assertFalse(host.texts().contains("Lab"))
        assertEquals(listOf("Office"), db.localNvrs.map { it.name })
        // Deleting the row also drops its stored password key.
        assertNull(prefs.getString("admin:${lab.id}", null))
    }

    @Test
    fun tapConnectsAndOpensThePlayer() {
        addNvr("Office")
        openList()
        host.tap("Office")
        // This is read right after the tap, before any settling, to catch the status shown while
        // connecting.
        assertTrue(host.texts().contains(ConnectionStatus.Connecting.getConnectionStatusName(host.top)))
        host.settle { host.top is VideoPlayerActivity }
        // The player receives the synced NvrInfo as an extra. These assertions check what the sync
        // filled in from nvrServer's answers.
        val nvr = host.top.intent.getParcelableExtra<NvrInfo>("NvrInfo")!!
        assertEquals(listOf("Front Door", "Lobby", "Parking Lot", "Warehouse"), nvr.cameraList.map { it.name })
        assertEquals(Version(2, 1, 0, 0), nvr.softwareVersion)
        assertEquals(2, nvr.sensorList.size)
        assertTrue(nvr.hasSearch() && nvr.hasPtz() && nvr.timeZoneUtil != null)
        assertEquals(2, nvr.intrusionEventTypes.size)
        host.settle { host.texts().containsAll(listOf("Front Door", "Lobby")) }
        assertTrue(host.texts().containsAll(listOf("Front Door", "Lobby")))
    }

    @Test
    fun restoredListStillOpensThePlayer() {
        addNvr("Office")
        // The cloud rows put more than the local recorder in the list. The screen opened from
        // North Plant is recreated before back returns to the list, and Office must still open the
        // player.
        db.addCloudCompany("c1", "North Plant")
        db.addCloudCompany("c2", "South Office")
        db.addCloudNvr("d1", db.companies.first { it.cloudId == "c1" }, "Plant NVR", 60)
        openList()
        host.tap("North Plant")
        host.stack.last().recreate()
        host.back()
        host.settle { "North Plant" in host.texts() }
        host.tap("Office")
        host.settle { host.top is VideoPlayerActivity }
        assertTrue(host.top is VideoPlayerActivity)
    }

    @Test
    fun syncReportsOneOutcome() {
        // Collects every status and counts the successes, so a sync that reports twice shows up as
        // extra entries.
        val statuses = ArrayList<ConnectionStatus>()
        var successes = 0
        val listener = object : NvrConnectionStatusListener {
            override fun onConnectionStatusChanged(status: ConnectionStatus) { statuses.add(status) }
            override fun onConnectionSuccess(nvr: NvrInfo) { successes++ }
        }
        // Resets both counters and connects, then waits for the first outcome: a success, or any
        // status other than Connecting or Connected. The extra 500 ms gives a second outcome time
        // to arrive, so the assertions would see it.
        fun connect(nvr: LocalNvrInfo) {
            statuses.clear()
            successes = 0
            nvr.connect(listener)
            host.settle { successes > 0 || statuses.any { it != ConnectionStatus.Connecting && it != ConnectionStatus.Connected } }
            host.settle(500)
        }
        openList()
        connect(addNvr("Office"))
        assertEquals(1, successes)
        // The sync writes the camera count from nvrServer back into the row.
        assertEquals(4, db.localNvrs.single { it.name == "Office" }.cameraCount)

        connect(addNvr("Wrong", password = "wrong"))
        assertEquals(0, successes)
        // Connecting and Connected are filtered out as progress, which leaves only the outcome.
        assertEquals(listOf(ConnectionStatus.Unauthorized), statuses.filter { it != ConnectionStatus.Connecting && it != ConnectionStatus.Connected })

        // An empty permissions array in the answer makes the connection end as
        // InsufficientPermissions.
        withData({ add("permissions", JsonArray()) }) { connect(addNvr("NoPerms")) }
        assertEquals(0, successes)
        assertEquals(listOf(ConnectionStatus.InsufficientPermissions), statuses.filter { it != ConnectionStatus.Connecting && it != ConnectionStatus.Connected })

        // An answer whose first camera has no name is reported as Error, not as a success.
        withData({ getAsJsonArray("cameras")[0].asJsonObject.remove("name") }) { connect(addNvr("BadAnswer")) }
        assertEquals(0, successes)
        assertEquals(listOf(ConnectionStatus.Error), statuses.filter { it != ConnectionStatus.Connecting && it != ConnectionStatus.Connected })

        // A cancel ends the sync that it interrupts, and the next connect still syncs.
        val office = db.localNvrs.single { it.name == "Office" }
        office.connect(listener)
        office.cancelRequest()
        // The 3 s wait gives the interrupted sync time to report a success if it were still
        // running.
        host.settle(3000)
        assertEquals(0, successes)
        // connect clears the counters first, so exactly one success here shows the cancel left
        // nothing stuck.
        connect(office)
        assertEquals(1, successes)
    }
}
