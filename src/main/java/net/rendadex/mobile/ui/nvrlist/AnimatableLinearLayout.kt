package net.rendadex.mobile.ui.nvrlist

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver.OnPreDrawListener
import android.widget.LinearLayout
import kotlin.math.max
import kotlin.math.min

/**
 * Layout that slides horizontally by xPercentage, a fraction kept in 0..1 and scaled by the view's
 * height rather than its width.
 */
class AnimatableLinearLayout : LinearLayout {

    private var preDrawListener: OnPreDrawListener? = null

    var xPercentage: Float = 0f
        set(value) {
            // The stored value is clamped, so 1.7 reads back as 1.0 and -0.2 as 0.
            field = max(0.0, min(1.0, value.toDouble())).toFloat()
            // Not laid out yet - apply the value once the view is about to be drawn
            if (height == 0) {
                // Only one pre-draw listener is added, and it runs this setter again with the
                // latest value once the view has a height.
                if (preDrawListener == null) {
                    preDrawListener = object : OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                            preDrawListener = null
                            xPercentage = this@AnimatableLinearLayout.xPercentage
                            return true
                        }
                    }
                    viewTreeObserver.addOnPreDrawListener(preDrawListener)
                }
                return
            }
            // For example, a height of 200 px and a value of 0.5 give translationX 100.
            translationX = height * field
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )
}
