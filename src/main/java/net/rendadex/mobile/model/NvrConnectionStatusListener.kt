/*
 * Receives connection status changes and the connected NVR once a connection succeeds.
 */
package net.rendadex.mobile.model

import net.rendadex.mobile.net.ConnectionStatus

interface NvrConnectionStatusListener {
    fun onConnectionStatusChanged(status: ConnectionStatus)
    fun onConnectionSuccess(nvr: NvrInfo)
}
