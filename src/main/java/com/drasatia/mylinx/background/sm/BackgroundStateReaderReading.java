/*
 * Reader state while a read is in progress; it waits for the reader to report the outcome and
 * ignores further read requests.
 */
package com.drasatia.mylinx.background.sm;

import timber.log.Timber;

/**
 *
 * State to manage a currently reading reader.
 *
 *******************************************************************************
 */
public class BackgroundStateReaderReading extends BackgroundStateReaderBase {

    // Constants.

    private static final String TAG = "BGSReaderReading";

    // Lifecycle.

    public BackgroundStateReaderReading(BackgroundStateData stateData) {
        super(stateData);
        // The deferred request has now been served, so clearing the flag stops Ready from starting
        // another read when the reader returns to READY.
        mStateData.readAtNextOpportunity = false;
    }

    // BackgroundState Methods.

    public BackgroundState onBackgroundReaderStateChanged(boolean isReading) {
        BackgroundState newState;

        // READING keeps this instance, and a finished read moves to Succeeded or Failed; the
        // isReading argument is never consulted.
        switch (mStateData.backgroundReader.retrieveReadState()) {
            case UNINITIALIZED:
                newState = new BackgroundStateReaderUninitialized(mStateData);
                break;
            case READY:
                newState = new BackgroundStateReaderReady(mStateData);
                break;
            case READING:
                newState = this;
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

    /**
     * A request made during a read is dropped rather than flagged, so no follow-up read happens
     * afterwards.
     */
    @Override
    public BackgroundState readAll() {
        // Return self to ignore.
        return this;
    }

}
