// Stand-in for HeaderListView (com.applidium, not served by any registry): a frame holding a ListView,
// which gets the XML attributes, the id included. No sticky header is drawn.
package com.applidium.headerlistview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ListView

class HeaderListView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val listView = ListView(context, attrs)

    init {
        addView(listView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setAdapter(adapter: SectionAdapter?) {
        listView.adapter = adapter
    }
}
