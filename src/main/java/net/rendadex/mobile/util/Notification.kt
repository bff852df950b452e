/*
 * Pairs a notification type with an optional payload; the one-argument constructor leaves the
 * payload null.
 */
package net.rendadex.mobile.util

data class Notification(val notification: NotificationType, val data: Any?) {
    constructor(notificationType: NotificationType) : this(notificationType, null)
}
