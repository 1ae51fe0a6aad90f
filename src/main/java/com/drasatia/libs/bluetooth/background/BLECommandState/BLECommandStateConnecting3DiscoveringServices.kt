package com.drasatia.libs.bluetooth.background.BLECommandState

import android.bluetooth.BluetoothGattService
import android.os.Bundle
import com.drasatia.libs.bluetooth.background.BleCommandUsher
import timber.log.Timber

/**
 * Third connecting step; it waits for service discovery to succeed or fail.
 */
class BLECommandStateConnecting3DiscoveringServices(data: BLECommandStateData) : BLECommandStateConnectingBase(data) {

    override fun onServiceDiscoveryFailed(): BLECommandState {
        Timber.e("onServiceDiscoveryFailed: ")
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.DISCONNECTING)
        // Connection error
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_DEVICE_CONNECT_FAILED, null, null, null, null)
        mData.bleWrapper.disconnect()
        return BLECommandStateDisconnecting(mData)
    }

    override fun onServicesDiscovered(
        services: List<BluetoothGattService>,
        name: String?,
        address: String
    ): BLECommandState {
        Timber.d("onServicesDiscovered: ")
        // Cleared first so that a second discovery never leaves stale services in the list.
        mData.services.clear()
        // Loop through all of the discovered services and notify all message handlers that a service was discovered and keep a log of them for later use.
        for (service in services) {
            mData.services.add(service)
            sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_SERVICE_DISCOVERED,
                null, null, service.uuid.toString(), null)
        }
        // Called after the services are stored, since it reads them from the shared list.
        getDiscoveredCharacteristics()
        mData.connectedDevice.setName(name)
        mData.connectedDevice.setAddress(address)
        val extras = Bundle()
        extras.putString(BleCommandUsher.DATA_DEVICE_ADDRESS, address)
        extras.putString(BleCommandUsher.DATA_DEVICE_NAME, name)
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_DEVICE_CONNECTED, null, null, null,
            extras)
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.CONNECTED)
        // Delay the running of the command end to wait for the characteristic discover messages to arrive before setting a new command running.
        Timber.d("onServicesDiscovered: posting delayed task to end command.")
        // The command end waits 1000 ms on the same thread while the state is already connected,
        // so no new command runs during that second. A disconnect or Bluetooth turning off in that
        // second ends the command already; then the head is a newer command, which this end must
        // leave running.
        val command = mData.commandQueue.peek()
        mData.sameThreadHandler.postDelayed( {
            Timber.d("onServicesDiscovered: run: running delayed task to end command.")
            if (mData.commandQueue.peek() === command) runnableCommandEnd()
        }, 1000)
        return BLECommandStateConnected(mData)
    }
}
