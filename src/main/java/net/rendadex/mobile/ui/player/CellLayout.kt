/*
 * Maps a GridLayout choice and a screen orientation to a fixed rows-by-columns grid, whose cell
 * count per page is the product of the two.
 */
package net.rendadex.mobile.ui.player

import android.content.res.Configuration

/**
 * Provides grid layout info.
 *
 * @param rows The number of rows in the grid
 * @param cols the number of columns in the grid
 */
data class CellLayout(val rows: Int, val cols: Int) {
    /**
     * Square grid shorthand: CellLayout(3) gives 3 rows by 3 columns.
     */
    constructor(uniform: Int) : this(uniform, uniform)

    /**
     * Computed once at construction, e.g. 2 rows by 3 columns gives 6 cells.
     */
    val cellsPerPage = rows * cols

    companion object {
        val single = CellLayout(1)
        val double_port = CellLayout(2, 1)
        val double_land = CellLayout(1, 2)
        val quad = CellLayout(2)
        val sex_port = CellLayout(3, 2)
        val sex_land = CellLayout(2, 3)
        val non = CellLayout(3)

        /**
         * Double and Sex pick the taller shape only for ORIENTATION_PORTRAIT, and any other
         * orientation value, including undefined, gets the wider one. For example, Sex in portrait
         * gives 3 rows by 2 columns. The companion instances are shared, so each call returns the
         * same object for the same inputs.
         */
        fun from(gridLayout: GridLayout, orientation: Int) : CellLayout {
            return when (gridLayout) {
                GridLayout.Single -> single
                GridLayout.Double -> when (orientation) {
                    Configuration.ORIENTATION_PORTRAIT -> double_port
                    else -> double_land
                }
                GridLayout.Quad -> quad
                GridLayout.Sex -> when (orientation) {
                    Configuration.ORIENTATION_PORTRAIT -> sex_port
                    else -> sex_land
                }
                GridLayout.Non -> non
            }
        }
    }
}
