/*
 * Lists connection outcomes, mixing local codes 0 to 7 with the HTTP codes 200, 401, 403 and 404.
 * A raw integer can be mapped back to a status, and each status can be shown as a localized label.
 */
package net.rendadex.mobile.net

import android.content.Context
import java.net.HttpURLConnection
import net.rendadex.mobile.R

enum class ConnectionStatus(var value: Int)
{
    Connected(0),
    Connecting(1),
    Error(2),
    InsufficientPermissions(3),
    ClientLoginDenied(4),
    BadResponse(5),
    MfaConfig(6),
    MfaChallenge(7),
    Ok(HttpURLConnection.HTTP_OK),
    Unauthorized(HttpURLConnection.HTTP_UNAUTHORIZED),
    Forbidden(HttpURLConnection.HTTP_FORBIDDEN),
    NotFound(HttpURLConnection.HTTP_NOT_FOUND);

    companion object
    {
        // Built once from all entries. fromInt returns null for any code with no entry, such as
        // 500.
        private val map = ConnectionStatus.values().associateBy(ConnectionStatus::value)
        fun fromInt(type: Int) = map[type]
    }

    /**
     * Returns an empty string when there is no Context, since string resources cannot be read
     * without one. The when has no else branch, so every new entry must get a case here or the
     * code will not compile.
     */
    fun getConnectionStatusName(context: Context?): String {
        if (context == null)
            return ""
        
        return when (this) {
            Connected -> context.getString(R.string.connection_status_connected)
            Connecting -> context.getString(R.string.connection_status_connecting)
            Error -> context.getString(R.string.connection_status_error)
            InsufficientPermissions -> context.getString(R.string.connection_status_permissions)
            ClientLoginDenied -> context.getString(R.string.connection_status_login_denied)
            BadResponse -> context.getString(R.string.connection_status_bad_response)
            MfaConfig -> context.getString(R.string.connection_status_mfa_config)
            MfaChallenge -> context.getString(R.string.connection_status_mfa_challenge)
            Ok -> context.getString(R.string.ok)
            Unauthorized -> context.getString(R.string.connection_status_unauthorized)
            Forbidden -> context.getString(R.string.connection_status_forbidden)
            NotFound -> context.getString(R.string.connection_status_not_found)
        }
    }
}
