/*
 * A NamedItem whose name can also be reassigned.
 */
package net.rendadex.mobile.model

interface MutableNamedItem : NamedItem {
    override var name: String?
}
