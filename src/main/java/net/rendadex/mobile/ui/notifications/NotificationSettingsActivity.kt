/*
 * Lists the alert rules from DbHelper in a RecyclerView, with one switch per rule. When a switch
 * flips, the adapter changes that rule in place and calls onAlertRuleEnabledStateChanged, which
 * sends only that rule to cloudAccount.
 */
package net.rendadex.mobile.ui.notifications

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import net.rendadex.mobile.R
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.model.AlertRuleInfo
import net.rendadex.mobile.ui.APXActivity
import net.rendadex.mobile.util.Logger

import org.koin.android.ext.android.getKoin

class NotificationSettingsActivity : APXActivity() {
    companion object {
        val log = Logger(NotificationSettingsActivity::class.java.simpleName)    }

    /**
     * Resolved from Koin's root scope on first access, which happens when the adapter is built in
     * onCreate.
     */
    private val dbHelper: DbHelper by lazy { getKoin().rootScope.get<DbHelper>() }
    private val layoutManager by lazy { LinearLayoutManager(this) }
    private val adapter by lazy { NotificationSettingsAdapter(dbHelper.alertRules, ::onAlertRuleEnabledStateChanged) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.notification_settings_activity)

        findViewById<RecyclerView>(R.id.notification_recycler_view).run {
            setHasFixedSize(true)
            // Inside run, a bare layoutManager names the RecyclerView's own property, so the
            // activity's field needs the qualified this.
            layoutManager = this@NotificationSettingsActivity.layoutManager
            adapter = this@NotificationSettingsActivity.adapter
        }
    }

    fun onAlertRuleEnabledStateChanged(rule: AlertRuleInfo)
    {
        log.d("Setting rule state ${rule.name}(${if (rule.enabled) "enabled" else "disabled"})")
        // The adapter has already set the rule's new enabled flag and needsUpdate before this
        // call.
        cloudAccount.updateAlertRuleOptOut(setOf(rule))
    }
}
