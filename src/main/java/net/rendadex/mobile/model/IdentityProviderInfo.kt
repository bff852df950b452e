/*
 * Builds an identity provider description from a JSON object. It returns null for a null object or
 * when id, displayName or clientEmbedLoginUrl is missing.
 */
package net.rendadex.mobile.model

import android.net.Uri
import org.json.JSONObject

data class IdentityProviderInfo(
        val id: String,
        val type: IdentityProviderType,
        val displayName: String,
        val loginUrl: Uri) {

    companion object {
        fun parseIdentityProvider(json: JSONObject?): IdentityProviderInfo? {
            if (json == null) {
                return null
            }

            val id = json.optString("id", null)
            var type: IdentityProviderType? = null
            try {
                val typeName: String? = json.optString("type", null)
                if (typeName != null) {
                    // valueOf needs the exact enum name, so "okta_saml2_md" throws
                    // IllegalArgumentException. The exception is swallowed, and the type falls
                    // back to GENERIC_SAML below.
                    type = IdentityProviderType.valueOf(typeName)
                }
            } catch (e: IllegalArgumentException) {
            }

            if (type == null) {
                type = IdentityProviderType.GENERIC_SAML
            }

            val displayName = json.optString("displayName", null)
            val loginUrl = json.optString("clientEmbedLoginUrl", null)?.let { Uri.parse(it) }

            return if (id != null && displayName != null && loginUrl != null) {
                IdentityProviderInfo(id, type, displayName, loginUrl)
            } else null
        }
    }
}
