/*
 * Anything that exposes a display name, which may be null.
 */
package net.rendadex.mobile.model

interface NamedItem {
    val name: String?
}
