/*
 * Shows debug switches and a cloud API target selector, applying each change as soon as the user
 * makes it. The settings live in cloudAccount properties, in SharedPreferences, or in a companion
 * flag that is also passed to a native method.
 */
package net.rendadex.mobile.ui

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.Switch

import net.rendadex.mobile.R
import net.rendadex.mobile.cloud.CloudAccount
import net.rendadex.mobile.ui.util.SegmentedControl

class SupportToolsActivity : APXActivity(), SegmentedControl.SegmentSelectedListener {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.support_tools_activity)

    // The target's value is used as the segment index, and fromInt turns the selected index back
    // into a target, so the segment order must match the target values.
    findViewById<SegmentedControl>(R.id.support_tools_ws_target)?.apply {
      setSelectedSegment(cloudAccount.cloudApiTarget.value)
      selectionListener = this@SupportToolsActivity
    }

    val prefs = getSharedPreferences("oe_prefs", Context.MODE_PRIVATE)
    // Each switch is given its state before its listener is attached, so restoring the saved state
    // does not trigger a write back.
    findViewById<Switch>(R.id.support_tools_camera_refresh_switch)?.isChecked = prefs.getBoolean("debug_camera_refresh", false)
    findViewById<Switch>(R.id.support_tools_camera_refresh_switch)?.setOnCheckedChangeListener { _, _ -> setDebugCameraRefresh() }

    findViewById<Switch>(R.id.support_tools_mfa_switch)?.isChecked = cloudAccount.debugMfa
    findViewById<Switch>(R.id.support_tools_mfa_switch)?.setOnCheckedChangeListener { _, isChecked -> cloudAccount.debugMfa = isChecked }

    findViewById<Switch>(R.id.support_tools_account_sync_switch)?.isChecked = cloudAccount.debugCloudSync
    findViewById<Switch>(R.id.support_tools_account_sync_switch)?.setOnCheckedChangeListener { _, isChecked -> cloudAccount.debugCloudSync = isChecked }

    findViewById<Switch>(R.id.support_tools_two_way_audio_switch)?.isChecked = debugTwoWay
    findViewById<Switch>(R.id.support_tools_two_way_audio_switch)?.setOnCheckedChangeListener { _, isChecked ->
      debugTwoWay = isChecked
      setDebugTwoWay(isChecked)
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.support_tools_menu, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem?) =
    if (item?.itemId == R.id.support_tools_dismiss) {
      finish()
      true
    } else {
      super.onOptionsItemSelected(item)
    }

  /**
   * Reads the state from the switch itself rather than from the listener argument; apply() writes
   * the preference asynchronously.
   */
  private fun setDebugCameraRefresh() {
    val editor = getSharedPreferences("oe_prefs", Context.MODE_PRIVATE).edit()
    editor.putBoolean("debug_camera_refresh", findViewById<Switch>(R.id.support_tools_camera_refresh_switch).isChecked).apply()
  }

  /**
   * Implemented in native code through JNI.
   */
  private external fun setDebugTwoWay(twoway: Boolean)

  companion object {
    // Held only in memory, so it is false again in a new process, and onCreate does not pass it to
    // the native side.
    var debugTwoWay: Boolean = false
  }

  override fun onSegmentSelected(button: Button, selectedIndex: Int) {
    cloudAccount.cloudApiTarget = CloudAccount.CloudApiTarget.fromInt(selectedIndex)
  }
}
