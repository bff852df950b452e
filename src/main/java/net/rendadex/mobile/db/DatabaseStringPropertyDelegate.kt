/*
 * Lazily reads one row's string column via DbHelper and caches it once it is non-null.
 */
package net.rendadex.mobile.db

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

open class DatabaseStringPropertyDelegate<R> (
    protected val dbHelper: DbHelper,
    protected val table: String,
    protected val column: ColumnDefinition,
    protected val id: Int
) : ReadOnlyProperty<R, String?> {
    protected var field: String? = null

    override fun getValue(thisRef: R, property: KProperty<*>): String? {
        // A null result is not cached, so the next read queries the database again.
        if (field == null) {
            field = dbHelper.getStringValue(table, id, column)
        }
        return field
    }
}
