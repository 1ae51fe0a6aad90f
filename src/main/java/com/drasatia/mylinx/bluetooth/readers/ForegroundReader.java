/*
 * Combines a StatisticsReader and a NodeInfoReader into one foreground read that has its own state
 * and broadcasts. Readiness reaches it in two ways. Direct callbacks from both readers move it to
 * READY and start a node-info read. ReadStateReceivers on their state-change broadcasts keep a
 * two-bit ready mask. A node-info finish receiver, registered just before each read, chains into
 * the statistics read on success. The statistics finish receiver then reports the combined result
 * and, on success, binds the conductor service to start the upload and Bluetooth-read jobs.
 */
package com.drasatia.mylinx.bluetooth.readers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drasatia.mylinx.receivers.ReadinessChangedCallback;
import com.drasatia.mylinx.services.ReadAndUploadConductorService;

import timber.log.Timber;

/**
 * Once both the StatisticsReader and NodeInfoReader are ready, reads the node info first and,
 * if that succeeds, the displayable statistics.
 */

public class ForegroundReader extends CombinedReader implements ReadinessChangedCallback {
    private static final String TAG = "ForegroundReader";

    public static final String BROADCAST_READ_FINISHED = "com.drasatia.mylinx.bluetooth.readers.ForegroundReader.BROADCAST_READ_FINISHED";
    public static final String BROADCAST_READ_STATE_CHANGED = "com.drasatia.mylinx.bluetooth.readers.ForegroundReader.BROADCAST_READ_STATE_CHANGED";

    private StatisticsReader mStatisticsReader;
    private NodeInfoReader mNodeInfoReader;

    /**
     * The ready flags are bit masks: statistics is bit 1 and node info is bit 2, so
     * ALL_READERS_READY is 3.
     */
    private final int STATISTIC_READER_READY = 1;
    private final int NODE_INFO_READER_READY = 2;
    private final int ALL_READERS_READY = STATISTIC_READER_READY | NODE_INFO_READER_READY;
    /**
     * Holds the flags of the dependencies whose last state broadcast showed READY. For example,
     * statistics READY gives 1, node info READY then gives 3, and a later statistics UNINITIALIZED
     * clears it back to 2. Only ReadStateReceiver changes it.
     */
    private int mReady = 0;

    private ReadStateReceiver mStatisticsReadStateReceiver;
    private ReadStateReceiver mNodeInfoReadStateReceiver;

    /**
     * Registers this reader as a readiness callback on both dependencies and listens for both
     * state-change broadcasts. The two finish receivers are registered later, once per read.
     */
    public ForegroundReader(Context context, StatisticsReader statisticsReader, NodeInfoReader nodeInfoReader) {
        super(BROADCAST_READ_FINISHED, BROADCAST_READ_STATE_CHANGED, context);

        mStatisticsReader = statisticsReader;
        statisticsReader.addReadinessChangedCallback(this);
        mNodeInfoReader = nodeInfoReader;
        nodeInfoReader.addReadinessChangedCallback(this);

        // These receivers stay registered until shutdown.
        mStatisticsReadStateReceiver = new ReadStateReceiver(mStatisticsReader);
        LocalBroadcastManager.getInstance(context).registerReceiver(mStatisticsReadStateReceiver,
                new IntentFilter(StatisticsReader.BROADCAST_READ_STATE_CHANGED));

        mNodeInfoReadStateReceiver = new ReadStateReceiver(mNodeInfoReader);
        LocalBroadcastManager.getInstance(context).registerReceiver(mNodeInfoReadStateReceiver,
                new IntentFilter(NodeInfoReader.BROADCAST_READ_STATE_CHANGED));

    }

    /**
     * Always throws; callers clear data through clearSavedData, which passes the Context on to
     * both dependency readers.
     */
    public void clearData() {
        throw new UnsupportedOperationException("Use clearSavedData(Context context) instead.");
    }


    public void clearSavedData(Context context) {
        mStatisticsReader.clearSavedData(context);
        mNodeInfoReader.clearSavedData(context);
    }

    public void shutdown() {
        // Each reader is nulled once released, so a repeated shutdown does nothing. Only the
        // node-info reader is also shut down here. The receivers, including those of a read still
        // running, are unregistered.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        // LocalBroadcastManager ignores a receiver that is not registered, so all four receivers
        // are removed whether or not a read is under way.
        broadcastManager.unregisterReceiver(mStatisticsReadStateReceiver);
        broadcastManager.unregisterReceiver(mNodeInfoReadStateReceiver);
        broadcastManager.unregisterReceiver(mNodeInfoReadFinishedReceiver);
        broadcastManager.unregisterReceiver(mStatisticsReadFinishedReceiver);
        if (mNodeInfoReader != null) {
            mNodeInfoReader.removeReadinessChangedCallback(this);
            mNodeInfoReader.shutdown();
            mNodeInfoReader = null;
        }
        if (mStatisticsReader != null) {
            mStatisticsReader.removeReadinessChangedCallback(this);
            mStatisticsReader = null;
        }

    }

