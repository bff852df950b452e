package net.rendadex.mobile.db

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import net.rendadex.mobile.util.extensions.toInt

class MutableDatabaseBooleanPropertyDelegate<R>
    (
    dbHelper: DbHelper,
    table: String,
    column: ColumnDefinition,
    id: Int,
) : DatabaseBooleanPropertyDelegate<R>(dbHelper, table, column, id), ReadWriteProperty<R, Boolean> {

    override fun setValue(thisRef: R, property: KProperty<*>, value: Boolean) {
        val updated: Int = dbHelper.setValue(table, id, value.toInt(), column)
        // The field is set only when exactly one row changed. Zero rows, such as for an unknown id,
        // skip it.
        if (updated == 1) {
            field = value
        }
    }
}
