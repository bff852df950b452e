/*
 * Base activity for the app's screens: it applies the app theme on create and listens for cloud
 * sync failures only between onStart and onStop. canCommitTransaction becomes true in onResume and
 * false after onSaveInstanceState, so subclasses can skip fragment commits or screen changes once
 * state is saved. A sync failure shows an alert whose two buttons come from overridable listener
 * factories, and both default listeners finish the activity.
 */
package net.rendadex.mobile.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import net.rendadex.mobile.R
import net.rendadex.mobile.cloud.CloudAccount
import net.rendadex.mobile.ui.cloud.CloudSettingsActivity
import net.rendadex.mobile.util.AppResources
import net.rendadex.mobile.util.Logger
import org.koin.android.ext.android.inject

abstract class APXActivity : FragmentActivity(), CloudAccount.SyncFailureListener {
    companion object {
        private val log = Logger(APXActivity::class.java.simpleName)
    }
    protected val cloudAccount: CloudAccount by inject()
    protected val appResources: AppResources by inject()
    /**
     * Starts true, so it reads true even before the first onResume.
     */
    var canCommitTransaction: Boolean = true
    private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here so the theme is in place before subclasses call setContentView in their own
        // onCreate.
        setTheme(R.style.AppTheme)
    }

    override fun onStart() {
        super.onStart()
        cloudAccount.addSyncFailureListener(this)
    }

    override fun onResume() {
        super.onResume()
        canCommitTransaction = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        canCommitTransaction = false
    }

    override fun onStop() {
        // Unregistered before super.onStop to match the registration in onStart, so a failure
        // reported while stopped raises no dialog here.
        cloudAccount.removeSyncFailureListener(this)
        super.onStop()
    }

    override fun onSyncFailure() {
        AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.cloud_sync_failure_title))
                .setMessage(resources.getString(R.string.cloud_sync_failure_desc, appResources.webServicesName))
                .setPositiveButton(R.string.ok, getLoginClickListener())
                .setNegativeButton(R.string.cancel, getCancelClickListener())
                .show()
    }

    protected open fun getLoginClickListener(): DialogInterface.OnClickListener {
        // Finishing first takes this activity off the task, so backing out of cloud settings does
        // not return to it.
        return DialogInterface.OnClickListener { dialog, which ->
            finish()
            val intent = Intent(this, CloudSettingsActivity::class.java)
            startActivity(intent)
        }
    }

    protected open fun getCancelClickListener(): DialogInterface.OnClickListener {
        return DialogInterface.OnClickListener { dialog, which ->
            finish()
        }
    }
}
