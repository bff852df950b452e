/*
 * Hosts the main screen and routes into video playback. onCreate resumes the cloud login and
 * either adds the splash or NVR list fragment, or reattaches the callback to a restored list.
 * onResume swaps splash for list after a delay. onStart turns a deep link or notification payload
 * in the launching intent into an event for EventAlertHandler. Both a handled event and a
 * completed NVR connection end in transitionToVideoPlayer, which is gated by canCommitTransaction.
 * The sync-failure dialog buttons are overridden to clear the fragment back stack instead of
 * finishing.
 */
package net.rendadex.mobile.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.app.NotificationManager
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.support.v4.app.FragmentManager
import net.rendadex.mobile.APXApplication
import net.rendadex.mobile.R
import net.rendadex.mobile.cloud.CloudAccount
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.model.AlertEventInfo
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.ui.cloud.CloudSettingsActivity
import net.rendadex.mobile.ui.nvrlist.NvrListFragment
import net.rendadex.mobile.ui.player.VideoPlayerActivity
import net.rendadex.mobile.ui.splash.SplashFragment
import net.rendadex.mobile.util.EventAlertHandler
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.NotificationDialogs
import org.koin.android.ext.android.inject

class MainActivity : APXActivity(), NvrListFragment.NvrConnectionCompleteListener,
        EventAlertHandler.EventAlertHandlerListener {
    companion object {
        private val log = Logger(MainActivity::class.java.simpleName)
    }
    private val dbHelper: DbHelper by inject()

    override fun getLoginClickListener(): DialogInterface.OnClickListener {
        return DialogInterface.OnClickListener { dialog, which ->
            log.d("OK clicked")
            // Pops up to and including the first entry, which clears the whole back stack; with 3
            // entries, popping entry 0's id inclusively removes all 3. A null manager counts as
            // zero entries.
            if ((supportFragmentManager?.backStackEntryCount ?: 0) > 0) {
                val backStackEntryId = supportFragmentManager.getBackStackEntryAt(0).id
                supportFragmentManager.popBackStack(backStackEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            val intent = Intent(this, CloudSettingsActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Same back-stack reset as the login button, but it opens no settings screen. Unlike the base
     * listener, it does not finish the activity.
     */
    override fun getCancelClickListener(): DialogInterface.OnClickListener {
        return DialogInterface.OnClickListener { dialog, which ->
            if ((supportFragmentManager?.backStackEntryCount ?: 0) > 0) {
                val backStackEntryId = supportFragmentManager.getBackStackEntryAt(0).id
                supportFragmentManager.popBackStack(backStackEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log.d("onCreate")

        // Any state except LoggedOut triggers login, including when the activity is recreated.
        if (cloudAccount.loginState != CloudAccount.CloudLoginState.LoggedOut) {
            cloudAccount.login()
        }
        setContentView(R.layout.main_view)

        if (savedInstanceState == null) {
            if (appResources.splashImage != null && (application as APXApplication).shouldShowSplash) {
                (application as APXApplication).setSplashShown()
                supportFragmentManager.beginTransaction()
                        .add(R.id.layout_fragment_container, SplashFragment())
                        .commit()
            } else {
                // The callback is what routes a finished NVR connection to onConnectionCompleted
                // here.
                val fragment = NvrListFragment()
                fragment.setCallback(this)
                supportFragmentManager.beginTransaction()
                        .add(R.id.layout_fragment_container, fragment)
                        .commit()
            }
        } else {
            log.d("Restoring from suspended")
            // The fragment manager restores the fragment instance but not its callback, so it is
            // reattached.
            val fragment = supportFragmentManager.findFragmentById(R.id.layout_fragment_container)
            if (fragment is NvrListFragment) {
                fragment.setCallback(this)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Read before any extra is removed, so the deep-link branch can still take messageId from
        // it.
        val payload = intent.extras?.get("NotificationPayload") as? PersistableBundle
        var eventHandled = false

        // Event can be launched via deep link
        if (!intent.data?.query.isNullOrBlank()) {
            // The query was just checked as non-blank, so the elvis throw only satisfies the
            // nullable type.
            val eventInfo = AlertEventInfo.fromDataQueryString(intent.data?.query ?: throw NullPointerException())
            // onStart runs again whenever the activity returns to the foreground, so clearing the
            // data stops the same link being handled twice.
            intent.data = null
            // A deep link takes precedence. Any notification payload is then not parsed as an
            // event, and its extra is removed with the data so it is not handled later either.
            intent.removeExtra("NotificationPayload")
            eventHandled = true
            if (eventInfo != null) {
                EventAlertHandler(this, dbHelper, cloudAccount)
                        .apply {
                            callback = this@MainActivity
                            messageId = payload?.getInt("messageId")
                        }.handleEvent(eventInfo)
            } else {
                NotificationDialogs.infoAlertDialog(this, R.string.event_invalid_data).show()
            }
        }
        // ... or via notification click
        if (!eventHandled) {
            // For example, a notification tap with a payload and no query in the data reaches this
            // branch.
            if (payload != null) {
                eventHandled = true
                val eventInfo = AlertEventInfo.fromFcmPayload(payload)
                // Removed for the same reason the data is cleared above: a later onStart must not
                // handle the payload again.
                intent.removeExtra("NotificationPayload")
                if (eventInfo != null) {
                    EventAlertHandler(this, dbHelper, cloudAccount)
                            .apply {
                                callback = this@MainActivity
                                // Passed through so onEventHandled can cancel the notification
                                // that was tapped.
                                messageId = payload.getInt("messageId")
                            }.handleEvent(eventInfo)
                } else {
                    NotificationDialogs.infoAlertDialog(this, R.string.event_invalid_data).show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        log.d("onResume")
        val currentFragment = supportFragmentManager?.findFragmentById(R.id.layout_fragment_container)
        if (currentFragment is SplashFragment) {
            // This is posted on every resume while the splash is shown. When it runs, it re-checks
            // both canCommitTransaction and the current fragment. If state was saved meanwhile, or
            // an earlier post already replaced the splash (for example, two resumes within
            // SPLASH_DISPLAY_TIME), nothing is committed.
            Handler().postDelayed({
                if (canCommitTransaction) {
                    val currentFragment = supportFragmentManager?.findFragmentById(R.id.layout_fragment_container)
                    if (currentFragment is SplashFragment) {
                        val fragment = NvrListFragment()
                        fragment.setCallback(this)
                        supportFragmentManager.beginTransaction()
                                .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                                .replace(R.id.layout_fragment_container, fragment)
                                .commit()
                    }
                }
            }, SplashFragment.SPLASH_DISPLAY_TIME.toLong())
        }
    }

    /**
     * Once the event has been resolved to an NVR, time and camera, the matching notification is
     * cleared and the player is opened.
     */
    override fun onEventHandled(nvr: NvrInfo, searchTime: Long, cameraIndex: Int, messageId: Int?) {
        val extras = Bundle().apply {
            putParcelable("NvrInfo", nvr)
            putLong("tim", searchTime)
            putInt("cams", cameraIndex)
        }
        if (messageId != null) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(messageId)
        }
        transitionToVideoPlayer(extras)
    }

    /**
     * Only the NVR is passed here, with no search time or camera index.
     */
    override fun onConnectionCompleted(nvrInfo: NvrInfo) {
        val extras = Bundle().apply {
            putParcelable("NvrInfo", nvrInfo)
        }

        transitionToVideoPlayer(extras)
    }

    private fun transitionToVideoPlayer(extras: Bundle) {
        // After onSaveInstanceState, the launch is dropped, not deferred.
        if (!canCommitTransaction) {
            return
        }

        val intent = Intent(this, VideoPlayerActivity::class.java).putExtras(extras)
        startActivity(intent)
    }
}
