/*
 * Contract for the background tracker states: each event method returns the state to use next,
 * which is the receiver itself when nothing changes.
 */
package com.drasatia.mylinx.background.sm;

import android.content.Context;

import com.drasatia.libs.bluetooth.background.BleCommandUsher;

/**
 *
 * Background state interface for state machine states.
 *
 *******************************************************************************
 */
public interface BackgroundState {

    BackgroundState connectionStateUpdated(Context context, BleCommandUsher.ConnectionState newConnectionState);

    BackgroundState onBackgroundReaderStateChanged(boolean isReading);

    BackgroundState readAll();
}
