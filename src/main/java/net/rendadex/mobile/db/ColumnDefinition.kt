package net.rendadex.mobile.db

/**
 * A named column and its SQL type; definition() gives the text used in CREATE TABLE, e.g.
 * "name TEXT".
 */
open class ColumnDefinition(val name: String, private val type: String) {

    open fun definition(): String = "$name $type"
}
