/*
 * Maps each user permission to the string code stored in value.
 */
package net.rendadex.mobile.model

enum class UserPermissions( val value: String ) {
    UserPermissionsLive ("VIDEO_LIVE"),
    UserPermissionsSearch("VIDEO_SEARCH"),
    UserPermissionsPtz("PTZ")
}