    /**
     * Both dependencies call this on each state change they broadcast, passing true only for their
     * READY state. It forwards the call to onDependencyReadinessChanged.
     */
    @Override
    public void onReadinessChanged(boolean isReady) {
        onDependencyReadinessChanged(isReady);
    }

    /**
     * Call back that signifies the StatisticsReader or NodeInfoReader is ready.
     *
     * If both StatisticsReader and NodeInfoReader are Ready,
     * then the state of the ForegroundReader becomes READY.
     */
    @Override
    protected void onDependencyReadinessChanged(boolean isReady) {
        // The isReady argument is only logged. The decision reads both dependencies' current
        // states, so a dependency in READ_SUCCEEDED or READ_FAILED still counts as ready.
        Timber.d("onDependencyReadinessChanged: becameReady: " + isReady);
        // While this reader is UNINITIALIZED, it becomes READY once both dependencies pass
        // isReadyToRead, and it immediately starts a node-info read. In any other state it drops
        // back to UNINITIALIZED as soon as either dependency is UNINITIALIZED, so a later ready
        // signal can start a new cycle.
        if (retrieveReadState() == LinxReader.ReadState.UNINITIALIZED) {
            if (mStatisticsReader.isReadyToRead() && mNodeInfoReader.isReadyToRead() ) {
                Timber.d("onReaderReadynessChanged: ForegroundReader dependencies are ready.");
                onReaderBecameReadyToRead();
            } else {
                Timber.d("onReaderReadynessChanged: ForegroundReader waiting for dependencies, NodeInfoReader or StatisticsReader or TimeSyncer was not ready.");
            }
        } else {
            LinxReader.ReadState statisticsReaderState = mStatisticsReader.getReadState();
            LinxReader.ReadState nodeInfoReaderState = mNodeInfoReader.getReadState();
            if (statisticsReaderState == LinxReader.ReadState.UNINITIALIZED || nodeInfoReaderState == LinxReader.ReadState.UNINITIALIZED) {
                setReadState(LinxReader.ReadState.UNINITIALIZED);
            }
        }
    }

    @Override
    protected void onReaderBecameReadyToRead() {
        Timber.d("onReaderBecameReadyToRead: ");
        // The base call sets READY first, which readNodeInfo's isReadyToRead check requires.
        super.onReaderBecameReadyToRead();
        readNodeInfo();
    }

    private void readNodeInfo() {
        Timber.d("readNodeInfo()");
        if (isReadyToRead()) {
            // The finish receiver is registered before the read starts so that the node-info
            // finish broadcast is not missed.
            LocalBroadcastManager.getInstance(mContext)
                    .registerReceiver(mNodeInfoReadFinishedReceiver, new IntentFilter(NodeInfoReader.BROADCAST_READ_FINISHED));

            // READING is set before the dependency read starts, so the later readFinished call
            // sees READING and records success or failure instead of a plain failure.
            setReadState(LinxReader.ReadState.READING);
            mNodeInfoReader.displayNodesInfo.setOld();
            mNodeInfoReader.readNodeInfo();
        } else {
            Timber.e("ForegroundReader: was not ready to read.");
        }
    }

