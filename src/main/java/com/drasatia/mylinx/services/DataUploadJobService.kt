package com.drasatia.mylinx.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.drasatia.mylinx.persistence.DbUploadStagingHelper
import com.drasatia.mylinx.send.AutoUploader
import timber.log.Timber

/**
 * Job Service, started by [ReadAndUploadConductorService] to upload data
 * Data is retrieved from the staging area and uploaded through [AutoUploader]
 */
class DataUploadJobService : JobService(), AutoUploader.UploadResultNotifier {

    private val autoUploader = AutoUploader(this)
    private var conductorService: ReadAndUploadConductorService? = null
    private var jobParams: JobParameters? = null
    private var isBound = false

    /**
     * Only acts while a job is active; after cleanup jobParams is null, so a late callback neither
     * finishes the job twice nor unbinds twice.
     */
    override fun uploadCompleted(success: Boolean) {
        Timber.d("DataUploadJobService: Upload is complete, success: $success")
        jobParams?.let {
            // A failed upload asks the scheduler to reschedule the job.
            jobFinished(it, !success)
            cleanJobService()
        }
    }

    /**
     * Binding is asynchronous, so the upload itself starts in onServiceConnected, not here.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        jobParams = params
        // bind to conductor service to set upload status
        val conductorServiceIntent = Intent(applicationContext, ReadAndUploadConductorService::class.java)
        // Counted as bound from the request on, so a job stopped before the connection still
        // unbinds and the late connection never arrives.
        isBound = applicationContext.bindService(conductorServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        Timber.d("DataUploadJobService: attempted to bind to Conductor Service")
        // Returning true keeps the job alive; it must be ended by jobFinished from uploadCompleted
        // or the no-data path.
        return true //job keeps running until the upload finishes
    }

    /**
     * Returning true asks the scheduler to reschedule the interrupted upload.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        cleanJobService()
        return true
    }

    /**
     * Clears upload state even if the system destroys the service without calling onStopJob.
     */
    override fun onDestroy() {
        jobParams = null
        autoUploader.cancelUpload()
        conductorService?.updateUploadingStatus(false)
        super.onDestroy()
    }

    /**
     * Synchronized because it is reachable from the upload callback, onStopJob and the connection
     * callback.
     */
    @Synchronized
    private fun cleanJobService() {
        jobParams = null
        autoUploader.cancelUpload()
        conductorService?.updateUploadingStatus(false)

        // Unbinding only when bound avoids the exception unbindService throws for a connection
        // that is not registered.
        if (isBound) {
            applicationContext.unbindService(serviceConnection)
            Timber.d("DataUploadJobService: is stopping, unbind from the conductor service")
            isBound = false
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            isBound = true
            Timber.d("DataUploadJobService: binded to Conductor Service")
            // We've bound to Conductor Service, cast the IBinder and get Service instance
            conductorService = (service as ReadAndUploadConductorService.ConductorBinder).getConductorService()
            conductorService?.let { service ->
                // service started, if there is data to upload, upload it
                val data: DbUploadStagingHelper.StagingData? = autoUploader.retrieveStagingDataForUpload()
                data?.let {
                    autoUploader.upload(data)
                    // Marks the conductor busy so it will not schedule a second upload job while
                    // this one runs.
                    service.updateUploadingStatus(true)
                    Timber.d("DataUploadJobService: Upload started")
                } ?: run {
                    Timber.d("DataUploadJobService: No data to upload finish job")
                    // Nothing staged, so the job ends without a retry request and the binding is
                    // released.
                    jobFinished(jobParams, false)
                    cleanJobService()
                }
            }
        }

        // Called only when the conductor's process dies; the connection stays registered, so no
        // unbind happens here.
        override fun onServiceDisconnected(name: ComponentName) {
            isBound = false
        }
    }

}
