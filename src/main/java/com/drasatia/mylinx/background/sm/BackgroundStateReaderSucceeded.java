/*
 * Reader state after a successful read; it mirrors the background reader's reported state and lets
 * a fresh read be started directly.
 */
package com.drasatia.mylinx.background.sm;

import timber.log.Timber;

/*******************************************************************************
 *
 * State to manage when a read successfully completes.
 *
 *******************************************************************************
 */
public class BackgroundStateReaderSucceeded extends BackgroundStateReaderBase {

    // Constants.

    private static final String TAG = "BGSReaderSucceeded";

    public BackgroundStateReaderSucceeded(BackgroundStateData stateData) {
        super(stateData);
    }

    // BackgroundState Methods.

    public BackgroundState onBackgroundReaderStateChanged(boolean isReading) {
        BackgroundState newState;

        // Transitions follow retrieveReadState, not the isReading argument. READ_SUCCEEDED stays
        // here, while READY builds Ready, which may start a flagged read right away.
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
            case READ_SUCCEEDED:
                newState = this;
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
        // Starts a new read at once without setting the pending flag; the reader's new state is
        // picked up on the next change event.
        mStateData.backgroundReader.readAll();
        return this;
    }

}
