/*
 * Declares a table column whose SQL type is BLOB.
 */
package net.rendadex.mobile.db

class BlobColumnDefinition(name: String) : ColumnDefinition(name, "BLOB")
