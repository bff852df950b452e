/*
 * Writes a TreeSet to a Parcel as its size, then each element via itemAdapter; reading builds a
 * new naturally ordered TreeSet, so elements must be Comparable and a custom comparator is not
 * kept.
 */
package net.rendadex.mobile.util

import android.os.Parcel
import android.os.Parcelable
import java.util.TreeSet
import paperparcel.TypeAdapter

class TreeSetAdapter<T: Parcelable> (private val itemAdapter: TypeAdapter<T>) : TypeAdapter<TreeSet<T>> {

    override fun writeToParcel(value: TreeSet<T>, dest: Parcel, flags: Int) {
        dest.writeInt(value.size)
        value.forEach { itemAdapter.writeToParcel(it, dest, flags) }
    }

    override fun readFromParcel(source: Parcel): TreeSet<T> {
        return TreeSet<T>().apply {
            repeat(source.readInt()) {
                add(itemAdapter.readFromParcel(source))
            }
        }
    }
}
