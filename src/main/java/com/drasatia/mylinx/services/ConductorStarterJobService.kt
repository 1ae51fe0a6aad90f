/*
 * Binds to ReadAndUploadConductorService just long enough to have it start the data upload and
 * Bluetooth read jobs, then finishes its own job. onStartJob requests the binding and returns true
 * so the job stays open while the connection is pending, onServiceConnected does the work and ends
 * the job, and cleanJobService releases the binding on whichever path, connection or onStopJob,
 * comes first.
 */
package com.drasatia.mylinx.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import timber.log.Timber

class ConductorStarterJobService : JobService() {

    private var mJobParams: JobParameters? = null
    private var mConductorService: ReadAndUploadConductorService? = null
    private var mBound = false

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {

            mBound = true
            Timber.d("ConductorStarterJobService: binded to Conductor Service")
            mConductorService = (service as ReadAndUploadConductorService.ConductorBinder).getConductorService()

            mConductorService?.let { conductorService ->
                conductorService.startDataUploadJobService()
                conductorService.startBtReadJobService()

                Timber.d("ConductorStarterJobService: started upload and BT read. Finishing the JobService")
                // The job is finished without a reschedule, and the binding is released, as
                // onStopJob is not called after jobFinished.
                jobFinished(mJobParams, false)
                cleanJobService()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // don't care
        }
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        mJobParams = params

        val intent = Intent(applicationContext, ReadAndUploadConductorService::class.java)
        // mBound takes bindService's result, so cleanJobService unbinds even when the job is
        // stopped before onServiceConnected runs.
        mBound = applicationContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)
        Timber.d("ConductorStarterJobService: attempted to bind to Conductor Service")

        return true

    }


    /**
     * Returning true asks JobScheduler to reschedule the job after an early stop.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        cleanJobService()
        return true
    }

    /**
     * Safe to reach twice: mBound is cleared after unbinding, so a second call only clears the job
     * parameters.
     */
    private fun cleanJobService() {
        mJobParams = null
        if (mBound) {
            applicationContext.unbindService(mServiceConnection)
            Timber.d("ConductorStarterJobService: is stopping, unbind from the conductor service")
            mBound = false
        }
    }
}
