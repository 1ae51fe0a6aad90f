/*
 * Coordinates reads by four dependent readers (event log, node info, statistics, time series)
 * through a swappable State object. The constructor hooks one shared readiness callback onto each
 * reader, registers a LocalBroadcastManager receiver for each reader's read-state action, and
 * builds a ReaderStateContext that every State shares. Each event (a readiness change, readAll, or
 * a reader's broadcast) is passed to the current State, and the State it returns becomes mState.
 * States publish this reader's own read state back through the context's readStateSetter. shutDown
 * undoes the constructor's registrations and should be called once the reader is no longer needed.
 */
package com.drasatia.mylinx.bluetooth.readers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.readers.LinxReader.ReadState;
import com.drasatia.mylinx.background.reader_state.ReaderStateContext;
import com.drasatia.mylinx.background.reader_state.State;
import com.drasatia.mylinx.background.reader_state.WaitingForDependenciesToBeReadyState;
import com.drasatia.mylinx.bluetooth.readers.timeseries.TimeSeriesReader;
import com.drasatia.mylinx.send.Payload;

import timber.log.Timber;

/**
 * Performs the reads of several dependent readers in the background.
 */
public class BackgroundReader extends CombinedReader {

    /**
     * Both action names are handed to CombinedReader, which broadcasts them when this reader's
     * combined read state changes or a read finishes.
     */
    public static final String BROADCAST_READ_STATE_CHANGED =
            "com.drasatia.mylinx.bluetooth.readers.BackgroundReader.BROADCAST_READ_STATE_CHANGED";
    public static final String BROADCAST_READ_FINISHED =
            "com.drasatia.mylinx.bluetooth.readers.BackgroundReader.BROADCAST_READ_FINISHED";

    private static final String TAG = "BackgroundReader";

    /**
     * These fields are static, so constructing another BackgroundReader replaces the readers that
     * every instance's receivers and shutDown use.
     */
    private static EventLogReader mEventLogReader;
    private static NodeInfoReader mNodeInfoReader;
    private static StatisticsReader mStatisticsReader;
    private static TimeSeriesReader mTimeSeriesReader;

    /**
     * Current state of the state machine. Every handler assigns the returned State here, so a
     * handler must return a State (possibly itself), or the next event would fail with a
     * NullPointerException.
     */
    private State mState;

    public BackgroundReader(Context context,
                            EventLogReader eventLogReader,
                            BleController bleController,
                            NodeInfoReader nodeInfoReader,
                            StatisticsReader statisticsReader,
                            TimeSeriesReader timeSeriesReader) {

        // CombinedReader stores the context as mContext, which getPayload and shutDown use later.
        super(BROADCAST_READ_FINISHED, BROADCAST_READ_STATE_CHANGED, context);

        mEventLogReader = eventLogReader;
        // The same inherited callback object is added to all four readers, which lets shutDown
        // remove it from each one by identity.
        mEventLogReader.addReadinessChangedCallback(this.mDependencyReadinessCallback);
        // Each receiver listens only to its own reader's action and reads that reader's current
        // state directly, not state carried by the intent.
        LocalBroadcastManager.getInstance(context).registerReceiver(this.mEventLogReadStateReceiver,
                new IntentFilter(EventLogReader.BROADCAST_READ_STATE_CHANGED));

        mNodeInfoReader = nodeInfoReader;
        mNodeInfoReader.addReadinessChangedCallback(this.mDependencyReadinessCallback);
        LocalBroadcastManager.getInstance(context).registerReceiver(this.mNodeInfoReadStateReceiver,
                new IntentFilter(NodeInfoReader.BROADCAST_READ_STATE_CHANGED));

        mStatisticsReader = statisticsReader;
        mStatisticsReader.addReadinessChangedCallback(this.mDependencyReadinessCallback);
        LocalBroadcastManager.getInstance(context).registerReceiver(this.mStatisticsReadStateReceiver,
                new IntentFilter(StatisticsReader.BROADCAST_READ_STATE_CHANGED));

        mTimeSeriesReader = timeSeriesReader;
        mTimeSeriesReader.addReadinessChangedCallback(this.mDependencyReadinessCallback);
        LocalBroadcastManager.getInstance(context).registerReceiver(this.mTimeSeriesReadStateReceiver,
                new IntentFilter(TimeSeriesReader.BROADCAST_READ_STATE_CHANGED));

        // Context object for each state to use.
        ReaderStateContext stateContext = new ReaderStateContext();
        stateContext.context = context;
        stateContext.eventLogReader = mEventLogReader;
        stateContext.bleController = bleController;
        stateContext.nodeInfoReader = mNodeInfoReader;
        stateContext.statisticsReader = mStatisticsReader;
        stateContext.timeSeriesReader = timeSeriesReader;
        // Lets a State change the state this reader publishes without holding a reference to
        // BackgroundReader itself.
        stateContext.readStateSetter = new ReaderStateContext.ReadStateSetter() {
            @Override
            public void setReadState(ReadState readState) {
                BackgroundReader.this.setReadState(readState);
            }
        };

        // Reading starts waiting for dependencies. readAll and the receivers only move it on
        // through the transitions each State defines.
        mState = new WaitingForDependenciesToBeReadyState(stateContext);
    }

