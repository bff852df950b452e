/*
 * Event kinds that EventSourceAdapter builds a source list for.
 */
package net.rendadex.mobile.ui.search

enum class SearchEventType {
    Motion,
    Sensor,
    Intrusion,
    Access,
    Analytics,
    Queue
}
