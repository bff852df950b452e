/*
 * Lazily reads a Boolean from one row's integer column via DbHelper, then caches it.
 */
package net.rendadex.mobile.db

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

open class DatabaseBooleanPropertyDelegate<R>(
    protected val dbHelper: DbHelper,
    protected val table: String,
    protected val column: ColumnDefinition,
    protected val id: Int
) : ReadOnlyProperty<R, Boolean> {
    protected var field: Boolean? = null

    override fun getValue(thisRef: R, property: KProperty<*>): Boolean {
        if (field == null) {
            // Negatives clamp to 0, so only positive integers read true; for example, -1 gives
            // false.
            field = dbHelper.getIntValue(table, id, column).coerceAtLeast(0) != 0
        }
        return field == true
    }
}
