package net.rendadex.mobile.util.extensions

import android.content.res.Configuration
import android.support.v4.app.Fragment

fun <T> Fragment.argument(key: String): kotlin.Lazy<T> = lazy { arguments?.get(key) as T }

val Fragment.isLandscape: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

val Fragment.isPortrait: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

val Fragment.isLargeScreen: Boolean
    get() = resources.configuration.screenLayout and 0xf in setOf(Configuration.SCREENLAYOUT_SIZE_XLARGE,
            Configuration.SCREENLAYOUT_SIZE_LARGE)
