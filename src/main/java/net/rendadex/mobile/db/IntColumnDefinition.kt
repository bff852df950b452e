package net.rendadex.mobile.db

/**
 * Open so ForeignKeyColumnDefinition can extend it and reuse the INTEGER type.
 */
open class IntColumnDefinition
/**
 * Create a named, nullable, INTEGER column definition
 *
 * @param name The name of the column
 */
(name: String) : ColumnDefinition(name, "INTEGER")
