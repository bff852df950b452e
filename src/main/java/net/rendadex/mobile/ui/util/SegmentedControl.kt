/*
 * Row of Button segments with one shown as selected. The colors, text size and starting index come
 * from the SegmentedControl XML attributes, which are read once at construction. onFinishInflate
 * then styles the inflated Button children, registers this control as their click listener and
 * collects them in segments. A click maps the button to its index and asks the selection listener
 * whether that segment may be chosen; setSelectedSegment then recolors every segment and reports
 * the chosen button back to the listener.
 */
package net.rendadex.mobile.ui.util

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import net.rendadex.mobile.R
import net.rendadex.mobile.util.extensions.bindColor

class SegmentedControl : LinearLayout, View.OnClickListener {
  companion object {
    private const val DefaultTextSize = 14.0f
  }

  interface SegmentSelectedListener {
    fun onSegmentSelected(button: Button, selectedIndex: Int)
    /**
     * By default every segment may be selected.
     */
    fun canSelectSegment(segmentIndex: Int): Boolean = true
  }

  private val darkBackground by bindColor(R.color.dark_background)
  private val cloudBlue by bindColor(R.color.cloud_blue)
  private val orange by bindColor(R.color.clementine)

  // State
  var selectedIndex = 0
  var selectionListener: SegmentSelectedListener? = null

  // Segments (buttons)
  val segments: MutableList<Button> = mutableListOf()

  // Appearance
  private var textSize = DefaultTextSize
  private var defaultBackgroundColor = 0
  private var selectedBackgroundColor = 0
  private var altBackgroundColor = 0

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    initialize(context, attrs)
  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    initialize(context, attrs)
  }

  private fun initialize(ctx: Context, attributes: AttributeSet) {
    // No default style is applied, so any attribute left unset falls back to the default given
    // below.
    val a = ctx.theme.obtainStyledAttributes(attributes, R.styleable.SegmentedControl, 0, 0)
    try {
      selectedIndex = a.getInt(R.styleable.SegmentedControl_selectedIndex, 0)
      textSize = a.getFloat(R.styleable.SegmentedControl_textSize, DefaultTextSize)
      defaultBackgroundColor = a.getColor(R.styleable.SegmentedControl_defaultColor, darkBackground)
      selectedBackgroundColor = a.getColor(R.styleable.SegmentedControl_selectedColor, cloudBlue)
      altBackgroundColor = a.getColor(R.styleable.SegmentedControl_alternateColor, orange)
    } finally {
      a.recycle()
    }
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    for (i in 0 until childCount) {
      // Stops at the first child that isn't a Button, so no later child becomes a segment.
      val segment = getChildAt(i) as? Button ?: break
      segment.setBackgroundColor(if (i == selectedIndex) selectedBackgroundColor else defaultBackgroundColor)
      segment.textSize = textSize
      segment.setOnClickListener(this)
      segments.add(segment)
    }
  }

  override fun onClick(v: View?) {
    val clickIndex = segments.indexOf(v)
    // Selection goes ahead when there is no listener or the listener allows it; only an explicit
    // false blocks it.
    if (selectionListener?.canSelectSegment(clickIndex) != false) {
      setSelectedSegment(clickIndex, v)
    }
  }

  fun setSelectedSegment(index: Int, selectedView: View? = null) {
    assert(index < segments.size)
    selectedIndex = index
    // A click passes the tapped view, while a call from code looks the button up by index; the
    // match below is by identity.
    val selected = selectedView ?: segments[index]
    var selectedSegment: Button? = null
    segments.forEach {
      it.setBackgroundColor(if (it === selected) selectedBackgroundColor.also { _ -> selectedSegment = it }
      else defaultBackgroundColor)
      it.invalidate()
      it.requestLayout()
    }

    // Also fires when the segment that is already selected is chosen again.
    selectedSegment?.apply { selectionListener?.onSegmentSelected(this, selectedIndex) }
  }

  /**
   * Segments after the removed one move down one index.
   */
  fun removeSegment(segment: Button) {
    segments.remove(segment)
    removeView(segment)
  }
}
