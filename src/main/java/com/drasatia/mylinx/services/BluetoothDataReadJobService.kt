/*
 * Runs one scheduled Bluetooth read of the connected device as a JobService, keeping the job open
 * until the read succeeds, fails or stalls. onStartJob binds to ReadAndUploadConductorService;
 * once bound, setupBackgroundBt builds the BleController, the service monitors and the readers
 * that feed one BackgroundReader, and a BackgroundState is chosen from the current connection and
 * read state. Connection updates and reader readiness changes are handed to the current state
 * object, whose return value replaces it, while mStateData holds the controller, readers and
 * context that every state object is built with. A successful read is formatted and staged in the
 * database before the upload job is started, and success, failure or a five-minute countdown
 * without reader progress all end in finishDataReadJobService, which broadcasts the result,
 * reports it to JobScheduler and tears everything down.
 */
package com.drasatia.mylinx.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.CountDownTimer
import android.os.IBinder
import android.text.TextUtils

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.drasatia.libs.bluetooth.BleController
import com.drasatia.libs.bluetooth.ConnectedDevicePrefs
import com.drasatia.libs.bluetooth.background.BleCommandUsher
import com.drasatia.mylinx.background.sm.BackgroundState
import com.drasatia.mylinx.background.sm.BackgroundStateConnectionNone
import com.drasatia.mylinx.background.sm.BackgroundStateConnectionReconnecting
import com.drasatia.mylinx.background.sm.BackgroundStateData
import com.drasatia.mylinx.background.sm.BackgroundStateReaderFailed
import com.drasatia.mylinx.background.sm.BackgroundStateReaderReading
import com.drasatia.mylinx.background.sm.BackgroundStateReaderReady
import com.drasatia.mylinx.background.sm.BackgroundStateReaderSucceeded
import com.drasatia.mylinx.background.sm.BackgroundStateReaderUninitialized
import com.drasatia.mylinx.bluetooth.readers.BackgroundReader
import com.drasatia.mylinx.bluetooth.readers.EventLogReader
import com.drasatia.mylinx.bluetooth.readers.LinxReader
import com.drasatia.mylinx.bluetooth.readers.NodeInfoReader
import com.drasatia.mylinx.bluetooth.readers.StatisticsReader
import com.drasatia.mylinx.bluetooth.readers.timeseries.TimeSeriesReader
import com.drasatia.mylinx.bluetooth.services.NodeInfoService
import com.drasatia.mylinx.bluetooth.services.NodeInfoServiceMonitor
import com.drasatia.mylinx.bluetooth.services.NotifyReadService
import com.drasatia.mylinx.bluetooth.services.NotifyReadServiceMonitor
import com.drasatia.mylinx.bluetooth.services.StatisticsService
import com.drasatia.mylinx.bluetooth.services.StatisticsServiceMonitor
import com.drasatia.mylinx.display.DisplayableStatistics
import com.drasatia.mylinx.persistence.DbUploadStagingHelper
import com.drasatia.mylinx.persistence.PersistenceSingleton
import com.drasatia.mylinx.receivers.ReadinessChangedCallback
import com.drasatia.mylinx.send.Payload
import com.drasatia.mylinx.send.UploadDataFormatter

import timber.log.Timber

class BluetoothDataReadJobService : JobService() {

    /**
     * Parameters of the running job, passed back in jobFinished; cleanJobService and onDestroy set
     * it to null.
     */
    private var mJobParams: JobParameters? = null
    /**
     * Taken from the binder in onServiceConnected; used to report the reading status and to start
     * the upload job.
     */
    private var mConductorService: ReadAndUploadConductorService? = null
    /**
     * True from a successful bindService request until cleanJobService unbinds; it guards the
     * unbindService call.
     */
    private var mBound = false

    /**
     * 1000 * 60 * 5 = 300000 ms is the whole countdown before the job is given up; with the 30000
     * ms tick below, the reader state is sampled about ten times.
     */
    val BT_DATA_READ_TIMEOUT_FIVE_MINUTES: Long = 1000 * 60 * 5    // 5 minutes
    val BT_DATA_READ_TIMEOUT_TICK_THIRTY_SECONDS: Long = 1000 * 30 // 30 seconds

