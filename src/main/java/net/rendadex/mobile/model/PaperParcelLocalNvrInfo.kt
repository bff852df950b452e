package net.rendadex.mobile.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcels a LocalNvrInfo: its id and what PaperParcelNvrInfo carries. The username and password
 * are read back from the database and the preferences by id.
 */
internal object PaperParcelLocalNvrInfo {

    @JvmField
    val CREATOR: Parcelable.Creator<LocalNvrInfo> = object : Parcelable.Creator<LocalNvrInfo> {
        override fun createFromParcel(source: Parcel): LocalNvrInfo {
            val nvr = LocalNvrInfo(source.readInt())
            PaperParcelNvrInfo.readFromParcel(nvr, source)
            return nvr
        }

        override fun newArray(size: Int): Array<LocalNvrInfo?> = arrayOfNulls(size)
    }

    fun writeToParcel(obj: LocalNvrInfo, dest: Parcel, flags: Int) {
        dest.writeInt(obj.id)
        PaperParcelNvrInfo.writeToParcel(obj, dest, flags)
    }
}
