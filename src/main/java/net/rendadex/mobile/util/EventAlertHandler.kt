/*
 * Turns an alert event into an open connection to the cloud NVR that recorded it, then reports
 * that NVR, the event start time and the camera's index in the NVR's search camera list to
 * callback. handleEvent looks the NVR up by device id, syncing the company's devices first when it
 * isn't stored. tryConnect then registers this object as the NVR's listener, so progress and
 * results come back through onConnectionStatusChanged and onConnectionSuccess. handleEvent must
 * run first, since the other steps read the eventInfo and currentNvr it sets. Each failure ends in
 * an info dialog, not a callback.
 */
package net.rendadex.mobile.util

import android.app.Activity

import net.rendadex.mobile.R
import net.rendadex.mobile.cloud.CloudAccount
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.model.AlertEventInfo
import net.rendadex.mobile.model.CloudNvrInfo
import net.rendadex.mobile.model.NvrConnectionStatusListener
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.net.ConnectionStatus
import net.rendadex.mobile.net.ConnectionStatusListener
import net.rendadex.mobile.ui.util.RequestProgressDialog

class EventAlertHandler(private val activity: Activity,
                        private val dbHelper: DbHelper,
                        private val cloudAccount: CloudAccount) : NvrConnectionStatusListener {

    companion object {
        /**
         * Built with Logger's default INFO level, so the d calls in this class write no log line
         * and leave no breadcrumb.
         */
        private val log = Logger(EventAlertHandler::class.java.simpleName)
    }

    /**
     * Lets the status callbacks update or dismiss the dialog that tryConnect opened; each
     * tryConnect replaces it.
     */
    private var connectionProgress: RequestProgressDialog? = null
    private var currentNvr: CloudNvrInfo? = null
    private lateinit var eventInfo: AlertEventInfo
    /**
     * Not read here except to pass it unchanged to onEventHandled; the caller sets it.
     */
    var messageId: Int? = null
    var callback: EventAlertHandlerListener? = null

    fun handleEvent(eventInfo: AlertEventInfo) {
        this.eventInfo = eventInfo

        log.d("Time: ${eventInfo.startTime}, Camera: ${eventInfo.cameraId}, Device: ${eventInfo.deviceId}, " +
                "Company: ${eventInfo.tenantId}")

        val cloudNvr = dbHelper.getCloudNvr(eventInfo.deviceId)

        if (cloudNvr == null) {
            log.d("NVR not found - syncing company recorders")
            // An NVR left from an earlier event must not stand in for this one after the sync.
            currentNvr = null

            // With no stored company whose cloud id equals the event's tenant id, the user only
            // sees the not-found dialog.
            val info = dbHelper.companies.find { it.cloudId == eventInfo.tenantId }

            info?.let {
                cloudAccount.syncCompanyDevices(info, object : ConnectionStatusListener {
                    override fun onConnectionSuccess() {
                        tryConnect()
                    }

                    override fun onConnectionFailure(status: ConnectionStatus, message: String?) {
                        NotificationDialogs.infoAlertDialog(activity, R.string.event_nvr_not_found)
                            .show()
                    }

                })
            } ?: NotificationDialogs.infoAlertDialog(activity, R.string.event_nvr_not_found)
                .show()
        } else {
            log.d("NVR found - connecting")
            currentNvr = cloudNvr
            tryConnect()
        }
    }

    private fun tryConnect() {
        if (currentNvr == null) {
            // After a company sync the NVR may now be stored, so the lookup is repeated before
            // giving up.
            currentNvr = dbHelper.getCloudNvr(eventInfo.deviceId)
        }

        if (currentNvr != null) {
            connectionProgress = NotificationDialogs.connectionProgress(activity, currentNvr!!)
            connectionProgress?.show()
            currentNvr!!.connect(this)
        } else {
            NotificationDialogs.infoAlertDialog(activity, R.string.event_nvr_not_found)
                .show()
        }
    }

    override fun onConnectionStatusChanged(status: ConnectionStatus) {
        log.d("Connection Status: $status")

        when (status) {
            ConnectionStatus.Connected -> connectionProgress?.setMessage(activity.getString(R.string.syncing_nvr_data))
            ConnectionStatus.Ok, ConnectionStatus.Connecting,
            ConnectionStatus.MfaConfig, ConnectionStatus.MfaChallenge -> connectionProgress?.setMessage(status)
            ConnectionStatus.Error, ConnectionStatus.Unauthorized, ConnectionStatus.InsufficientPermissions,
            ConnectionStatus.Forbidden, ConnectionStatus.ClientLoginDenied, ConnectionStatus.BadResponse,
            ConnectionStatus.NotFound -> {
                connectionProgress?.dismiss()
                // Posted to the UI thread so the dialog shows whichever thread delivers the
                // status.
                activity.runOnUiThread {
                    NotificationDialogs.connectionStatusInfoDialog(activity, status).show()
                }
            }
        }
    }

    override fun onConnectionSuccess(nvr: NvrInfo) {
        connectionProgress?.dismiss(true)

        // Identity check: a success from any NVR other than the one chosen for this event is
        // ignored.
        if (nvr === currentNvr) {
            if (!nvr.hasSearch()) {
                NotificationDialogs.infoAlertDialog(activity, R.string.event_search_permissions).show()
                return
            }

            // Example: search camera ids [10, 11, 12] and event cameraId 12 give index 2; no match
            // gives -1.
            val index = nvr.getSearchCameras().indexOfFirst { it.id == eventInfo.cameraId }

            if (index == -1) {
                NotificationDialogs.infoAlertDialog(activity, R.string.event_camera_not_found).show()
                return
            }

            callback?.onEventHandled(nvr, eventInfo.startTime, index, messageId)
        }
    }

    interface EventAlertHandlerListener {
        fun onEventHandled(nvr: NvrInfo, searchTime: Long, cameraIndex: Int, messageId: Int?)
    }
}
