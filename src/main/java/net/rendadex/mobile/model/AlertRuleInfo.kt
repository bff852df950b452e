/*
 * Presents one alert_rule row, chosen by id, as properties; each read goes through a delegate to
 * the column via dbHelper, and each var assignment writes that column. Data-class equality uses
 * only dbHelper and id, so two instances for the same row are equal whatever the stored values.
 */
package net.rendadex.mobile.model

import net.rendadex.mobile.db.DatabaseStringPropertyDelegate
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.db.MutableDatabaseBooleanPropertyDelegate
import net.rendadex.mobile.db.MutableDatabaseIntPropertyDelegate
import net.rendadex.mobile.db.MutableDatabaseStringPropertyDelegate

data class AlertRuleInfo(
    private val dbHelper: DbHelper,
    val id: Int
) : CloudObject, MutableNamedItem {
    override val cloudId: String? by DatabaseStringPropertyDelegate(dbHelper, "alert_rule", DbHelper.AlertRuleColumnId, id)
    override var name: String? by MutableDatabaseStringPropertyDelegate(dbHelper, "alert_rule", DbHelper.ColumnName, id)
    var enabled: Boolean by MutableDatabaseBooleanPropertyDelegate(dbHelper, "alert_rule", DbHelper.AlertRuleEnabled, id)
    var needsUpdate: Boolean by MutableDatabaseBooleanPropertyDelegate(dbHelper, "alert_rule", DbHelper.AlertRuleNeedsUpdate, id)
    var snoozeTimeout: Int by MutableDatabaseIntPropertyDelegate(dbHelper, "alert_rule", DbHelper.AlertRuleSnoozeTimeout, id)
}
