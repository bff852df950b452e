package net.rendadex.mobile.ui.notifications

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import net.rendadex.mobile.R
import net.rendadex.mobile.model.AlertRuleInfo

class NotificationSettingsAdapter(
    internal val alertRules: ArrayList<AlertRuleInfo>,
    internal val enabledStateChangedHandler: (AlertRuleInfo) -> Unit
)
    : RecyclerView.Adapter<NotificationSettingsAdapter.AlertRuleViewHolder>() {
    override fun getItemCount() = alertRules.size

    inner class AlertRuleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Attached once per holder, the listener finds the rule when fired, so recycled rows
            // act on their current item. adapterPosition is -1 for an unbound row; getOrNull then
            // gives null and the change is ignored. Binding sets the switch to the rule's own
            // state, which is no change, so it is ignored too.
            itemView.findViewById<Switch>(R.id.alert_rule_enabled_switch)
                .setOnCheckedChangeListener { _, isChecked ->
                    alertRules.getOrNull(adapterPosition)?.takeIf { it.enabled != isChecked }?.let { rule ->
                        rule.enabled = isChecked
                        // The rule is updated in place before the handler runs, so the handler
                        // sees the new state and the flag.
                        rule.needsUpdate = true
                        enabledStateChangedHandler(rule)
                    }
                }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationSettingsAdapter.AlertRuleViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.notification_settings_alert_rule_item, parent, false)

        return AlertRuleViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: AlertRuleViewHolder, position: Int) {
        alertRules.getOrNull(position)?.let {alertRule ->
            viewHolder.itemView.findViewById<TextView>(R.id.alert_rule_name_textview).apply {
                text = alertRule.name
            }

            viewHolder.itemView.findViewById<Switch>(R.id.alert_rule_enabled_switch).apply {
                isChecked = alertRule.enabled
            }
        }
    }
}
