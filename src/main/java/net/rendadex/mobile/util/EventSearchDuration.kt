/*
 * Holds an event-search duration filter (modifier, count, units) and writes it to and reads it
 * from a Parcel by hand.
 */
package net.rendadex.mobile.util

import android.os.Parcel
import android.os.Parcelable

import net.rendadex.mobile.ui.search.DurationModifier
import net.rendadex.mobile.ui.search.DurationUnits

data class EventSearchDuration(
    val modifier: DurationModifier = DurationModifier.GreaterThan,
    val interval: Int = 0,
    val units: DurationUnits = DurationUnits.Seconds) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Enums go in as names, in the order modifier, interval, units, which createFromParcel
        // must read back unchanged.
        parcel.writeString(modifier.name)
        parcel.writeInt(interval)
        parcel.writeString(units.name)
    }

    companion object CREATOR : Parcelable.Creator<EventSearchDuration> {
        override fun createFromParcel(parcel: Parcel): EventSearchDuration {
            // enumValueOf throws on an unknown name, and !! throws on a null string.
            return EventSearchDuration(enumValueOf<DurationModifier> (parcel.readString()!!),
                    parcel.readInt(), enumValueOf<DurationUnits>(parcel.readString()!!))
        }

        override fun newArray(size: Int): Array<EventSearchDuration?> {
            return arrayOfNulls(size)
        }
    }
}
