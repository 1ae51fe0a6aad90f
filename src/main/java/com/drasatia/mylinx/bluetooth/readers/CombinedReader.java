package com.drasatia.mylinx.bluetooth.readers;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drasatia.mylinx.receivers.CallbackManager;
import com.drasatia.mylinx.receivers.ReadinessChangedCallback;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * This abstract class manages a shared readiness state for other readers, that depend on the state
 * of other smaller readers.
 *
 * e.g. the ForegroundReader waits for the StatisticsReader and NodeInfoReader to both signal that
 * they're ready before the ForegroundReader is allowed to start its read.
 */

public abstract class CombinedReader {
    private static final String TAG = "CombinedReader";

    private final String mActionReadFinished;
    private final String mActionReadStateChanged;

    /**
     * Starts UNINITIALIZED and returns there only through clearReadState or a subclass call to
     * setReadState.
     */
    private LinxReader.ReadState mReadState = LinxReader.ReadState.UNINITIALIZED;
    private CallbackManager<ReadinessChangedCallback> mReadinessChangedCallbacks = new CallbackManager<>();

    protected Context mContext;

    public CombinedReader(String actionReadFinished, String actionReadStateChanged, Context context) {
        mActionReadFinished = actionReadFinished;
        mActionReadStateChanged = actionReadStateChanged;
        mContext = context;
    }

    public void addReadinessChangedCallback(ReadinessChangedCallback callback) {
        mReadinessChangedCallbacks.add(callback);
    }

    /**
     * Notify others that the read state has changed.
     */
    protected void broadcastReadStateChanged() {
        Intent intent = new Intent(mActionReadStateChanged);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        // Callbacks get the wider isReadyToRead result, so a finished read (succeeded or failed)
        // still counts as ready.
        callAllReadinessChangedCallbacks(isReadyToRead());
    }

    /**
     * Notify everyone that the read state is ready or not ready
     * @param isReady whether or not the reader is ready to read
     */
    protected void callAllReadinessChangedCallbacks(boolean isReady) {
        List<ReadinessChangedCallback> callbacks = mReadinessChangedCallbacks.getCallbacks();
        Timber.d("callAllReadinessChangedCallbacks(), count: " + callbacks.size());
        // Iterate over a copy to prevent ConcurrentModification
        for (ReadinessChangedCallback callback : new ArrayList<ReadinessChangedCallback>(callbacks)) {
            callback.onReadinessChanged(isReady);
        }
    }

    public void clearReadinessChangedCallbacks() {
        mReadinessChangedCallbacks.clear();
    }

    public LinxReader.ReadState retrieveReadState() {
        return mReadState;
    }

    /**
     * Reset the read state back to un-initialized.
     */
    public void clearReadState() {
        mReadState = LinxReader.ReadState.UNINITIALIZED;
    }

    /**
     * READY, READ_SUCCEEDED and READ_FAILED all allow a new read; only UNINITIALIZED and READING
     * block one.
     */
    public boolean isReadyToRead() {
        return (mReadState == LinxReader.ReadState.READY ||
                mReadState == LinxReader.ReadState.READ_SUCCEEDED ||
                mReadState == LinxReader.ReadState.READ_FAILED);
    }

    protected void onReaderBecameReadyToRead() {
        setReadState(LinxReader.ReadState.READY);
    }

    /**
     * Report a read finished with the default read kind.
     */
    protected void readFinished(boolean success) {
        readFinished(success, LinxReader.READ_KIND_DEFAULT);
    }

    /**
     * Report a read finished.  It'd either be a success or not.
     */
    protected void readFinished(boolean success, int readKind) {

        Timber.d("readFinished: success: " + success + " for " + this.getClass().getSimpleName() + ", was: " + mReadState);

        // Every call sends exactly one read-finished broadcast, and each one carries both the
        // success flag and the read kind.
        Intent intent = new Intent(mActionReadFinished);
        if (mReadState == LinxReader.ReadState.READING) {
            Timber.d("readFinished: was READING");
            if (success) {
                setReadState(LinxReader.ReadState.READ_SUCCEEDED);
                intent.putExtra(LinxReader.EXTRA_SUCCESS, true);
            } else {
                setReadState(LinxReader.ReadState.READ_FAILED);
                intent.putExtra(LinxReader.EXTRA_SUCCESS, false);
            }
        } else {
            // A finish that arrives while not READING is always reported as a failure and moves
            // the state to READ_FAILED.
            Timber.d("readFinished: was not READING");
            setReadState(LinxReader.ReadState.READ_FAILED);
            intent.putExtra(LinxReader.EXTRA_SUCCESS, false);
        }
        intent.putExtra(LinxReader.EXTRA_READ_KIND, readKind);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void removeReadinessChangedCallback(ReadinessChangedCallback callback) {
        mReadinessChangedCallbacks.remove(callback);
    }

    protected void setReadState(LinxReader.ReadState readState) {
        Timber.d("setReadState: for " + this.getClass().getSimpleName() + " to " + readState);
        mReadState = readState;
        // State is stored before broadcasting, so receivers that query retrieveReadState see the
        // new value.
        broadcastReadStateChanged();
    }

    /**
     * Called when the readiness of one of the dependencies changes, so the ReadState of the
     * combined reader can be updated.
     */
    protected abstract void onDependencyReadinessChanged(boolean isReady);

    /**
     * Readiness callback that can be shared with dependency readers; forwards readiness changes
     * to onDependencyReadinessChanged.
     */
    protected ReadinessChangedCallback mDependencyReadinessCallback = new ReadinessChangedCallback() {
        @Override
        public void onReadinessChanged(boolean isReady) {
            onDependencyReadinessChanged(isReady);
        }
    };
}
