/*
 * Failure reasons for a cloud connection, each with a fixed integer code.
 */
package net.rendadex.mobile.net

enum class CloudConnectError(val value: Int) {
    NoError(0),
    AuthFailed(1),
    RequestFailed(2),
    BadResponse(3),
    IceSessionFailed(4),
    Cancelled(5)
}
