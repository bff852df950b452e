/*
 * Shows the about screen with a formatted version string and a button that opens the license terms
 * in another app.
 */
package net.rendadex.mobile.ui.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import net.rendadex.mobile.R
import net.rendadex.mobile.ui.APXActivity

class AboutActivity : APXActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.about_activity)
    findViewById<TextView>(R.id.about_version_text_view).text = String.format(getString(R.string.about_version_format), "2.1.0", 2113)
    findViewById<Button>(R.id.about_license_agreements)?.setOnClickListener {
      viewLicenseAgreements()
    }
  }

  /**
   * ACTION_VIEW lets the system pick an app for the address; if no app can handle it,
   * startActivity throws ActivityNotFoundException.
   */
  private fun viewLicenseAgreements() {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.example"))
    startActivity(intent)
  }
}
