package net.rendadex.mobile.db

class ForeignKeyColumnDefinition
/**
 * Create a named, nullable, INTEGER column definition with a reference to another table
 *
 * @param name The name of the column
 */
(name: String, private val foreignTable: String) : IntColumnDefinition(name) {

    private var onDelete: ForeignKeyDeleteAction = ForeignKeyDeleteAction.NO_ACTION

    override fun definition(): String {
        // Only CASCADE adds an ON DELETE clause. NO_ACTION adds nothing, so SQLite's default
        // behaviour applies.
        return super.definition() + " REFERENCES $foreignTable${
            if (onDelete == ForeignKeyDeleteAction.CASCADE) " ON DELETE CASCADE" else ""
        }"
    }

    // The primary constructor runs first with NO_ACTION, then this overrides it.
    constructor(name: String, table: String, deleteAction: ForeignKeyDeleteAction) : this(name, table) {
        this.onDelete = deleteAction
    }

    enum class ForeignKeyDeleteAction {
        NO_ACTION, // the default SQLite behavior
        CASCADE, // delete all objects with a reference to this object if it is deleted
    }
}
