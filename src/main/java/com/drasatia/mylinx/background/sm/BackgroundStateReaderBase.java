/*
 * Common connection handling for the states that track the background reader while connected. Any
 * update showing the link lost or not yet established drops back to ConnectionNone.
 */
package com.drasatia.mylinx.background.sm;

import android.content.Context;

import com.drasatia.libs.bluetooth.background.BleCommandUsher;

public abstract class BackgroundStateReaderBase extends BackgroundStateBase {

    public BackgroundStateReaderBase(BackgroundStateData stateData) {
        super(stateData);
    }

    @Override
    public BackgroundState connectionStateUpdated(Context context, BleCommandUsher.ConnectionState newConnectionState) {
        BackgroundState newState;

        // CONNECTED and any value not listed fall to default and keep the current reader state.
        // Moving to ConnectionNone also clears the reader's read state through that constructor.
        switch (newConnectionState) {
            case NO_BLUETOOTH:
                newState = new BackgroundStateConnectionNone(mStateData);
                break;
            case UNCONNECTED:
                newState = new BackgroundStateConnectionNone(mStateData);
                break;
            case SCANNING:
                newState = new BackgroundStateConnectionNone(mStateData);
                break;
            case CONNECTING:
                newState = new BackgroundStateConnectionNone(mStateData);
                break;
            case DISCONNECTING:
                newState = new BackgroundStateConnectionNone(mStateData);
                break;
            case RECONNECTING:
                newState = new BackgroundStateConnectionNone(mStateData);
                break;
            default:
                newState = this;
                break;
        }

        return newState;
    }
}
