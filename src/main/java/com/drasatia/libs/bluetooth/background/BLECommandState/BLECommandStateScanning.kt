/*
 * Represents an active scan. Each discovered device is forwarded to the callback handlers in a
 * bundle while the state stays unchanged. Bluetooth turning off moves to the no-Bluetooth state,
 * and a stop request ends the scan and returns to the unconnected state.
 */
package com.drasatia.libs.bluetooth.background.BLECommandState

import android.os.Bundle

import com.drasatia.libs.bluetooth.background.BleCommandUsher
import com.drasatia.libs.bluetooth.background.BleCommandUsher.ConnectionState

import timber.log.Timber

internal class BLECommandStateScanning(data: BLECommandStateData) : BLECommandStateBase(data) {
    companion object {
        private const val TAG = "BLECommandStateScanning"
    }

    override val connectionState get() = ConnectionState.SCANNING

    override fun sendCurrentConnectionStateToCallbackHandlers() {
        sendConnectionStateChangeMessageToValidCallbackHandlers(connectionState)
    }

    override fun onBluetoothStateChanged(on: Boolean): BLECommandState {
        return if (on) {
            this
        } else {
            sendConnectionStateChangeMessageToValidCallbackHandlers(ConnectionState.NO_BLUETOOTH)
            BLECommandStateNoBluetooth(mData)
        }
    }

    override fun onDeviceDiscovered(name: String?, address: String): BLECommandState {
        Timber.d("onDeviceDiscovered: ")

        // The bundle carries the address and the possibly null name under keys defined by the
        // usher. The other message arguments are passed as null.
        val messageBundle = Bundle()
        messageBundle.putString(BleCommandUsher.DATA_DEVICE_ADDRESS, address)
        messageBundle.putString(BleCommandUsher.DATA_DEVICE_NAME, name)

        // Device discovered message
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_DEVICE_DISCOVERED, null,null, null, messageBundle)

        return this
    }

    override fun stopScanningIfScanning(): BLECommandState {
        Timber.d("stopScanningIfScanning: ")

        // Handlers hear UNCONNECTED before the scan is stopped. The returned unconnected state
        // then resets the shared device data in its init block, and runnableCommandEnd is called
        // just as it is when a scan starts.
        sendConnectionStateChangeMessageToValidCallbackHandlers(ConnectionState.UNCONNECTED)
        mData.bleWrapper.stopScan()
        runnableCommandEnd()

        return BLECommandStateUnconnected(mData)
    }
}
