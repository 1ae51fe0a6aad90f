/*
 * State entered while reconnecting to a saved device address. The connect attempt starts in the
 * constructor, and later connection updates decide whether the link came up or the attempt is
 * abandoned.
 */
package com.drasatia.mylinx.background.sm;

import android.content.Context;

import com.drasatia.libs.bluetooth.background.BleCommandUsher;

/**
 *
 * Class to handle connection state while automatically reconnecting to
 * previously connected device.
 *
 *******************************************************************************
 */
public class BackgroundStateConnectionReconnecting extends BackgroundStateBase {

    public BackgroundStateConnectionReconnecting(BackgroundStateData stateData, String address) {
        super(stateData);
        // Creating this object is what starts the attempt, so each new instance issues another
        // connect request.
        stateData.bleController.connectToDeviceWithAddress(address);
    }

    public BackgroundState connectionStateUpdated(Context context, BleCommandUsher.ConnectionState newConnectionState) {
        BackgroundState newState;

        // Only CONNECTED moves forward, to the reader state matching the reader. The other listed
        // values fall back to ConnectionNone, and any value not listed keeps this state.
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
            case CONNECTED:
                // Opportunity to read.
                newState = stateWhenDidConnect();
                break;
            case DISCONNECTING:
                newState = new BackgroundStateConnectionNone(mStateData);
                break;
            default:
                newState = this;
        }

        return newState;
    }

    /**
     * Same as the inherited default: the read is only flagged until a reader state picks it up.
     */
    public BackgroundState readAll() {
        mStateData.readAtNextOpportunity = true;
        return this;
    }

    public BackgroundState onBackgroundReaderStateChanged(boolean isReading) {
        return this;
    }
}
