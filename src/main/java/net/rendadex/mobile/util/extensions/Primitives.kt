/*
 * Converts a Boolean to 1 for true and 0 for false.
 */
package net.rendadex.mobile.util.extensions

fun Boolean.toInt() = if (this) 1 else 0
