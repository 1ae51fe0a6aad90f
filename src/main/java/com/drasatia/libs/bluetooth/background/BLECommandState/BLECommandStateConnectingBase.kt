/*
 * Holds the behaviour shared by the connecting states: CONNECTING is reported as the state, and
 * Bluetooth turning off leads to the no-Bluetooth state. If the link drops before the connection
 * completes, handlers get a connect failure and a disconnect and the command is ended. A
 * disconnect request does not end the command; it moves to BLECommandStateDisconnecting, whose
 * device-disconnected handler ends it.
 */
package com.drasatia.libs.bluetooth.background.BLECommandState

import com.drasatia.libs.bluetooth.background.BleCommandUsher
import timber.log.Timber

abstract class BLECommandStateConnectingBase(data: BLECommandStateData) : BLECommandStateBase(data) {

    override fun sendCurrentConnectionStateToCallbackHandlers() {
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.CONNECTING)
    }

    override val connectionState = BleCommandUsher.ConnectionState.CONNECTING

    override fun onBluetoothStateChanged(on: Boolean): BLECommandState {
        return if (on)
            this
        else {
            sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.NO_BLUETOOTH)
            runnableCommandEnd()
            BLECommandStateNoBluetooth(mData)
        }
    }

    /**
     * CONNECT_FAILED goes out before DEVICE_DISCONNECTED, so handlers learn the connect attempt
     * failed before they hear of the drop.
     */
    override fun onDeviceDisconnected(): BLECommandState {
        Timber.d("onDeviceDisconnected: ")
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.UNCONNECTED)
        // Connection error, then device disconnected
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_DEVICE_CONNECT_FAILED, null, null, null, null)
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_DEVICE_DISCONNECTED, null, null, null, null)
        runnableCommandEnd()
        return BLECommandStateUnconnected(mData)
    }

    /**
     * The command stays running here; it ends only once the device-disconnected event reaches the
     * disconnecting state.
     */
    override fun disconnect(): BLECommandState {
        Timber.d("disconnect: ")
        mData.bleWrapper.disconnect()
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.DISCONNECTING)
        return BLECommandStateDisconnecting(mData)
    }
}
