/*
 * Lazily reads an Intent extra by key on first access and casts it to T; requireExtra throws
 * IllegalStateException when the extra is absent.
 */
package net.rendadex.mobile.util.extensions

import android.app.Activity

inline fun <reified T> Activity.extra(key: String): kotlin.Lazy<T> = lazy { intent?.extras?.get(key) as T }

inline fun <reified T> Activity.requireExtra(key: String): kotlin.Lazy<T> = lazy {
    (intent?.extras?.get(key) ?: throw IllegalStateException("Required extra must not be null")) as T
}
