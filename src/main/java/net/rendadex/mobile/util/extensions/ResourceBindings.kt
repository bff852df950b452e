/*
 * Extension functions that build read-only property delegates for Android color, drawable and
 * string resources on views and fragments. Each one passes Lazy a lambda that ignores its two
 * arguments and resolves the resource id through the receiver captured when the binding was
 * created, not through the delegate's owner.
 */
package net.rendadex.mobile.util.extensions

import android.graphics.drawable.Drawable
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import kotlin.properties.ReadOnlyProperty

////////////////////////////////////////////////////////////////////////////////
// View extensions
////////////////////////////////////////////////////////////////////////////////

fun View.bindColor(@ColorRes id: Int): ReadOnlyProperty<View, Int> = Lazy { _, _ -> ContextCompat.getColor(this.context, id) }

/**
 * ContextCompat.getDrawable may return null, which is why the delegate's type is a nullable
 * Drawable.
 */
fun View.bindDrawable(@DrawableRes id: Int): ReadOnlyProperty<View, Drawable?> = Lazy { _, _ -> ContextCompat.getDrawable(this.context, id) }


////////////////////////////////////////////////////////////////////////////////
// Fragment extensions
////////////////////////////////////////////////////////////////////////////////

fun Fragment.bindColor(@ColorRes id: Int): ReadOnlyProperty<Fragment, Int> = Lazy { _, _ -> ContextCompat.getColor(this.requireContext(), id) }

/**
 * Unlike the fragment color binding, this goes through the fragment's resources with a null theme,
 * so theme attributes are not applied.
 */
fun Fragment.bindDrawable(@DrawableRes id: Int): ReadOnlyProperty<Fragment, Drawable?> = Lazy { _, _ -> ResourcesCompat.getDrawable(this.resources, id, null) }

/**
 * The fragment must be attached when the lambda runs, or getString throws.
 */
fun Fragment.bindString(@StringRes id: Int): ReadOnlyProperty<Fragment, String> = Lazy { _, _ -> this.getString(id) }
