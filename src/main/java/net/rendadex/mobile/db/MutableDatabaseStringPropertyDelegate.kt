package net.rendadex.mobile.db

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Delegated property that can be mutated to update the database.
 *
 * Nullable as the underlying column definition can be nullable, but assigning null is ignored
 * and leaves the stored value unchanged.
 */
class MutableDatabaseStringPropertyDelegate<R>(
    dbHelper: DbHelper,
    table: String,
    column: ColumnDefinition,
    id: Int,
) : DatabaseStringPropertyDelegate<R>(dbHelper, table, column, id), ReadWriteProperty<R, String?> {

    override fun setValue(thisRef: R, property: KProperty<*>, value: String?) {
        // null values are not written; the column keeps its current value
        if (value == null) {
            return
        }

        val updated: Int = dbHelper.setValue(table, id, value, column)
        // The field follows the database only when exactly one row was updated. Zero updated rows
        // leave it untouched.
        if (updated == 1) {
            field = value
        }

    }

}
