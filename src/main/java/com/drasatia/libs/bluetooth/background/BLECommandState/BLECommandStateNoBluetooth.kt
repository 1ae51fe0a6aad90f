/*
 * The no-Bluetooth state leaves only when Bluetooth turns on; it then reports UNCONNECTED and
 * moves to BLECommandStateUnconnected.
 */
package com.drasatia.libs.bluetooth.background.BLECommandState

import com.drasatia.libs.bluetooth.background.BleCommandUsher
import timber.log.Timber

class BLECommandStateNoBluetooth(data: BLECommandStateData) : BLECommandStateBase(data) {

    companion object {
        private const val TAG = "BCSNoBluetooth"
    }

    override fun sendCurrentConnectionStateToCallbackHandlers() {
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.NO_BLUETOOTH)
    }

    override val connectionState = BleCommandUsher.ConnectionState.NO_BLUETOOTH

    /**
     * No command is ended here, since every path into this state already called
     * runnableCommandEnd.
     */
    override fun onBluetoothStateChanged(on: Boolean): BLECommandState {
        Timber.d("onBluetoothStateChanged: $on")
        return if (on) {
            sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.UNCONNECTED)
            BLECommandStateUnconnected(mData)
        } else
            this
    }
}
