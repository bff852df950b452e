/*
 * Linear layout manager that turns on RecyclerView's predictive item animations when the list
 * changes.
 */
package net.rendadex.mobile.ui.util

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

class SmoothReloadLayoutManager(context: Context) : LinearLayoutManager(context) {
  override fun supportsPredictiveItemAnimations(): Boolean = true
}
