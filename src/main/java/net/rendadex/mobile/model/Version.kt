/*
 * Holds a four-part version number that can be parsed from a dotted string, ordered against
 * another version, and passed through an Android Parcel. writeToParcel and Creator must keep the
 * same field order.
 */
package net.rendadex.mobile.model

import android.os.Parcel
import android.os.Parcelable

data class Version(val major: Int = 0, val minor: Int = 0, val revision: Int = 0, val build: Int = 0) : Parcelable {
    /**
     * Compares from major down to build. A null other counts as lower. Equal versions give 0, and
     * once major, minor and revision match, the build alone decides.
     */
    operator fun compareTo(other: Version?): Int {
        return when {
            other == null -> 1
            this == other -> 0
            this.major > other.major -> 1
            this.major == other.major && this.minor > other.minor -> 1
            this.major == other.major && this.minor == other.minor &&
                    this.revision > other.revision -> 1
            this.major == other.major && this.minor == other.minor &&
                    this.revision == other.revision -> if (this.build > other.build) 1 else -1
            else -> -1
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(major)
        dest.writeInt(minor)
        dest.writeInt(revision)
        dest.writeInt(build)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()

        fun version(versionString: String): Version {
            val components = versionString.split('.')

            return Version(components.getOrNull(0)?.toIntOrNull() ?: 0,
                    components.getOrNull(1)?.toIntOrNull() ?: 0,
                    components.getOrNull(2)?.toIntOrNull() ?: 0,
                    components.getOrNull(3)?.toIntOrNull() ?: 0)
        }
    }

    class Creator : Parcelable.Creator<Version> {
        override fun createFromParcel(source: Parcel): Version {
            // Reads in the order writeToParcel writes, since a Parcel stores values by position
            // only.
            return Version(major = source.readInt(),
                    minor = source.readInt(),
                    revision = source.readInt(),
                    build = source.readInt())
        }

        override fun newArray(size: Int): Array<Version?> = arrayOfNulls(size)
    }
}
