/*
 * Shows the cloud settings layout and closes itself once ConnectionSuccessListener reports that a
 * connection succeeded.
 */
package net.rendadex.mobile.ui.cloud

import android.os.Bundle

import net.rendadex.mobile.R
import net.rendadex.mobile.net.ConnectionSuccessListener
import net.rendadex.mobile.ui.APXActivity

class CloudSettingsActivity : APXActivity(), ConnectionSuccessListener {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.cloud_settings_activity)
  }

  override fun onConnectionSuccess() {
    finish()
  }
}
