/*
 * Builds an alert event record (camera, start time, device, tenant) from one of two inputs: an
 * ampersand-separated key=value query string, or a PersistableBundle push payload. Each factory
 * logs the values it read and returns null unless all four are usable.
 */
package net.rendadex.mobile.model

import android.os.PersistableBundle

import net.rendadex.mobile.util.Logger

data class AlertEventInfo(val cameraId: String, val startTime: Long, val deviceId: String, val tenantId: String) {
    companion object {
        private val log = Logger(AlertEventInfo::class.java.simpleName)

        fun fromDataQueryString(queryString: String): AlertEventInfo? {
            // Keeps only pairs that split into exactly two parts, so "flag" or "a=b=c" are
            // dropped.
            val list = queryString
                .split('&')
                .filter { (it.split('=').size == 2) }
                .map { it.split('=') }

            // A later duplicate key overwrites an earlier one, so "cams=1&cams=2" gives "2".
            val map = list.fold(LinkedHashMap<String, String?>()) { map, next ->
                map.put(next[0], next[1])
                map
            }

            val dev : String?
            val camId: String?
            val startTime: Long?
            val companyId: String?

            camId = map["cams"]
            dev = map["dev"]
            // A non-numeric "tim" becomes null, which makes the whole result null.
            startTime = map["tim"]?.toLongOrNull()
            companyId = map["cm"]

            log.d("StartTime: $startTime, CameraId: $camId, DeviceID: $dev, CompanyId: $companyId")

            // Only null is rejected here, so an empty value such as "dev=" still yields an event.
            return if (startTime != null && camId != null && dev != null && companyId != null)
                AlertEventInfo(camId, startTime, dev, companyId)
            else
                null
        }

        fun fromFcmPayload(payload: PersistableBundle): AlertEventInfo? {
            // FCM
            val startTime = payload.getString("startTime")?.toLongOrNull()
            val camId = payload.getString("cameraId")
            val devId = payload.getString("deviceId")
            val tenantId = payload.getString("tenantId")

            log.d("StartTime: $startTime, CameraId: $camId, DeviceID: $devId, TenantId: $tenantId")

            // Stricter than the query-string path: a zero start time or any empty string also
            // gives null.
            return if (startTime != null && startTime != 0L && camId != null && camId.isNotEmpty() && devId != null && devId.isNotEmpty() && tenantId != null && tenantId.isNotEmpty())
                AlertEventInfo(camId, startTime, devId, tenantId)
            else
                null
        }
    }
}