    /**
     * Set true by a tick that sees an unchanged, non-reading state rather than by start(); cleared
     * when the countdown is cancelled or finishes.
     */
    private var mIsTerminationCountDownRunning = false
    /**
     * Reader state from the previous tick, or from the moment the countdown was started, compared
     * on each tick to detect a stall.
     */
    private var mLastReaderState: LinxReader.ReadState? = null


    /**
     * Holds the controller, readers and context that each BackgroundState created in this class is
     * constructed with.
     */
    private val mStateData = BackgroundStateData()
    /**
     * Current state of the background state machine; null until setupBackgroundBt runs, or when no
     * initial state matched.
     */
    private var mBackgroundState: BackgroundState? = null
    /**
     * Watchdog for a stalled read: each tick compares the reader state with the previous sample,
     * and onFinish is reached only if no tick sees READING or a change.
     */
    private val mCountDownTimer = object: CountDownTimer(BT_DATA_READ_TIMEOUT_FIVE_MINUTES, BT_DATA_READ_TIMEOUT_TICK_THIRTY_SECONDS) {
        override fun onTick(millisUntilFinished: Long) {

            if (mStateData.backgroundReader != null) {
                val currentReaderState = mStateData.backgroundReader?.retrieveReadState()
            // Example: READY at start and READY on every tick keeps the countdown going; a switch
            // to READING, or READY turning into READ_FAILED, cancels it.
            if (currentReaderState != LinxReader.ReadState.READING
                    && currentReaderState == mLastReaderState)
            {
                mIsTerminationCountDownRunning = true
                Timber.d("BluetoothDataReadJobService: Reader state did not change, milliseconds until job service termination: $millisUntilFinished")
            } else {
                Timber.d("BluetoothDataReadJobService: Reader state is reading or has changed, cancel the countdown")
                // Once cancelled, the timer is started again only from onServiceConnected.
                cancel()
                mIsTerminationCountDownRunning = false
            }

                mLastReaderState = currentReaderState
            } else {
                Timber.e("BluetoothDataReadJobService: backgroundReader was null, cancel the countdown")
                // With no reader there is nothing to watch, so the countdown stops without
                // finishing the job.
                cancel()
            }
        }

        override fun onFinish() {
            Timber.e("BluetoothDataReadJobService: Reader state did not change for 5 minutes, finish the jobService and retry")
            // false reports a failed read, so jobFinished is asked to reschedule the job.
            finishDataReadJobService(false)
            mIsTerminationCountDownRunning = false
        }
    }

    companion object {
        /**
         * Action and boolean extra of the local broadcast sent by finishDataReadJobService.
         */
        const val BROADCAST_BT_READ_FINISHED = "com.drasatia.mylinx.services.BluetoothDataReadJobService.BROADCAST_BT_READ_FINISHED"
        const val EXTRA_RESULT = "com.drasatia.mylinx.services.BluetoothDataReadJobService.EXTRA_RESULT"
    }

    /**
     * A callback that is called by the [BackgroundReader] when it is ready to perform
     * [LinxReader.perform] or when it is not.
     */
    private val mBackgroundReaderReadinessChanged = ReadinessChangedCallback {
        newReadiness -> Timber.d("onReadinessChanged: ${mStateData.backgroundReader.retrieveReadState()} for state: ${mBackgroundState?.javaClass?.simpleName ?: "null"}")

        onBackgroundReaderReadinessChanged(newReadiness)
    }

    private val mConnectionStateReceiver = BleController.ConnectionStateCallback {
        newState ->
        Timber.d("onConnectionStateUpdate: received $newState for state: ${mBackgroundState?.javaClass?.simpleName ?: "null"}")

        // The current state object handles the update and returns the next state; before setup
        // completes there is no state and the update is dropped.
        mBackgroundState = mBackgroundState?.connectionStateUpdated(applicationContext, newState)
    }

