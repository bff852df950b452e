/*
 * Two comparison directions for a duration filter, shown as ≥ and ≤.
 */
package net.rendadex.mobile.ui.search

enum class DurationModifier(val displayName: String) {
    GreaterThan("\u2265"),
    LessThan("\u2264"),
}
