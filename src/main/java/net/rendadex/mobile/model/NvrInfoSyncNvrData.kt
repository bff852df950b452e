package net.rendadex.mobile.model

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import net.rendadex.mobile.net.ConnectionStatus

internal suspend fun NvrInfo.syncNvrData(scope: CoroutineScope) {
    // The software version is fetched before any of the other jobs are started
    val softwareVersionJob = scope.async { syncSoftwareVersion(this@syncNvrData) }
    // If the version sync fails, await rethrows its exception here, so none of the later jobs are
    // started.
    softwareVersionJob.await()
    // Fire off all asynchronous jobs
    val cameraJob = scope.async { syncCameras(this@syncNvrData) }
    val permissionsJob = scope.async { syncPermissions(this@syncNvrData) }
    val timezoneJob = scope.async { syncTimezone(this@syncNvrData) }
    val sensorsJob = scope.async { syncSensors(this@syncNvrData) }
    val intrusionEventSearchTypesJob = scope.async { syncIntrusionEventSearchTypes(this@syncNvrData) }
    val accessEventSearchTypesJob = scope.async { syncAccessEventSearchTypes(this@syncNvrData) }
    val analyticEventSearchTypesJob = scope.async { syncAnalyticEventSearchTypes(this@syncNvrData) }
    // Wait for all of the asynchronous jobs to complete
    cameraJob.await()
    // Each await rethrows its job's failure, so the first failure reached ends this function
    // before the remaining jobs are awaited and before the main-dispatcher step runs.
    permissionsJob.await()
    timezoneJob.await()
    sensorsJob.await()
    intrusionEventSearchTypesJob.await()
    accessEventSearchTypesJob.await()
    analyticEventSearchTypesJob.await()
    // Once all the jobs are done, continue on the main dispatcher
    withContext(Dispatchers.Main) {
        syncNvrDataOnMain(this@syncNvrData)
    }
}

private suspend fun syncSoftwareVersion(nvr: NvrInfo) = syncOnIo(nvr) { fetchSoftwareVersion() }

private suspend fun syncCameras(nvr: NvrInfo) = syncOnIo(nvr) { fetchCameras() }

private suspend fun syncPermissions(nvr: NvrInfo) = syncOnIo(nvr) { fetchPermissions() }

private suspend fun syncTimezone(nvr: NvrInfo) = syncOnIo(nvr) { fetchTimezoneInfo() }

private suspend fun syncSensors(nvr: NvrInfo) = syncOnIo(nvr) { fetchSensors() }

private suspend fun syncIntrusionEventSearchTypes(nvr: NvrInfo) = syncOnIo(nvr) { fetchIntrusionEventSearchTypes() }

private suspend fun syncAccessEventSearchTypes(nvr: NvrInfo) = syncOnIo(nvr) { fetchAccessEventSearchTypes() }

private suspend fun syncAnalyticEventSearchTypes(nvr: NvrInfo) = syncOnIo(nvr) { fetchAnalyticEventSearchTypes() }

/**
 * Runs one of NvrInfo's blocking fetch functions on the IO dispatcher. A fetch reports its own
 * request failures. An exception it throws (a JSONException on an unexpected answer, for example)
 * is reported here as an Error the same way, and notifyStatusListener reports only the first
 * failure. The sync then ends as a cancellation, not as a crash: the await in syncNvrData rethrows
 * it, so no later job is started and syncNvrDataOnMain is not reached.
 */
private suspend fun syncOnIo(nvr: NvrInfo, fetch: NvrInfo.() -> Unit) {
    withContext(Dispatchers.IO) {
        try {
            nvr.fetch()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            nvr.notifyStatusListener(ConnectionStatus.Error)
            throw CancellationException("Syncing NVR data failed: $e")
        }
    }
}

/**
 * Runs on the main dispatcher once every job is done. After a failure, which the listener has
 * already been told of, nothing more is reported.
 */
private fun syncNvrDataOnMain(nvr: NvrInfo) {
    if (nvr.connectionError) return

    nvr.cameraCount = nvr.cameraList.size
    nvr.statusListener?.onConnectionSuccess(nvr)
}
