/*
 * Lazily reads one row's integer column via DbHelper and caches the value in field.
 */
package net.rendadex.mobile.db

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

open class DatabaseIntPropertyDelegate<R> (
    protected val dbHelper: DbHelper,
    protected val table: String,
    protected val column: ColumnDefinition,
    protected val id: Int
) : ReadOnlyProperty<R, Int> {
    /**
     * -1 marks the value as not yet loaded, so a stored -1 is queried again on every read.
     */
    protected var field = -1

    override fun getValue(thisRef: R, property: KProperty<*>): Int {
        if (field == -1) {
            field = dbHelper.getIntValue(table, id, column)
        }
        return field
    }
}
