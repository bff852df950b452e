package net.rendadex.mobile.db

/**
 * Unlike IntColumnDefinition, this class is not open, so it cannot be subclassed.
 */
class TextColumnDefinition
/**
 * Create a named, nullable, TEXT column definition
 *
 * @param name The name of the column
 */
(name: String) : ColumnDefinition(name, "TEXT")
