/*
 * Idle state with no usable connection; it waits for connection updates and leaves once a device
 * connects or a saved address allows a reconnect.
 */
package com.drasatia.mylinx.background.sm;

import android.content.Context;
import android.text.TextUtils;

import com.drasatia.libs.bluetooth.ConnectedDevicePrefs;
import com.drasatia.libs.bluetooth.background.BleCommandUsher;

/**
 *
 * State waiting for a connection.
 *
 *******************************************************************************
 */
public class BackgroundStateConnectionNone extends BackgroundStateBase {

    // Constants.

    private static final String TAG = "BGStateConnectionNone";

    // Lifecycle.

    public BackgroundStateConnectionNone(BackgroundStateData stateData) {
        super(stateData);
        // Entering this state clears the reader's read state, so nothing from an earlier
        // connection carries over.
        mStateData.backgroundReader.clearReadState();
    }

    // BackgroundState Methods.

    public BackgroundState connectionStateUpdated(Context context, BleCommandUsher.ConnectionState newConnectionState) {
        BackgroundState newState;

        switch (newConnectionState) {
            case UNCONNECTED: {
                String deviceAddress = ConnectedDevicePrefs.INSTANCE.getAddress(context);
                // With a saved address, UNCONNECTED starts a reconnect, because the new state's
                // constructor issues the connect. A null or empty address keeps waiting here.
                if (!TextUtils.isEmpty(deviceAddress)) {
                    newState = new BackgroundStateConnectionReconnecting(mStateData, deviceAddress);
                } else {
                    newState = this;
                }
                break;
            }
            case CONNECTED:
                newState = stateWhenDidConnect();
                break;
            default:
                newState = this;
        }

        return newState;
    }

    /**
     * Reader changes are ignored while unconnected.
     */
    public BackgroundState onBackgroundReaderStateChanged(boolean isReading) {
        return this;
    }

}
