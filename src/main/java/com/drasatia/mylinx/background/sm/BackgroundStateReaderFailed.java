/*
 * Reader state after a failed read; it follows the background reader's reported state and lets a
 * new read be requested directly.
 */
package com.drasatia.mylinx.background.sm;

import timber.log.Timber;

/**
 *
 * State to manage when a background reader fails to read.
 *
 *******************************************************************************
 */
public class BackgroundStateReaderFailed extends BackgroundStateReaderBase {

    // Constants.

    private static final String TAG = "BSGReaderFailed";

    public BackgroundStateReaderFailed(BackgroundStateData stateData) {
        super(stateData);
    }

    // BackgroundState Methods.

    @Override
    public BackgroundState onBackgroundReaderStateChanged(boolean isReading) {
        BackgroundState newState;

        // The isReading argument is not used; the next state comes from the reader's own read
        // state. READ_FAILED stays here, while a retry that reports READING moves to Reading.
        switch (mStateData.backgroundReader.retrieveReadState()) {
            case UNINITIALIZED:
                newState = new BackgroundStateReaderUninitialized(mStateData);
                break;
            case READY:
                newState = new BackgroundStateReaderReady(mStateData);
                break;
            case READING:
                newState = new BackgroundStateReaderReading(mStateData);
                break;
            case READ_FAILED:
                newState = this;
                break;
            case READ_SUCCEEDED:
                newState = new BackgroundStateReaderSucceeded(mStateData);
                break;
            default:
                newState = this;
                Timber.e("backgroundReaderStateChanged: state not handled.");
                break;
        }

        return newState;
    }

    public BackgroundState readAll() {
        // Unlike the deferred base version, the read starts right away and the pending flag is
        // left untouched.
        mStateData.backgroundReader.readAll();
        return this;
    }

}
