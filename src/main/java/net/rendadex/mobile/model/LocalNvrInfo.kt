/*
 * Describes an NVR reached directly over HTTPS, sending HTTP Basic credentials built from username
 * and password. The username is loaded lazily from the "oe_site" table through dbHelper. The
 * password is loaded lazily from the "oe_prefs" preferences and decrypted with a key made from
 * username and id. Both setters save to storage first and update the cached field only when the
 * save succeeds. Parcelling is delegated to generated PaperParcel code.
 */
package net.rendadex.mobile.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.net.ConnectionStatus
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.PasswordUtil
import paperparcel.PaperParcel
import java.util.HashMap
import java.util.LinkedHashMap
import kotlin.text.Charsets

@PaperParcel
class LocalNvrInfo(id: Int): NvrInfo(id), Parcelable {

    override val connectionType
        get() = ConnectionType.HttpConn
    override val protocol
        get() = "https"
    override val apiUrl: String
        get() = "${nvrUrl}/api"
    override val parameters: Map<String, String>
        get() = LinkedHashMap()

    override val credentials: Map<String, String>
        get() {
            // NO_WRAP keeps a newline out of the header. For example, username "admin" and
            // password "pw" give "Basic YWRtaW46cHc=".
            return hashMapOf("Authorization" to "Basic ${Base64.encodeToString("${username}:${password}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)}")
        }

    var username: String = ""
        get() {
            if (field.isBlank()) {
                // The database is queried only while the cached value is blank. A null result
                // leaves it blank, so the next read queries again.
                dbHelper.getStringValue("oe_site", id, DbHelper.NvrColumnUsername)?.let {
                    field = it
                }
            }
            return field
        }
        set(value) {
            // The cached value changes only when setValue returns 1. Otherwise the old value
            // stays.
            if (dbHelper.setValue("oe_site", id, value, DbHelper.NvrColumnUsername) == 1)
                field = value
        }

    var password: String = ""
        get() {
            if (field.isBlank()) {
                val prefs = app.getSharedPreferences("oe_prefs", Context
                        .MODE_PRIVATE)

                // The key includes username, so reading it here may load the username from the
                // database. Changing the username later points to a different stored password.
                val prefKey = "${username}:${id}"
                val encryptedPass = prefs.getString(prefKey, "")
                val decryptedPass = PasswordUtil.decrypt(encryptedPass, prefKey)
                // A blank decrypted result means the next read tries the lookup again.
                field = decryptedPass

            }
            return field
        }
        set(value) {
            val prefs = app.getSharedPreferences("oe_prefs", Context
                    .MODE_PRIVATE)
            val prefKey = "${username}:${id}"

            // If encryption returns null, nothing is stored. commit() is synchronous, and the
            // field is updated only when it returns true.
            val encryptedPass = PasswordUtil.encrypt(value, prefKey)

            encryptedPass?.let {
                if (prefs.edit().putString(prefKey, it).commit()) {
                    field = value
                }
            }
        }

    override fun connect(callback: NvrConnectionStatusListener) {
        // The error flag is cleared and the listener registered before Connecting is announced, so
        // the sync reports to the new callback.
        connectionError = false
        statusListener = callback
        statusListener?.onConnectionStatusChanged(ConnectionStatus.Connecting)

        syncNvrData()
    }

    override fun mapForJni(): HashMap<String, Any> {
        // Reading username and password here may trigger their lazy database or preference loads.
        val nvrMap = super.mapForJni()
        nvrMap.put("username", username)
        nvrMap.put("password", password)
        return nvrMap
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        PaperParcelLocalNvrInfo.writeToParcel(this, dest, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        private val log = Logger(LocalNvrInfo::class.java.simpleName)

        @JvmField
        val CREATOR = PaperParcelLocalNvrInfo.CREATOR

    }
}
