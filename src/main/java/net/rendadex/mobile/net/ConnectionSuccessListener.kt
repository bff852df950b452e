/*
 * Callback with no arguments, used to report a successful connection.
 */
package net.rendadex.mobile.net

interface ConnectionSuccessListener
{
    fun onConnectionSuccess()
}