    /**
     * All Bluetooth setup is driven from here, so nothing is read until the conductor service is
     * bound.
     */
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {

            mBound = true
            Timber.d("BluetoothDataReadJobService: binded to Conductor Service")
            mConductorService = (service as ReadAndUploadConductorService.ConductorBinder).getConductorService()

            mConductorService?.let { conductorService ->

                setupBackgroundBt()
                if (mBackgroundState != null) {
                    Timber.d("onStartCommand: backgroundState: ${mBackgroundState?.javaClass?.simpleName}")

                    // readAll lets the chosen state start reading; the state it returns becomes
                    // the current one.
                    mBackgroundState = mBackgroundState?.readAll()

                    val currentReaderState = mStateData.backgroundReader.retrieveReadState()
                    Timber.e("Reader state: $currentReaderState")

                    // The countdown is started only when the reader is not already reading and the
                    // watchdog is not yet armed; mLastReaderState is seeded first so the first
                    // tick compares against this value.
                    if (!mIsTerminationCountDownRunning && currentReaderState != LinxReader.ReadState.READING) {
                        Timber.e("BluetoothDataReadJobService: start count down timer")
                        mLastReaderState = currentReaderState
                        mCountDownTimer.start()
                    }

                    // Tells the conductor that a Bluetooth read is in progress; cleanJobService
                    // and onDestroy report false.
                    conductorService.updateBtReadingStatus(true)
                    Timber.d("BluetoothDataReadJobService: start BT read")
                } else {
                    // The background state could not be set up; finishing with false asks for a reschedule.
                    Timber.d("BluetoothDataReadJobService: Setup wrong, finish job")
                    finishDataReadJobService(false)
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mBound = false
        }
    }

    /**
     * Returning true keeps the job running after this method returns; it ends through jobFinished
     * in finishDataReadJobService, or through onStopJob.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        mJobParams = params

        val intent = Intent(applicationContext, ReadAndUploadConductorService::class.java)
        // Counted as bound from the request on, so a job stopped before the connection still
        // unbinds and the late connection never arrives.
        mBound = applicationContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)
        Timber.d("BluetoothDataReadJobService: attempted to bind to Conductor Service")

        return true
    }

    /**
     * Called by JobScheduler when the job must stop early; returning true asks for the job to be
     * rescheduled.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        cleanJobService()
        return true
    }

    /**
     * Removes the reader and controller callbacks in case cleanJobService did not run; after it
     * has run, both are null and these blocks are skipped.
     */
    override fun onDestroy() {
        mJobParams = null

        mStateData.backgroundReader?.let { backgroundReader ->
            backgroundReader.removeReadinessChangedCallback(mBackgroundReaderReadinessChanged)
            mStateData.backgroundReader = null
        }

        mStateData.bleController?.let { bleController ->
            bleController.removeConnectionStateCallback(mConnectionStateReceiver)
            bleController.unbindBluetooth()
            mStateData.bleController = null
        }

        mConductorService?.updateBtReadingStatus(false)

        super.onDestroy()
    }

    /**
     * The callback that is called when the readiness of the [BackgroundReader] changes.
     *
     * @param becameReady if the [BackgroundReader] can perform a read.
     */
    private fun onBackgroundReaderReadinessChanged(becameReady: Boolean) {
        // Success and failure both finish the job, which cleans it up; the state object is then no
        // longer notified.
        val readState = mStateData.backgroundReader.retrieveReadState()
        Timber.d("BT state: $readState")
        // Only READ_SUCCEEDED stores data: the payload becomes JSON and is staged with the device
        // id and the last good read anchor, and the upload job is started even when formatting
        // produced nothing.
        if (readState == LinxReader.ReadState.READ_SUCCEEDED) {
            val uploadDataFormatter = UploadDataFormatter()
            val payload: Payload = mStateData.backgroundReader!!.payload
            val jsonString: String? = uploadDataFormatter.formatData(payload, applicationContext)
            if (!TextUtils.isEmpty(jsonString)) {
                Timber.d("onBackgroundReaderReadinessChanged: json: $jsonString")

                // save the formatted json string to the staging table for later upload to the server.
                val db = PersistenceSingleton.getInstance(applicationContext).writableDatabase
                // The database is opened and then closed around this single save.
                DbUploadStagingHelper.save(db, payload.nodes.deviceId, jsonString!!, payload.timeSeries.lastGoodReadAnchor)
                PersistenceSingleton.getInstance(applicationContext).closeDatabase()
            } else {
                Timber.e("onBackgroundReaderReadinessChanged: formatted jsonString was null.")
            }

            Timber.d("BluetoothDataReadJobService: BT data read success, finish jobService")

            mConductorService?.startDataUploadJobService()
            finishDataReadJobService(true)

        } else if (readState == LinxReader.ReadState.READ_FAILED) {
            Timber.d("BluetoothDataReadJobService: BT data read failed, finish jobService and retry")
            finishDataReadJobService(false)
        } else if (readState == LinxReader.ReadState.READING && mIsTerminationCountDownRunning) {
            Timber.d("BluetoothDataReadJobService: BT data is reading, cancel the countdown timer")
            mCountDownTimer.cancel()
            mIsTerminationCountDownRunning = false
        }

        if (mStateData.backgroundReader != null) mBackgroundState = mBackgroundState?.onBackgroundReaderStateChanged(becameReady)
    }

    /**
     * Configures the classes needed to read all the required services in the background.
     */
    private fun setupBackgroundBt() {
        // The order matters here: the controller is built first because every service wraps it,
        // and the readers exist before createBackgroundState, whose connected branch reads the
        // BackgroundReader's state with !!.
        mStateData.bleController = BleController(applicationContext)

        val statisticsService = StatisticsService(mStateData.bleController!!)
        val statisticsServiceMonitor = StatisticsServiceMonitor(statisticsService)
        val statistics = DisplayableStatistics()
        mStateData.statisticsReader = StatisticsReader(applicationContext, statistics,
                statisticsServiceMonitor)

        val nodeInfoService = NodeInfoService(mStateData.bleController!!)
        val nodeInfoServiceMonitor = NodeInfoServiceMonitor(nodeInfoService)
        mStateData.nodeInfoReader = NodeInfoReader(applicationContext, BleCommandUsher.NODE_INFO_LOCK_ID_BACKGROUND, nodeInfoServiceMonitor)

        val notifyReadService = NotifyReadService(mStateData.bleController!!)
        val notifyReadServiceMonitor = NotifyReadServiceMonitor(notifyReadService)
        mStateData.eventLogReader = EventLogReader(applicationContext, notifyReadServiceMonitor)

        // time series is read through the notify-read and statistics monitors.
        val timeSeriesReader = TimeSeriesReader(applicationContext, notifyReadServiceMonitor,
                statisticsServiceMonitor)

        // The BackgroundReader is built from the event log, node info and statistics readers and
        // the time series reader, all over the same controller.
        mStateData.backgroundReader = BackgroundReader(applicationContext, mStateData.eventLogReader!!,
                mStateData.bleController!!,
                mStateData.nodeInfoReader!!, mStateData.statisticsReader!!, timeSeriesReader)

        mStateData.context = applicationContext
        mBackgroundState = createBackgroundState()

        // tell the controller to send the connection state updates to us.
        mStateData.bleController!!.addConnectionStateCallback(mConnectionStateReceiver)

        // wait for readiness updates
        mStateData.backgroundReader!!.addReadinessChangedCallback(mBackgroundReaderReadinessChanged)

        // Kick off the process by asking the controller to
        // get all the characteristics for the required services or get any
        // previously discovered characteristics for the required services.
        mStateData.bleController!!.getDiscoveredServices()
    }

    /**
     * Called to create the [BackgroundState] that is needed to start the process based on
     * the state of the connection.
     *
     * @return the created [BackgroundState] object.
     */
    private fun createBackgroundState(): BackgroundState? {
        Timber.d("createBackgroundState: ")

        val currentConnectionState = mStateData.bleController!!.connectionState

        // Only UNCONNECTED and CONNECTED can lead to something other than
        // BackgroundStateConnectionNone: UNCONNECTED with a saved device address starts in the
        // reconnecting state, and CONNECTED defers to the reader's state.
        when (currentConnectionState) {
            BleCommandUsher.ConnectionState.NO_BLUETOOTH -> {
                return BackgroundStateConnectionNone(mStateData)
            }

            BleCommandUsher.ConnectionState.SCANNING -> {
                return BackgroundStateConnectionNone(mStateData)
            }

            BleCommandUsher.ConnectionState.CONNECTED -> {
                return createBackgroundStateWhenConnected()
            }

            BleCommandUsher.ConnectionState.CONNECTING -> {
                return BackgroundStateConnectionNone(mStateData)
            }

            BleCommandUsher.ConnectionState.DISCONNECTING -> {
                return BackgroundStateConnectionNone(mStateData)
            }

            BleCommandUsher.ConnectionState.UNCONNECTED -> {
                val address = ConnectedDevicePrefs.getAddress(this@BluetoothDataReadJobService)

                // A null or empty saved address falls back to the no-connection state.
                return if (!TextUtils.isEmpty(address)) {
                    BackgroundStateConnectionReconnecting(mStateData, address)
                } else {
                    BackgroundStateConnectionNone(mStateData)
                }
            }

            BleCommandUsher.ConnectionState.RECONNECTING ->
                return BackgroundStateConnectionNone(mStateData)
        }

        // Reached only by a connection state missing from the branches above; onServiceConnected
        // treats the null as a failed setup.
        Timber.e("createBackgroundStateWhenConnected: state not handled.")
        return null
    }

    /**
     * Called to create the [BackgroundState] that is needed to start the process based on
     * the state of the [BackgroundReader]. This is called when the connection state is connected.
     *
     * @return the created [BackgroundState] object.
     */
    private fun createBackgroundStateWhenConnected(): BackgroundState? {
        val readState = mStateData.backgroundReader!!.retrieveReadState()

        // Each reader state maps to the state class of the matching name; a state not listed falls
        // through to null.
        when (readState) {
            LinxReader.ReadState.UNINITIALIZED -> {
                return BackgroundStateReaderUninitialized(mStateData)
            }
            LinxReader.ReadState.READY -> {
                return BackgroundStateReaderReady(mStateData)
            }
            LinxReader.ReadState.READING -> {
                return BackgroundStateReaderReading(mStateData)
            }
            LinxReader.ReadState.READ_SUCCEEDED -> {
                return BackgroundStateReaderSucceeded(mStateData)
            }
            LinxReader.ReadState.READ_FAILED -> {
                return BackgroundStateReaderFailed(mStateData)
            }
        }

        Timber.e("createBackgroundStateWhenConnected: state not handled.")
        return null
    }

    /**
     * Synchronized because it is reached from onStopJob and from finishDataReadJobService, which
     * the timer, the reader callback and the service connection all call; on a second call every
     * step finds its target already cleared, so only updateBtReadingStatus(false) repeats.
     */
    @Synchronized private fun cleanJobService() {
        mJobParams = null

        if (mIsTerminationCountDownRunning) {
            mCountDownTimer.cancel()
            mIsTerminationCountDownRunning = false
        }

        mStateData.backgroundReader?.let { backgroundReader ->
            backgroundReader.removeReadinessChangedCallback(mBackgroundReaderReadinessChanged)
            // The reader is shut down only here; onDestroy just removes its callback.
            backgroundReader.shutDown()
            mStateData.backgroundReader = null
        }

        mStateData.bleController?.let { bleController ->
            bleController.clearDeviceCallback()
            bleController.clearScanCallback()
            bleController.clearServiceCallback()
            bleController.removeConnectionStateCallback(mConnectionStateReceiver)
            bleController.unbindBluetooth()
            mStateData.bleController = null
        }

        mConductorService?.updateBtReadingStatus(false)
        if (mBound) {
            applicationContext.unbindService(mServiceConnection)
            Timber.d("BluetoothDataReadJobService: is stopping, unbind from the conductor service")
            mBound = false
        }
    }

    /**
     * Ends the job in a fixed order: listeners get the local broadcast, then JobScheduler is told
     * the outcome, then everything is released.
     */
    fun finishDataReadJobService(wasSuccessful: Boolean) {
        val intent = Intent(BROADCAST_BT_READ_FINISHED)
        intent.putExtra(EXTRA_RESULT, wasSuccessful)

        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

        // The reschedule flag is the inverse of the result: wasSuccessful false gives
        // jobFinished(params, true), so a failed or stalled read is retried.
        jobFinished(mJobParams,!wasSuccessful)

        cleanJobService()
    }
}
