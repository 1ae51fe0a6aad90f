/*
 * Reader state for when the reader can start a read. If a read was requested earlier while it
 * could not run, it is started from a short-lived timer thread once this state is built.
 */
package com.drasatia.mylinx.background.sm;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 *
 * State to manage when a background reader is ready to read.
 *
 *******************************************************************************
 */
public class BackgroundStateReaderReady extends BackgroundStateReaderBase {

    // Constants.

    private static final String TAG = "BGSReaderReady";

    public BackgroundStateReaderReady(BackgroundStateData stateData) {
        super(stateData);
        // Checked on entry, so a read flagged while disconnected or uninitialized starts as soon
        // as the reader becomes ready.
        startReadAfterReturnedIfNeeded();
    }

    // BackgroundState Methods.

    public BackgroundState onBackgroundReaderStateChanged(boolean isReading) {
        BackgroundState newState;

        switch (mStateData.backgroundReader.retrieveReadState()) {
            case UNINITIALIZED:
                newState = new BackgroundStateReaderUninitialized(mStateData);
                break;
            case READY:
                newState = this;
                // A repeated READY report re-checks the flag, so a request that is still pending
                // is tried again.
                startReadAfterReturnedIfNeeded();
                break;
            case READING:
                newState = new BackgroundStateReaderReading(mStateData);
                break;
            case READ_SUCCEEDED:
                newState = new BackgroundStateReaderSucceeded(mStateData);
                break;
            case READ_FAILED:
                newState = new BackgroundStateReaderFailed(mStateData);
                break;
            default:
                newState = this;
                Timber.e("backgroundReaderStateChanged: state not handled.");
                break;
        }

        return newState;
    }

    public BackgroundState readAll() {
        // Reads at once without touching the flag.
        mStateData.backgroundReader.readAll();
        return this;
    }

    /**
     * Delay 0 still runs the task on the timer's own thread, so the read begins after this call
     * returns rather than inside it.
     */
    private void startReadAfterReturnedIfNeeded() {
        if (mStateData.readAtNextOpportunity) {
            // A new Timer, with its own thread, is created on every call and is cancelled once its
            // task has run, which ends the thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Checked again on the timer thread, because the reader may have changed
                    // between scheduling and running.
                    if (mStateData.backgroundReader.isReadyToRead()) {
                        mStateData.backgroundReader.readAll();
                    }
                    timer.cancel();
                }
            }, 0);
        }
    }
}
