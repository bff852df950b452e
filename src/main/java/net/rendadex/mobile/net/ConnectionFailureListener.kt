/*
 * Callback that receives the failing status and an optional message.
 */
package net.rendadex.mobile.net

interface ConnectionFailureListener
{
    fun onConnectionFailure(status: ConnectionStatus, message: String?)
}
