/*
 * Tracks one reader's ReadState, reports state changes and finished reads as local broadcasts that
 * carry a read kind, and also calls the registered readiness callbacks directly. A 15-second
 * CountDownTimer, started by readStarted and restarted by readDidAdvance, fails the read if it
 * runs out. readFinished records success or failure only while the state is READING, which
 * readStarted sets. Read requests wait in a FIFO queue of read kinds. onReaderBecameReadyToRead,
 * readFinished and queueReadRequest post a message to a main-looper handler, which takes one
 * request and passes it to startNextRead.
 */
package com.drasatia.mylinx.bluetooth.readers;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drasatia.mylinx.receivers.ReadinessChangedCallback;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public abstract class LinxReader {
    /**
     * isReadyToRead treats READY, READ_SUCCEEDED and READ_FAILED as ready, but readiness callbacks
     * receive true only for READY.
     */
    public enum ReadState {
        UNINITIALIZED,
        READY, // Characteristics ready for reading
        READING,
        READ_SUCCEEDED,
        READ_FAILED
    }

    public static final String EXTRA_SUCCESS = "com.drasatia.mylinx.bluetooth.readers.LinxReader.EXTRA_SUCCESS";
    public static final String EXTRA_READ_KIND = "com.drasatia.mylinx.bluetooth.readers.LinxReader.EXTRA_READ_KIND";
    public static final String TAG = "LinxReader";

    /**
     * Receivers that find no read-kind extra fall back to this value.
     */
    public static final int READ_KIND_DEFAULT = 0;

    /**
     * Set by readStarted and used by the one-argument readFinished, including the timeout path, so
     * a failure is reported under the kind that was being read.
     */
    private int mCurrentReadKind = READ_KIND_DEFAULT;
    private ReadState mReadState = ReadState.UNINITIALIZED;

    private final String mActionReadFinished;
    private final String mActionReadStateChanged;

    protected Context mContext;

    //Timeout variables
    private static final long TIMEOUT_MS = 15_000L;
    private CountDownTimer mTimeoutTimer;

    //Async message handler
    private static final int MSG_CHECK_READ_QUEUE = 1;

    /**
     * Duplicates are refused when a callback is added, so each callback is called once per state
     * change.
     */
    private List<ReadinessChangedCallback> mReadinessCallbacks = new ArrayList<>();
    /**
     * Touched by queueReadRequest and by the main-looper handler.
     */
    private LinkedList<Integer> requestList = new LinkedList<>();

    LinxReader(String actionReadFinished, String actionReadStateChanged, Context context) {
        mActionReadFinished = actionReadFinished;
        mActionReadStateChanged = actionReadStateChanged;
        mContext = context;

        // Create the timeout timer.
        mTimeoutTimer = new CountDownTimer(TIMEOUT_MS, TIMEOUT_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                Timber.d(TAG, "onTick: timeout tick for " + LinxReader.this.getClass().getSimpleName());
            }
            @Override
            public void onFinish() {
                Timber.d("onFinish: timeout for " + LinxReader.this.getClass().getSimpleName());
                // The timeout reports failure under the current read kind; the state becomes
                // READ_FAILED only if it was still READING.
                readFinished(false);
            }
        };
    }

    public ReadState getReadState() {
        // Only logs and returns the state.
        Timber.d("retrieveReadState: returning: " + mReadState + " for " + this.getClass().getSimpleName());
        return mReadState;
    }


    /**
     * Registers a callback that is notified whenever the read state changes.
     */
    public void addReadinessChangedCallback(ReadinessChangedCallback callback) {
        if(!mReadinessCallbacks.contains(callback))
            mReadinessCallbacks.add(callback);
    }

    protected void broadcastReadStateChanged(int readKind) {
        Intent intent = new Intent(mActionReadStateChanged);
        intent.putExtra(EXTRA_READ_KIND, readKind);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        // True only for READY, so after a successful read the callbacks receive false even though
        // isReadyToRead is true.
        boolean isReady = mReadState == ReadState.READY;
        for (ReadinessChangedCallback callback : mReadinessCallbacks) {
            callback.onReadinessChanged(isReady);
        }
    }

    public abstract void clearData();

    public boolean isReadyToRead() {
        return (mReadState == ReadState.READY || mReadState == ReadState.READ_SUCCEEDED || mReadState == ReadState.READ_FAILED);
    }

    protected void onReaderBecameReadyToRead() {
        setReadState(ReadState.READY, READ_KIND_DEFAULT);
        // Sets READY and then checks the queue, so requests queued before the reader was ready get
        // started.
        mHandler.sendEmptyMessage(MSG_CHECK_READ_QUEUE);
    }

    protected void readDidAdvance() {
        // Restarting the timer means a multi-step read times out only after 15 seconds with no
        // progress, not 15 seconds in total.
        mTimeoutTimer.cancel();
        mTimeoutTimer.start();
        Timber.d("readDidAdvance");
    }

    /**
     * Report the starting of a read.
     */
    protected void readStarted(int readKind) {
        // Cancelling first restarts the full 15 seconds if a timer was already running.
        mTimeoutTimer.cancel();
        Timber.d("readStarted: starting timeout timer for " + this.getClass().getSimpleName());
        mTimeoutTimer.start();
        mCurrentReadKind = readKind;
        setReadState(ReadState.READING, readKind);
    }


    /**
     * Notify others that a read is finished with its status of success.
     * @param isReadSuccess whether or not a read was successful
     */
    protected void readFinished(boolean isReadSuccess){
        Timber.d("readFinished: success: " + isReadSuccess);
        readFinished(isReadSuccess, mCurrentReadKind);
    }

    /**
     * Report a read finished.  It'd either be a success or not.
     */
    protected void readFinished(boolean success, int readKind) {
        Timber.d("readFinished: success: " + success + " for " + this.getClass().getSimpleName());
        mTimeoutTimer.cancel();
        Intent intent = new Intent(mActionReadFinished);

        // If the state is not READING it is left unchanged, and a failure is still broadcast.
        if (mReadState == ReadState.READING) {
            Timber.d("readFinished: was READING");
            if (success) {
                setReadState(ReadState.READ_SUCCEEDED, readKind);
                intent.putExtra(EXTRA_SUCCESS, true);
            } else {
                setReadState(ReadState.READ_FAILED, readKind);
                intent.putExtra(EXTRA_SUCCESS, false);
            }
        } else {
            Timber.d("readFinished: was not READING (" + mReadState + ") for " + this.getClass().getSimpleName());
            intent.putExtra(EXTRA_SUCCESS, false);
        }
        intent.putExtra(EXTRA_READ_KIND, readKind);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        // Each finish checks the queue, so the next waiting request starts on the main thread.
        mHandler.sendEmptyMessage(MSG_CHECK_READ_QUEUE);
    }

    public void removeReadinessChangedCallback(ReadinessChangedCallback callback) {
        mReadinessCallbacks.remove(callback);
    }

    protected void setReadState(ReadState readState, int readKind) {
        Timber.d("setReadState: " + readState + " for " + this.getClass().getSimpleName());
        mReadState = readState;
        broadcastReadStateChanged(readKind);
    }

    protected void queueReadRequest(int readKind) {
        // Requests are served first in, first out, one per queue check. A reader that is idle
        // has no ready or finish event coming, so it checks the queue now.
        requestList.add(readKind);
        if (isReadyToRead()) {
            mHandler.sendEmptyMessage(MSG_CHECK_READ_QUEUE);
        }
    }


    /**
     * Does nothing here; the handler passes each dequeued read kind to this method.
     */
    protected void startNextRead(int readKind) {

    }

    // Starts the next queued read request, if any, on the main thread
    Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK_READ_QUEUE) {
                // pollFirst returns null on an empty queue, and each message starts at most one
                // request.
                Integer readKind = requestList.pollFirst();
                if (readKind != null) {
                    startNextRead(readKind);
                }
            }
        }
    };

}
