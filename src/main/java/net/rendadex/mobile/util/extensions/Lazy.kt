/*
 * A property delegate that runs initializer once on first read and caches the result, including
 * null, by using a private EMPTY sentinel instead of null.
 */
package net.rendadex.mobile.util.extensions

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class Lazy<in T, out R>(private val initializer: (T, KProperty<*>) -> R) : ReadOnlyProperty<T, R> {

    private var value: Any? = EMPTY

    override fun getValue(thisRef: T, property: KProperty<*>): R {
        if (value == EMPTY) {
            value = initializer(thisRef, property)
        }
        return value as R
    }

    // Marks a value that has not been initialized yet
    private object EMPTY
}