    public Payload getPayload() {
        // The current state builds the payload, so what it contains depends on how far the reads
        // have got.
        Payload payload = mState.getPayload();

        // Get the dealer's code from the shared preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        try {
            // A missing preference yields the null default. getString throws ClassCastException if
            // the key holds a non-string value, and that case is caught below.
            payload.dealerCode = prefs.getString(mContext.getString(R.string.pref_key_distributor_id), null);
        }
        catch (ClassCastException e) {
            payload.dealerCode = null;
            Timber.e(e);
        }

        return mState.getPayload();
    }

    @Override
    protected void onDependencyReadinessChanged(boolean allDependenciesAreReady) {
        Timber.d("onDependencyReadinessChanged: ");

        // Once every dependency reports ready, the state hears about it through the same
        // transition that a reader's READY broadcast triggers.
        if (allDependenciesAreReady) {
            mState = mState.onDependencyBecameReady();
        }
        else if (
                // At least one dependency is uninitialised.
                mNodeInfoReader.getReadState() == ReadState.UNINITIALIZED ||
                mStatisticsReader.getReadState() == ReadState.UNINITIALIZED ||
                mEventLogReader.getReadState() == ReadState.UNINITIALIZED ||
                        mTimeSeriesReader.getReadState() == ReadState.UNINITIALIZED) {
            // When not all dependencies are ready, the state is told only if some reader is
            // UNINITIALIZED. For example, if node info is UNINITIALIZED and the others are READY,
            // onDependencyUninitialised runs. If no reader is UNINITIALIZED, mState is left as it
            // is.
            mState = mState.onDependencyUninitialised();
        }
    }

    /**
     * Indicate to the reader that all dependent readers should perform reads.
     */
    public void readAll() {
        Timber.d("readAll: for mState: " + mState.getClass().getSimpleName());
        // Whether any reads actually start is up to the current State. A State that is still
        // waiting for dependencies can return itself unchanged.
        mState = mState.onReadAll();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //region Dependent reader status callbacks

    /**
     * Monitors the {@link EventLogReader} read state.
     */
    private BroadcastReceiver mEventLogReadStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state is read when the broadcast is delivered. Because LocalBroadcastManager
            // posts broadcasts for later delivery, this can be later than the change that sent it.
            LinxReader.ReadState readState = mEventLogReader.getReadState();
            Timber.d("onReceive: mEventLogReadStateReceiver " + readState + ", mState: " +
                    mState.getClass().getSimpleName());
            // Pass appropriate event to state.
            switch (readState) {
                case UNINITIALIZED:
                    mState = mState.onDependencyUninitialised();
                    break;
                case READY:
                    mState = mState.onDependencyBecameReady();
                    break;
                case READING:
                    mState = mState.onEventLogReaderReading();
                    break;
                // Success and failure both end the event-log step. The State has to check the
                // reader itself if the outcome matters.
                case READ_SUCCEEDED:
                    mState = mState.onEventLogReaderFinished();
                    break;
                case READ_FAILED:
                    mState = mState.onEventLogReaderFinished();
                    break;
                default:
                    // Any other ReadState value is only logged and leaves mState unchanged.
                    Timber.e("onReceive: readState not handled.");
            }
        }
    };

    /**
     * Monitors the {@link NodeInfoReader} read state.
     */
    private BroadcastReceiver mNodeInfoReadStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same mapping as the event-log receiver, but routed to the node-info transitions.
            LinxReader.ReadState readState = mNodeInfoReader.getReadState();
            Timber.d("onReceive: mNodeInfoReadStateReceiver " + readState + ", mState: " +
                    mState.getClass().getSimpleName());
            // Pass appropriate event to state.
            switch (readState) {
                case UNINITIALIZED:
                    mState = mState.onDependencyUninitialised();
                    break;
                case READY:
                    mState = mState.onDependencyBecameReady();
                    break;
                case READING:
                    mState = mState.onNodeInfoReaderReading();
                    break;
                // Both READ_SUCCEEDED and READ_FAILED count as the node-info read finishing.
                case READ_SUCCEEDED:
                    mState = mState.onNodeInfoReaderFinished();
                    break;
                case READ_FAILED:
                    mState = mState.onNodeInfoReaderFinished();
                    break;
                default:
                    Timber.e("onReceive: readState not handled.");
            }
        }
    };

    /**
     * Monitors the {@link StatisticsReader} read state.
     */
    private BroadcastReceiver mStatisticsReadStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The statistics reader can run reads of several kinds. Only broadcasts whose
            // EXTRA_READ_KIND equals READ_KIND_FOR_UPLOAD drive the state machine.
            LinxReader.ReadState readState = mStatisticsReader.getReadState();

            Timber.d("onReceive: mStatisticsReadStateReceiver " + readState + ", mState: " +
                    mState.getClass().getSimpleName());

            // Only process statistics reads of kind 2 (upload reads).
            if (intent.getIntExtra(LinxReader.EXTRA_READ_KIND, LinxReader.READ_KIND_DEFAULT) == StatisticsReader.READ_KIND_FOR_UPLOAD) {
                // Pass appropriate event to state.
                switch (readState) {
                    // Because of the kind filter, even UNINITIALIZED and READY changes are dropped
                    // here when they arrive with another kind, or with no extra at all (which
                    // falls back to READ_KIND_DEFAULT). They can still reach the state through the
                    // readiness callback.
                    case UNINITIALIZED:
                        mState = mState.onDependencyUninitialised();
                        break;
                    case READY:
                        mState = mState.onDependencyBecameReady();
                        break;
                    case READING:
                        mState = mState.onStatisticsReaderReading();
                        break;
                    // Finishing an upload-kind read, whether it succeeded or failed, is reported
                    // through the upload-specific transition.
                    case READ_SUCCEEDED:
                        mState = mState.onStatisticsReaderFinishedUploadRead();
                        break;
                    case READ_FAILED:
                        mState = mState.onStatisticsReaderFinishedUploadRead();
                        break;
                    default:
                        Timber.e("onReceive: readState not handled.");
                }
            }
        }
    };

    /**
     * Monitors the {@link TimeSeriesReader} read state.
     */
    private BroadcastReceiver mTimeSeriesReadStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same pattern as the event-log receiver, driving the time-series transitions.
            LinxReader.ReadState readState = mTimeSeriesReader.getReadState();
            Timber.d("onReceive: mTimeSeriesReadStateReceiver " + readState + ", mState: " +
                    mState.getClass().getSimpleName());
            // Pass appropriate event to state.
            switch (readState) {
                case UNINITIALIZED:
                    mState = mState.onDependencyUninitialised();
                    break;
                case READY:
                    mState = mState.onDependencyBecameReady();
                    break;
                case READING:
                    mState = mState.onTimeSeriesReaderReading();
                    break;
                // Both outcomes end the time-series step.
                case READ_SUCCEEDED:
                    mState = mState.onTimeSeriesReaderFinished();
                    break;
                case READ_FAILED:
                    mState = mState.onTimeSeriesReaderFinished();
                    break;
                default:
                    Timber.e("onReceive: readState not handled.");
            }
        }
    };

    //endregion
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void shutDown() {
        // The dependency readers' callbacks are removed, and the broadcast receivers are
        // unregistered from LocalBroadcastManager.
        clearReadinessChangedCallbacks();
        // The callbacks are detached first, so that no readiness change can drive mState while the
        // receivers are being torn down.
        mEventLogReader.removeReadinessChangedCallback(this.mDependencyReadinessCallback);
        mNodeInfoReader.removeReadinessChangedCallback(this.mDependencyReadinessCallback);
        mStatisticsReader.removeReadinessChangedCallback(this.mDependencyReadinessCallback);
        mTimeSeriesReader.removeReadinessChangedCallback(this.mDependencyReadinessCallback);
        // Only the node-info reader is shut down here. The other three readers are just detached
        // and keep running.
        mNodeInfoReader.shutdown();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        // Unregistering works because the receiver fields hold the same instances the constructor
        // registered.
        broadcastManager.unregisterReceiver(mEventLogReadStateReceiver);
        broadcastManager.unregisterReceiver(mNodeInfoReadStateReceiver);
        broadcastManager.unregisterReceiver(mStatisticsReadStateReceiver);
        broadcastManager.unregisterReceiver(mTimeSeriesReadStateReceiver);
    }
}
