/*
 * Reader state before the reader is set up. On entry it queries the controller's discovered
 * services and starts any read already flagged, then follows the reader's reported state.
 */
package com.drasatia.mylinx.background.sm;

import timber.log.Timber;

/**
 *
 * State to manage when a background reader is uninitialized.
 *
 *******************************************************************************
 */
public class BackgroundStateReaderUninitialized extends BackgroundStateReaderBase {

    // Constants.

    private static final String TAG = "BGSReaderUninitialized";

    // Lifecycle.

    public BackgroundStateReaderUninitialized(BackgroundStateData stateData) {
        super(stateData);

        // Query discovered services before any read.
        stateData.bleController.getDiscoveredServices();

        // A read requested while disconnected is started as soon as the link is back, after the
        // services query.
        if (mStateData.readAtNextOpportunity) {
            mStateData.backgroundReader.readAll();
        }
    }

    // BackgroundState Methods.

    public BackgroundState onBackgroundReaderStateChanged(boolean isReading) {
        BackgroundState newState;

        // UNINITIALIZED stays here, and any other reported state builds its matching state; READY
        // leads to Ready, which checks the flag again.
        switch (mStateData.backgroundReader.retrieveReadState()) {
            case UNINITIALIZED:
                newState = this;
                break;
            case READY:
                newState = new BackgroundStateReaderReady(mStateData);
                break;
            case READING:
                newState = new BackgroundStateReaderReading(mStateData);
                break;
            case READ_FAILED:
                newState = new BackgroundStateReaderFailed(mStateData);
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

    /**
     * Unlike the other reader states, this both flags the request and calls the reader, so if the
     * reader cannot act yet, Ready still starts the read later from the flag.
     */
    public BackgroundState readAll() {
        mStateData.readAtNextOpportunity = true;
        mStateData.backgroundReader.readAll();
        return this;
    }

}
