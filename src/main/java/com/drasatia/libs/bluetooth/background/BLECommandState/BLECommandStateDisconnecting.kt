package com.drasatia.libs.bluetooth.background.BLECommandState

import com.drasatia.libs.bluetooth.background.BleCommandUsher

/**
 * Waits for the device-disconnected event after a disconnect request has been sent, then moves to
 * BLECommandStateUnconnected. Bluetooth turning off leads instead to the no-Bluetooth state. Both
 * exits call runnableCommandEnd.
 */
class BLECommandStateDisconnecting(data: BLECommandStateData) : BLECommandStateBase(data) {

    override fun sendCurrentConnectionStateToCallbackHandlers() {
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.DISCONNECTING)
    }

    override val connectionState = BleCommandUsher.ConnectionState.RECONNECTING

    /**
     * With Bluetooth on, the state keeps waiting for the disconnect event.
     */
    override fun onBluetoothStateChanged(on: Boolean): BLECommandState {
        return if (on)
            this
        else {
            sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.NO_BLUETOOTH)
            runnableCommandEnd()
            BLECommandStateNoBluetooth(mData)
        }
    }

    override fun onDeviceDisconnected(): BLECommandState {
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.UNCONNECTED)
        // Device disconnected
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_DEVICE_DISCONNECTED, null, null, null, null)
        // The command is ended here for disconnects started from the connecting states and from
        // a pending read, write or notification switch.
        runnableCommandEnd()
        return BLECommandStateUnconnected(mData)
    }
}
