// Stand-in for HeaderListView's SectionAdapter (com.applidium, not served by any registry): a list
// adapter over sections, each a header row (if it has one) followed by its rows.
package com.applidium.headerlistview

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class SectionAdapter : BaseAdapter() {
    abstract fun numberOfSections(): Int

    abstract fun numberOfRows(section: Int): Int

    abstract fun hasSectionHeaderView(section: Int): Boolean

    abstract fun getSectionHeaderItem(section: Int): Any?

    abstract fun getSectionHeaderView(section: Int, convertView: View?, parent: ViewGroup): View

    abstract fun getRowItem(section: Int, position: Int): Any?

    abstract fun getRowView(section: Int, position: Int, convertView: View?, parent: ViewGroup): View

    // (section, row) of a list position; row -1 is the section's header.
    private fun locate(position: Int): Pair<Int, Int> {
        var rest = position
        for (section in 0 until numberOfSections()) {
            if (hasSectionHeaderView(section)) {
                if (rest == 0) return section to -1
                rest--
            }
            val rows = numberOfRows(section)
            if (rest < rows) return section to rest
            rest -= rows
        }
        throw IndexOutOfBoundsException("position $position")
    }

    override fun getCount() =
        (0 until numberOfSections()).sumOf { numberOfRows(it) + if (hasSectionHeaderView(it)) 1 else 0 }

    override fun getItem(position: Int): Any? {
        val (section, row) = locate(position)
        return if (row < 0) getSectionHeaderItem(section) else getRowItem(section, row)
    }

    // The position, which context menus read as AdapterContextMenuInfo.id.
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val (section, row) = locate(position)
        return if (row < 0) getSectionHeaderView(section, convertView, parent)
            else getRowView(section, row, convertView, parent)
    }

    // Headers and rows are recycled apart: type 0 headers, type 1 rows.
    override fun getViewTypeCount() = 2

    override fun getItemViewType(position: Int) = if (locate(position).second < 0) 0 else 1

    // Headers can't be clicked or long-pressed.
    override fun areAllItemsEnabled() = false

    override fun isEnabled(position: Int) = locate(position).second >= 0
}
