package net.rendadex.mobile.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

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
