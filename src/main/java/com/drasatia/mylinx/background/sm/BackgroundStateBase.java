/*
 * Shared base for the background states, holding the one BackgroundStateData object that every
 * state passes on to the next, so flags and readers outlive each transition. By default a read
 * request only sets readAtNextOpportunity, which defers the read until a later state acts on it.
 * stateWhenDidConnect picks the reader state that matches what the background reader currently
 * reports.
 */
package com.drasatia.mylinx.background.sm;

import android.content.Context;

import com.drasatia.libs.bluetooth.background.BleCommandUsher;

import timber.log.Timber;

public abstract class BackgroundStateBase implements BackgroundState {

    // Constants.

    private static final String TAG = "BackgroundStateBase";

    // Members.

    protected  BackgroundStateData  mStateData;

    /**
     * Every state is built through here, so each transition is logged with the concrete class
     * name.
     */
    public BackgroundStateBase(BackgroundStateData stateData) {
        mStateData = stateData;
        Timber.d("Creating: " + this.getClass().getSimpleName());
    }

    // BackgroundState Methods.

    public abstract BackgroundState connectionStateUpdated(Context context, BleCommandUsher.ConnectionState newConnectionState);

    public BackgroundState readAll() {
        mStateData.readAtNextOpportunity = true;
        return this;
    }

    public abstract BackgroundState onBackgroundReaderStateChanged(boolean isReading);

    /**************************************************************************
     * Helpers
     *************************************************************************/

    protected BackgroundState stateWhenDidConnect() {
        BackgroundState newState;

        // Each case builds a fresh state, and constructors can act at once; for example, READY
        // with the deferred flag set schedules a read. An unknown value keeps the current state
        // and logs an error.
        switch(mStateData.backgroundReader.retrieveReadState()) {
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
                newState = new BackgroundStateReaderFailed(mStateData);
                break;
            case READ_SUCCEEDED:
                newState = new BackgroundStateReaderSucceeded(mStateData);
                break;
            default:
                newState = this;
                Timber.e("stateWhenDidConnect: state not handled.");
                break;
        }

        return newState;
    }
}
