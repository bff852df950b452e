/*
 * A named, parcelable search source identified by a string id.
 */
package net.rendadex.mobile.model

import android.os.Parcelable

interface NvrSearchSource : NamedItem, Parcelable {
    val id: String
}
