/*
 * Shows a login screen whose background colour, image and message come from appResources, and
 * whose one button opens LocalNvrSettingsActivity. The activity finishes itself right after
 * launching that screen, or when onConnectionSuccess is called through the
 * ConnectionSuccessListener interface it implements.
 */
package net.rendadex.mobile.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import net.rendadex.mobile.R
import net.rendadex.mobile.net.ConnectionSuccessListener
import net.rendadex.mobile.ui.APXActivity
import net.rendadex.mobile.ui.nvrsettings.LocalNvrSettingsActivity
import net.rendadex.mobile.util.Logger

class LoginActivity : APXActivity(), ConnectionSuccessListener {
    companion object {
        private val log = Logger(LoginActivity::class.java.simpleName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.login_activity)

        findViewById<RelativeLayout>(R.id.login_activity_layout)
                .setBackgroundColor(appResources.loginBackgroundColor)

        findViewById<ImageView>(R.id.login_screen_image_view)
                .setImageDrawable(appResources.loginImage)

        findViewById<TextView>(R.id.login_screen_message_textView).apply {
            // The string resource takes the web services name as a format argument, so the message
            // names whichever service appResources reports.
            text = getString(R.string.login_screen_message, appResources.webServicesName)
        }

        findViewById<Button>(R.id.login_screen_add_device_button).apply {
            setOnClickListener { addNvrManually() }
        }
    }

    // Called when user chooses to add a NVR manually
    private fun addNvrManually() {
        startActivity(Intent(this, LocalNvrSettingsActivity::class.java))
        // Finishing after startActivity takes the login screen off the back stack, so Back from
        // the settings screen does not return here.
        finish()
    }

    override fun onConnectionSuccess()
    {
        finish() // Close the login activity
    }
}
