package com.drasatia.mylinx.services

import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import timber.log.Timber

/**
 * Service to coordinate the bluetooth reading and upload jobs scheduled with the [JobScheduler]
 */
class ReadAndUploadConductorService : Service() {

    /**
     * These flags live only as long as the service instance and are reset in onDestroy.
     */
    private var isUploading = false
    private var isReading = false

    private val binder: IBinder = ConductorBinder()

    /**
     * Inner binder class to return an instance of the conductor service
     */
    inner class ConductorBinder : Binder() {
        fun getConductorService(): ReadAndUploadConductorService {
            return this@ReadAndUploadConductorService
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    /**
     * Skips scheduling while the read job reports itself active through updateBtReadingStatus.
     */
    fun startBtReadJobService() {
        if (!isReading){
            //data is not being read, schedule the job for reading the data
            with(jobScheduler) {
                schedule(JobInfo.Builder(
                        BT_DATA_READ_JOB_ID,
                        ComponentName(this@ReadAndUploadConductorService, BluetoothDataReadJobService::class.java))
                        .setOverrideDeadline(100L)
                        .build())
            }
        }else{
            Timber.d("ReadAndUploadConductorService: BT Data is already being read. JobService not started")
        }
    }

    fun startDataUploadJobService() {
        // check if the conductor is uploading
        if (!isUploading){
            //data is not being uploaded, schedule the job for upload.
            with(jobScheduler) {
                val jobInfo = JobInfo.Builder(
                        DATA_UPLOAD_JOB_ID,
                        ComponentName(this@ReadAndUploadConductorService, DataUploadJobService::class.java))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build()

                schedule(jobInfo)
            }
        }else {
            Timber.d("ReadAndUploadConductorService: Data is already uploading. JobService not started")
        }
    }

    /**
     * Called by the upload job: true when an upload starts, false on any cleanup.
     */
    fun updateUploadingStatus(status: Boolean){
        isUploading = status
        Timber.d("ReadAndUploadConductorService: upload status update: $status")
    }

    fun updateBtReadingStatus(status: Boolean){
        isReading = status
        Timber.d("ReadAndUploadConductorService: read status update: $status")

    }

    /**
     * Looked up on each access rather than cached in a field.
     */
    private val jobScheduler: JobScheduler
        get() = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    override fun onDestroy() {
        isUploading = false
        isReading = false
        super.onDestroy()
    }
}
