/*
 * Kinds of identity provider, matched by exact name when parsing.
 */
package net.rendadex.mobile.model

enum class IdentityProviderType {
    DEFAULT_SP,
    OKTA_SAML2_MD,
    ADFS2_SAML2_MD,
    GENERIC_SAML;
}
