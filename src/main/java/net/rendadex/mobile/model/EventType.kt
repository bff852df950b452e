/*
 * Models one selectable event category that is loaded from bundled plist resources and passed
 * between Android components as a Parcelable. The companion picks one of four raw resources by
 * SearchEventType and parses its root dictionary. It builds one EventType for each usable entry
 * and then sorts the list by display name. For NvrSearchSource users, id exposes eventType and
 * name exposes friendlyName.
 */
package net.rendadex.mobile.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.dd.plist.NSDictionary
import com.dd.plist.NSString
import com.dd.plist.PropertyListParser
import net.rendadex.mobile.R
import net.rendadex.mobile.ui.search.SearchEventType

data class EventType(val key: String, val eventType: String, val friendlyName: String) :
        NvrSearchSource, Parcelable {

    override val id: String
        get() { return eventType }

    override val name: String
        get() { return friendlyName }

    override fun describeContents(): Int { return 0 }

    /**
     * Fields are written in the order key, eventType, friendlyName, and createFromParcel must read
     * them back in that same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(eventType)
        parcel.writeString(friendlyName)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<EventType> = object: Parcelable.Creator<EventType> {
            override fun createFromParcel(parcel: Parcel): EventType {
                return EventType(parcel.readString(), parcel.readString(),
                        parcel.readString())
            }

            override fun newArray(size: Int): Array<EventType?> { return arrayOfNulls(size) }
        }

        private fun intrusionTypes(context: Context): List<EventType> {
            return getTypesFromPlist(context, R.raw.intrusion_event_types)
        }

        private fun accessTypes(context: Context): List<EventType> {
            return getTypesFromPlist(context, R.raw.access_event_types)
        }

        private fun analyticsTypes(context: Context): List<EventType> {
            return getTypesFromPlist(context, R.raw.analytic_event_types)
        }

        private fun queueTypes(context: Context): List<EventType> {
            return getTypesFromPlist(context, R.raw.queue_event_types)
        }

        /**
         * Every call reads and parses the plist again, with no caching. Any SearchEventType other
         * than the four listed gives an empty list. Sorting uses plain String ordering on
         * friendlyName, which is case-sensitive, so "Zone" comes before "alarm".
         */
        fun eventTypesSorted(context: Context, eventType: SearchEventType): List<EventType> {
            return when(eventType) {
                SearchEventType.Intrusion -> intrusionTypes(context)
                SearchEventType.Access -> accessTypes(context)
                SearchEventType.Analytics -> analyticsTypes(context)
                SearchEventType.Queue -> queueTypes(context)
                else -> {
                    emptyList()
                }
            }
                    .sortedBy {it.name}
        }

        // Entries that are not dictionaries or lack a string eventType/friendlyName are skipped
        private fun getTypesFromPlist(context: Context, plistId: Int): List<EventType> {
            // use closes the resource stream after parsing. If the root is not a dictionary,
            // rootDict is null and an empty list is returned.
            val rootDict = context.resources.openRawResource(plistId).use { PropertyListParser.parse(it) } as? NSDictionary
            val eventTypes = ArrayList<EventType>()
            rootDict?.let { rd ->
                rd.entries.forEach {
                    val dict = it.value as? NSDictionary
                    val et = dict?.objectForKey("eventType") as? NSString
                    val fn = dict?.objectForKey("friendlyName") as? NSString

                    if (et != null && fn != null) {
                        // The plist dictionary key becomes EventType.key. The list keeps whatever
                        // order the dictionary entries iterate in, which is why eventTypesSorted
                        // sorts it.
                        eventTypes.add(EventType(it.key, et.toString(), fn.toString()))
                    }
                }
            }
            return eventTypes
        }
    }
}
