package net.rendadex.mobile.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcels a CloudNvrInfo: its id, what PaperParcelNvrInfo carries, and what the device login set
 * in memory only: the parameters (the SSO token), the connection type and allowIce. Host, port and
 * protocol were written to the database by the login and are read back from there by id.
 */
internal object PaperParcelCloudNvrInfo {

    @JvmField
    val CREATOR: Parcelable.Creator<CloudNvrInfo> = object : Parcelable.Creator<CloudNvrInfo> {
        override fun createFromParcel(source: Parcel): CloudNvrInfo {
            val nvr = CloudNvrInfo(source.readInt())
            PaperParcelNvrInfo.readFromParcel(nvr, source)
            val count = source.readInt()
            for (i in 0 until count) {
                nvr.parameters[source.readString()!!] = source.readString()!!
            }
            nvr.connectionType = NvrInfo.ConnectionType.valueOf(source.readString()!!)
            // A flag of 0 means allowIce was null
            nvr.allowIce = if (source.readInt() != 0) source.readInt() != 0 else null
            return nvr
        }

        override fun newArray(size: Int): Array<CloudNvrInfo?> = arrayOfNulls(size)
    }

    fun writeToParcel(obj: CloudNvrInfo, dest: Parcel, flags: Int) {
        dest.writeInt(obj.id)
        PaperParcelNvrInfo.writeToParcel(obj, dest, flags)
        dest.writeInt(obj.parameters.size)
        for ((key, value) in obj.parameters) {
            dest.writeString(key)
            dest.writeString(value)
        }
        dest.writeString(obj.connectionType.name)
        val allowIce = obj.allowIce
        if (allowIce != null) {
            dest.writeInt(1)
            dest.writeInt(if (allowIce) 1 else 0)
        } else {
            dest.writeInt(0)
        }
    }
}
