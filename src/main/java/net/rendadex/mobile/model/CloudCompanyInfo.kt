/*
 * Presents one ows_company row, chosen by id, as properties read through dbHelper; the name can be
 * written back, while cloudId is read-only.
 */
package net.rendadex.mobile.model

import net.rendadex.mobile.db.DatabaseStringPropertyDelegate
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.db.MutableDatabaseStringPropertyDelegate

data class CloudCompanyInfo(
    private val dbHelper: DbHelper,
    val id: Int
) : CloudObject, MutableNamedItem {
    override var name: String? by MutableDatabaseStringPropertyDelegate(dbHelper, "ows_company", DbHelper.ColumnName, id)
    override val cloudId: String? by DatabaseStringPropertyDelegate(dbHelper, "ows_company", DbHelper.CloudCompanyColumnId, id)
}
