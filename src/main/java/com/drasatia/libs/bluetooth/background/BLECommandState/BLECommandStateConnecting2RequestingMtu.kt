package com.drasatia.libs.bluetooth.background.BLECommandState

import android.bluetooth.BluetoothGatt
import com.drasatia.libs.bluetooth.background.BleCommandUsher
import timber.log.Timber

/**
 * Second connecting step; it waits for the MTU request result before service discovery.
 */
class BLECommandStateConnecting2RequestingMtu(data: BLECommandStateData) : BLECommandStateConnectingBase(data) {

    override fun onMtuChanged(mtu: Int, status: Int): BLECommandState {
        val result = (status == BluetoothGatt.GATT_SUCCESS)
        Timber.d("onMtuChanged: to $mtu, successful: $result")
        // Discovery starts only after a successful MTU change, and the state moves on to wait for
        // its result.
        return if (result) {
            // If requesting the MTU was successful, return that we want to go to the discovering services state and start discovering services.
            mData.bleWrapper.discoverServices()
            BLECommandStateConnecting3DiscoveringServices(mData)
        } else {
            // If requesting the MTU failed, notify all callbacks of connection error and disconnect.
            sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_DEVICE_CONNECT_FAILED, null, null, null,
                null)
            sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.DISCONNECTING)
            mData.bleWrapper.disconnect()
            BLECommandStateDisconnecting(mData)
        }
    }
}
