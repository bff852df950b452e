/*
 * Holds string keys grouped by nested objects, for bundle extras, cloud API fields, notifications,
 * query parameters, shared preferences and device records, plus ungrouped constants at the top
 * level. Every entry is a const val, so the Kotlin compiler copies the string into each caller,
 * and every module that reads a changed value must be rebuilt. Some values repeat across groups,
 * such as "imageOffset" and "deviceName". Some Kotlin names repeat across groups while holding
 * different strings. When tracing a key, compare values rather than names.
 */
package net.rendadex.mobile.util

object KeyConstants {
    // Bundle keys
    object Bundle {
        /**
         * Each value equals its constant's name; the writer and reader of one bundle entry must
         * use the same constant, or the lookup finds nothing.
         */
        const val SearchEvent       = "SearchEvent"
        const val InitialTime       = "InitialTime"
        const val DateTimeSelected  = "DateTimeSelected"
        const val MfaDigits         = "MfaDigits"
        const val MfaAuthString     = "MfaAuthString"
        const val NvrInfo           = "NvrInfo"
        const val CurrentCameras    = "CurrentCameras"
        const val SegmentControlSelection = "SegmentControlSelection"
        const val EventSearchResults = "EventSearchResults"
        const val EventSearchDuration = "EventSearchDuration"
        const val EventSearchEventType = "EventSearchEventType"
        const val EventSearchSelectedSources = "EventSearchSelectedSources"
        const val EventSearchThumbnailTimestamp = "EventSearchThumbnailTimestamp"
        const val NotificationPayload = "NotificationPayload"
    }

    // Cloud API key constants
    object CameraApi {
        /**
         * Several Kotlin names differ from their strings, such as PtzAllowed holding
         * "ptzControlAllowed" and HasAudio holding "audio", so search by string when matching a
         * field.
         */
        const val LogicalName                   = "logicalName"
        const val SortOrder                     = "sortOrder"
        const val AudioAllowed                  = "audioAllowed"
        const val BackchannelAllowed            = "backchannelAllowed"
        const val PtzAllowed                    = "ptzControlAllowed"
        const val PtzSetPresetsAllowed          = "setPtzPresetsAllowed"
        const val HasAudio                      = "audio"
        const val HasBackchannel                = "backchannelEnabled"
        const val PtzEnabled                    = "ptzEnabled"
        const val HiddenInLive                  = "hiddenInLive"
        const val HiddenInSearch                = "hiddenInSearch"
        const val StreamUrl                     = "streamUrl"
        const val State                         = "state"
        const val PtzPresetNumber               = "presetNumber"
        const val NamedCameraStreams            = "namedCameraStreams"
    }

    object BrandingApi {
        /**
         * The four colour keys carry an android prefix here, unlike the SharedPrefs keys of the
         * same Kotlin names further down.
         */
        const val Version                       = "version"
        const val WebServicesName               = "webServicesName"
        const val LoginButtonTextColor          = "androidLoginButtonTextColor"
        const val LoginButtonColor              = "androidLoginButtonColor"
        const val LoginBackgroundColor          = "androidLoginBackgroundColor"
        const val SplashBackgroundColor         = "androidSplashBackgroundColor"
    }

    object EventSearch {
        const val EventType                     = "eventType"
        const val EventTypes                    = "eventTypes"
        const val EventInfo                     = "eventInfo"
        const val ImageOffset                   = "imageOffset"
        const val Duration                      = "duration"
        const val EndTime                       = "endTime"
        const val MaxResults                    = "maxResults"
        const val Truncated                     = "truncated"
        const val SourceId                      = "sourceId"
        const val SourceName                    = "sourceName"
        const val SourceIds                     = "sourceIds"
        /**
         * Its string, "greaterThanDuration", differs from its name; look for that string, not the
         * name, in raw data.
         */
        const val DurationModifier              = "greaterThanDuration"
    }

