/*
 * Describes a sensor that can serve as a search source, optionally linked to a camera and a parent
 * sensor. makeSensor builds one from a JSON object. The Parcelable pair writeToParcel and CREATOR
 * moves it between Android components, carrying each optional integer behind a presence flag.
 */
package net.rendadex.mobile.model

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONException
import org.json.JSONObject

data class Sensor(
    override val id: String,
    override val name: String,
    val cameraId: String?,
    val parentId: String?,
    val address: Int?,
    val imageOffset: Int?): NvrSearchSource, Parcelable {

    companion object {
        /**
         * Returns null when the JSON has no id, and the name falls back to the id. address and
         * imageOffset become null when getInt throws, which happens when the key is absent or its
         * value cannot be read as an int.
         */
        fun makeSensor(jsonObject: JSONObject): Sensor? {
            val sensorId = jsonObject.optString("id", null)
            return if (sensorId != null) {
                val name = jsonObject.optString("name", sensorId)
                val cameraId = jsonObject.optString("cameraId", null)
                val parentSensorId = jsonObject.optString("parentId", null)

                val address = try {
                    jsonObject.getInt("address")
                } catch (ex: JSONException) {
                    null
                }

                val imageOffset = try {
                    jsonObject.getInt("imageOffset")
                } catch (ex: JSONException) {
                    null
                }
                Sensor(sensorId, name, cameraId, parentSensorId, address, imageOffset)
            } else {
                null
            }
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Sensor> {
            override fun createFromParcel(parcel: Parcel): Sensor {
                return Sensor(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() != 0) parcel.readInt() else null,
                    if (parcel.readInt() != 0) parcel.readInt() else null
                )
            }

            override fun newArray(size: Int): Array<Sensor?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(cameraId)
        parcel.writeString(parentId)
        if (address != null) {
            parcel.writeInt(1)
            parcel.writeInt(address)
        } else {
            parcel.writeInt(0)
        }
        if (imageOffset != null) {
            parcel.writeInt(1)
            parcel.writeInt(imageOffset)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

}
