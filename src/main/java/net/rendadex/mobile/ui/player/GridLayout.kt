/*
 * Declares five grid choices, which CellLayout.from turns into rows and columns.
 */
package net.rendadex.mobile.ui.player

enum class GridLayout {
    Single,
    Double,
    Quad,
    Sex,
    Non
}