    object Notifications {
        const val Category          = "category"
        const val AlertGroupName    = "alertGroupName"
        const val DeviceId          = "deviceId"
        const val DeviceName        = "deviceName"
        const val TenantName        = "tenantName"
        const val MessageId         = "messageId"
        const val AlertRules        = "alertRules"
        const val AlertEvent        = "alertEvent"
        const val PrimaryMetadata   = "primaryMetadataName"
        const val ImageUrl          = "imageUrl"
        const val InfoUrl           = "infoUrl"
        const val ChannelId         = "VideoAlerts"
        const val ActiveAlert       = "isActiveAlert"
        const val Enabled           = "enabled"
        const val Metadata          = "metadata"
        const val TimeZone          = "timeZone"
    }

    object TimeZoneInfo {
        const val TimezoneName          = "tzname"
        const val TimezoneOffset        = "tzoffset"
        const val TimezoneTransitions   = "transitions"
        const val TransitionTime        = "time"
        const val TransitionOffset      = "offset"
    }

    object QueryParams {
        const val AppBundleId       = "applicationBundleId"
        const val DeviceName        = "deviceName"
        const val DeviceToken       = "deviceToken"
        const val DevFlag           = "development"
    }

    object SharedPrefs {
        /**
         * Keys into shared preferences: renaming one leaves values stored under the old key
         * behind, and reads then fall back to their defaults.
         */
        const val CloudApiTarget    = "cloud_api_target"

        // Debugging settings
        const val DebugCloudSync    = "debug_ows_sync_interval"
        const val DebugMfa          = "debug_ows_mfa"
        const val DebugCameraRefresh= "debug_camera_refresh"

        // Customization settings
        const val WebServicesName           = "web_services_name"
        /**
         * Same Kotlin names as the BrandingApi colour keys but different strings, so a branding
         * field and its stored preference stay separate entries.
         */
        const val LoginButtonTextColor      = "login_button_text_color"
        const val LoginButtonColor          = "login_button_color"
        const val LoginBackgroundColor      = "login_background_color"
        const val SplashBackgroundColor     = "splash_background_color"
    }

    // Webkit bridge key constants
    const val CONTENT               = "content"
    const val MESSAGE_KEY           = "message"
    const val IDENTITY_PROVIDER_URL = "clientEmbedLoginUrl"
    const val IDENTITY_PROVIDER_TYPE= "type"
    const val IDENTITY_PROVIDER_NAME= "displayName"

    // Sensor key constants
    const val SENSOR_IMAGE_OFFSET_KEY   = "imageOffset"
    const val SENSOR_ADDRESS_KEY        = "address"
    const val SENSOR_PARENT_ID_KEY      = "parentId"

    // Search results key constants
    const val SEARCH_COMPANY_KEY        = "cm"
    const val SEARCH_DEVICE_KEY         = "dev"
    const val SEARCH_CAMERA_KEY         = "cams"
    const val SEARCH_TIME_MS_KEY        = "tim"

    // Device key constants
    const val PROTOCOL                  = "protocol"
    const val NAME                      = "name"
    const val TenantId                  = "tenantId"
    const val ID                        = "id"
    const val HOST                      = "host"
    const val PORT                      = "port"
    const val RVT_SECONDS               = "rvtSeconds"
    const val CAN_LOGIN_KEY             = "canLogin"
    const val PERMISSION_TAGS           = "permissionTags"
    /**
     * Upper-case values among camelCase keys; Kotlin string equality is case-sensitive by default,
     * so the case must be kept.
     */
    const val VIDEO_LIVE_PERMISSION     = "VIDEO_LIVE"
    const val VIDEO_SEARCH_PERMISSION   = "VIDEO_SEARCH"
    const val RECORDING_SPAN_START      = "start"
    const val RECORDING_SPAN_END        = "end"
    const val RECORDING_DAY             = "day"

    /**
     * These camelCase names sit among upper-case ones; their strings match the words of
     * AlertEventInfo's cameraId and startTime properties.
     */
    const val CameraId                  = "cameraId"
    const val StartTime                 = "startTime"
}
