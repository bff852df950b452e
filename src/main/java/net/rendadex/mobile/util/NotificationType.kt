/*
 * Lists the notification events for database changes (DB_) and video player states (VC_), each
 * carrying a readable label in value.
 */
package net.rendadex.mobile.util

enum class NotificationType(var value: String) {

    DB_LOCAL_NVR_ADDED("Local NVR Added"),
    DB_LOCAL_NVR_DELETED("Local NVR Deleted"),
    DB_CLOUD_NVR_ADDED("Cloud NVR Added"),
    DB_CLOUD_COMPANY_ADDED("Cloud Company Added"),
    DB_CLOUD_OBJECTS_DELETED("Cloud Object Deleted"),
    DB_OBJECT_MODIFIED("Object Modified"),
    DB_ALERT_RULE_ADDED("Alert Rule Added"),
    VC_STATE_SEEKING("Video Player Seeking"),
    VC_STATE_STARTED("Video Player Started")
}
