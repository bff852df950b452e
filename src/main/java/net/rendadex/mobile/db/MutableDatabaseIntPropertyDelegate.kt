/*
 * Backs a mutable Int property with one database column of the row identified by id, writing each
 * assignment through DbHelper.
 */
package net.rendadex.mobile.db

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class MutableDatabaseIntPropertyDelegate<R>
    (
    dbHelper: DbHelper,
    table: String,
    column: ColumnDefinition,
    id: Int,
) : DatabaseIntPropertyDelegate<R>(dbHelper, table, column, id), ReadWriteProperty<R, Int> {

    override fun setValue(thisRef: R, property: KProperty<*>, value: Int) {
        val updated: Int = dbHelper.setValue(table, id, value, column)
        // If no row was updated, the cached value stays as it was.
        if (updated == 1) {
            field = value
        }
    }
}
