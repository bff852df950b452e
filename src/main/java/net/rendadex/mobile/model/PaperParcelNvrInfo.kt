package net.rendadex.mobile.model

import android.os.Parcel
import java.util.EnumSet
import net.rendadex.mobile.util.NvrTimeZoneUtil

/**
 * Writes and reads the NvrInfo fields that the player and the search need after the connection:
 * cameras, sensors, permissions, time zone, software version and the event type lists. The id is
 * written by the caller, which reads it back first to build the object. Everything stored in the
 * database by id (name, host, port, credentials) is read back lazily from there.
 */
internal object PaperParcelNvrInfo {

    fun writeToParcel(obj: NvrInfo, dest: Parcel, flags: Int) {
        dest.writeTypedList(obj.cameraList)
        dest.writeTypedList(obj.sensorList)
        dest.writeStringList(obj.userPermissions.map { it.name })
        // A flag of 0 means the value was null and nothing follows
        val timeZoneUtil = obj.timeZoneUtil
        if (timeZoneUtil != null) {
            dest.writeInt(1)
            timeZoneUtil.writeToParcel(dest, flags)
        } else {
            dest.writeInt(0)
        }
        val softwareVersion = obj.softwareVersion
        if (softwareVersion != null) {
            dest.writeInt(1)
            softwareVersion.writeToParcel(dest, flags)
        } else {
            dest.writeInt(0)
        }
        dest.writeTypedList(obj.intrusionEventTypes)
        dest.writeTypedList(obj.accessEventTypes)
        dest.writeTypedList(obj.analyticsEventTypes)
        dest.writeTypedList(obj.queueEventTypes)
    }

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    fun readFromParcel(obj: NvrInfo, source: Parcel) {
        obj.cameraList = source.createTypedArrayList(CameraInfo.CREATOR) ?: arrayListOf()
        obj.sensorList = source.createTypedArrayList(Sensor.CREATOR) ?: arrayListOf()
        obj.userPermissions = EnumSet.noneOf(UserPermissions::class.java)
        source.createStringArrayList()?.forEach { obj.userPermissions.add(UserPermissions.valueOf(it)) }
        if (source.readInt() != 0) {
            obj.timeZoneUtil = NvrTimeZoneUtil.CREATOR.createFromParcel(source)
        }
        if (source.readInt() != 0) {
            obj.softwareVersion = Version.CREATOR.createFromParcel(source)
        }
        obj.intrusionEventTypes = source.createTypedArrayList(EventType.CREATOR) ?: emptyList()
        obj.accessEventTypes = source.createTypedArrayList(EventType.CREATOR) ?: emptyList()
        obj.analyticsEventTypes = source.createTypedArrayList(EventType.CREATOR) ?: emptyList()
        obj.queueEventTypes = source.createTypedArrayList(EventType.CREATOR) ?: emptyList()
    }
}