    private BroadcastReceiver mNodeInfoReadFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("onReceive: mNodeInfoReadFinishedReceiver");
            // Unregister ourself once handled so that if we are called again, the LocalBroadcastManager won't feed
            // us another event that was from a previous request.
            if (intent.getIntExtra(LinxReader.EXTRA_READ_KIND, LinxReader.READ_KIND_DEFAULT) == LinxReader.READ_KIND_DEFAULT) {
                // A missing success extra counts as failure. Results of any other read kind are
                // ignored and leave this receiver registered.
                boolean success = intent.getBooleanExtra(LinxReader.EXTRA_SUCCESS, false);
                if (success) {
                    Timber.d("Nodes info read " + success + ", start to readDisplayableStatistics.");
                    // READ_SUCCEEDED is set before chaining because readDisplayableStatistics
                    // requires isReadyToRead, which is false while the state is READING.
                    setReadState(LinxReader.ReadState.READ_SUCCEEDED);
                    readDisplayableStatistics();
                } else {
                    // A failed node-info read ends the combined read as READ_FAILED and broadcasts
                    // this reader's finish without reading statistics.
                    readFinished(false);
                }
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mNodeInfoReadFinishedReceiver);
            }
        }
    };

    /**
     * Returns true only when the statistics read was started. Since the method is public, it can
     * also be called outside the node-info chain whenever this reader is in a ready state.
     */
    public boolean readDisplayableStatistics() {
        Timber.d("readDisplayableStatistics()");
        boolean result = false;
        if (isReadyToRead()) {
            Timber.d("readDisplayableStatistics: reading immediately.");

            LocalBroadcastManager.getInstance(mContext).registerReceiver(mStatisticsReadFinishedReceiver,
                    new IntentFilter(StatisticsReader.BROADCAST_READ_FINISHED));

            result = true;
            setReadState(LinxReader.ReadState.READING);
            mStatisticsReader.displayableValues.setOld();
            mStatisticsReader.readDisplayableStatistics();
        } else {
            Timber.e("ForegroundReader: was not ready to read.");
        }
        return result;
    }

    private BroadcastReceiver mStatisticsReadFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("onReceive: mStatisticsReadFinishedReceiver");
            // Unregister ourself once handled so that if we are called again, the LocalBroadcastManager won't feed
            // us another event that was from a previous request.
            if (intent.getIntExtra(LinxReader.EXTRA_READ_KIND, LinxReader.READ_KIND_DEFAULT) == LinxReader.READ_KIND_DEFAULT) {
                // readDisplayableStatistics set READING, so the statistics result maps directly
                // onto READ_SUCCEEDED or READ_FAILED and becomes the combined result.
                boolean isReadSuccess = intent.getBooleanExtra(LinxReader.EXTRA_SUCCESS, false);
                readFinished(isReadSuccess);
                if (isReadSuccess) {
                    Timber.d("onReceive: Calling LinxDataProcessingAlarm for immediate background read.");
                    Intent conductorIntent = new Intent(mContext, ReadAndUploadConductorService.class);
                    // On success the conductor service is bound on the application context with
                    // BIND_AUTO_CREATE, which creates the service if needed. The work happens in
                    // mServiceConnection once the connection is made.
                    mContext.getApplicationContext().bindService(conductorIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                    Timber.d("ForegroundReader: ForegroundReader attempted to bind to Conductor Service");

                }
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mStatisticsReadFinishedReceiver);
            }
        }
    };



    //Connection to Conductor to call immediate uploads
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Starts the upload job and then the Bluetooth read job, then unbinds at once, so the
        // binding lasts only long enough to start the two jobs.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Timber.d("ForegroundReader: binded to Conductor Service");
            ReadAndUploadConductorService.ConductorBinder conductorBinder = (ReadAndUploadConductorService.ConductorBinder) binder;
            ReadAndUploadConductorService readAndUploadConductorService = conductorBinder.getConductorService();
            readAndUploadConductorService.startDataUploadJobService();
            readAndUploadConductorService.startBtReadJobService();
            mContext.getApplicationContext().unbindService(mServiceConnection);
            Timber.d("ForegroundReader: unbinded from Conductor Service");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Follows one dependency's state-change broadcasts and keeps mReady in step.
     * LocalBroadcastManager delivers asynchronously on the main thread, so the state read on
     * delivery may be newer than the change that sent the broadcast. States other than
     * UNINITIALIZED and READY are ignored.
     */
    private class ReadStateReceiver extends BroadcastReceiver {
        LinxReader reader;
        public ReadStateReceiver(LinxReader reader) {
            this.reader = reader;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("onReceive: ReadStateReceiver: " + reader.getReadState() + " flag:" + getReaderReadyFlag(reader));
            LinxReader.ReadState readState = reader.getReadState();
            switch (readState) {
                case UNINITIALIZED : {
                    // The flag is -1 for a reader of neither type, so the > 0 check leaves mReady
                    // untouched for it.
                    if(getReaderReadyFlag(reader) > 0)
                        mReady &= ~getReaderReadyFlag(reader);
                    // Either dependency becoming UNINITIALIZED forces this reader to
                    // UNINITIALIZED, even if the other dependency is ready.
                    ForegroundReader.this.setReadState(LinxReader.ReadState.UNINITIALIZED);
                    break;
                }
                case READY : {
                    if(getReaderReadyFlag(reader) > 0)
                        mReady |= getReaderReadyFlag(reader);
                    if(mReady == ALL_READERS_READY) {
                        // Skipping when the state is already READY avoids a repeated state
                        // broadcast. Setting READY here does not start a read; only the callback
                        // path through onReaderBecameReadyToRead does.
                        if(ForegroundReader.this.retrieveReadState() == LinxReader.ReadState.READY) break;
                        ForegroundReader.this.setReadState(LinxReader.ReadState.READY);
                    } else {
                        if((mReady & STATISTIC_READER_READY) == 0)
                            Timber.d("statistic not ready");
                        if((mReady & NODE_INFO_READER_READY) == 0)
                            Timber.d("node info not ready");
                    }
                    break;
                }
            }
        }

        /**
         * Picks the flag by the reader's runtime type and returns -1 for any other type.
         */
        private int getReaderReadyFlag(LinxReader reader) {
            if(reader instanceof StatisticsReader) return STATISTIC_READER_READY;
            else if(reader instanceof NodeInfoReader) return  NODE_INFO_READER_READY;
            return -1;
        }
    }

}
