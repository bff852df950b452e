package net.rendadex.mobile.util.extensions

import android.content.res.Configuration
import android.support.v4.app.Fragment
import android.view.View

fun <T> Fragment.argument(key: String): kotlin.Lazy<T> = lazy { arguments?.get(key) as T }

val Fragment.isLandscape: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

val Fragment.isPortrait: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

val Fragment.isLargeScreen: Boolean
    get() = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK in setOf(Configuration.SCREENLAYOUT_SIZE_XLARGE,
            Configuration.SCREENLAYOUT_SIZE_LARGE)

/**
 * The support library 28 Fragment has no requireView(): the view, or an IllegalStateException
 * when there is none yet (before onCreateView or after onDestroyView).
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
