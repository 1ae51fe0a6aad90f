/*
 * Initial state before any Bluetooth report, and it reports NO_BLUETOOTH. The first Bluetooth
 * state change chooses either the unconnected or the no-Bluetooth state and announces that state
 * to the handlers.
 */
package com.drasatia.libs.bluetooth.background.BLECommandState

import com.drasatia.libs.bluetooth.background.BleCommandUsher.ConnectionState

import timber.log.Timber

internal class BLECommandStateStart(data: BLECommandStateData) : BLECommandStateBase(data) {
    companion object {
        private const val TAG = "BLECommandStateStart"
    }

    override val connectionState get() = ConnectionState.NO_BLUETOOTH

    override fun sendCurrentConnectionStateToCallbackHandlers() {
        sendConnectionStateChangeMessageToValidCallbackHandlers(connectionState)
    }

    override fun onBluetoothStateChanged(on: Boolean): BLECommandState {
        Timber.d("onBluetoothStateChanged: $on")
        // Both branches leave this state, so handlers always get a message. An on report goes to
        // UNCONNECTED, never straight to scanning.
        return if (on) {
            sendConnectionStateChangeMessageToValidCallbackHandlers(ConnectionState.UNCONNECTED)
            BLECommandStateUnconnected(mData)
        } else {
            sendConnectionStateChangeMessageToValidCallbackHandlers(ConnectionState.NO_BLUETOOTH)
            BLECommandStateNoBluetooth(mData)
        }
    }
}
