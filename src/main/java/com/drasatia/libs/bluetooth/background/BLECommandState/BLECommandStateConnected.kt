/*
 * Handles the idle connected state: it forwards notifications, reacts to disconnection and to
 * Bluetooth being switched off, grants the node-info lock, and starts reads, writes and
 * notification changes. When the wrapper accepts an operation, the state moves to a waiting state
 * and leaves the command open for that state to end. When the wrapper refuses, it reports failure
 * to the handlers and ends the command at once.
 */
package com.drasatia.libs.bluetooth.background.BLECommandState

import android.os.Bundle

import com.drasatia.libs.bluetooth.background.BleCommandUsher

import timber.log.Timber

internal class BLECommandStateConnected(data: BLECommandStateData) : BLECommandStateBase(data) {

    override fun sendCurrentConnectionStateToCallbackHandlers() {
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.CONNECTED)
    }

    override val connectionState: BleCommandUsher.ConnectionState
        get() = BleCommandUsher.ConnectionState.CONNECTED

    /**
     * Bluetooth being turned on again changes nothing here; turning it off drops straight to the
     * no-bluetooth state and ends the connect command if it still holds the queue for its second.
     */
    override fun onBluetoothStateChanged(on: Boolean): BLECommandState {
        if (on) {
            return this
        }
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.NO_BLUETOOTH)
        runnableCommandEnd()
        return BLECommandStateNoBluetooth(mData)

    }

    /**
     * Forwards the notified service, characteristic and value; no command is ended here.
     */
    override fun onCharacteristicChanged(service: String, uuidString: String, value: ByteArray): BLECommandState {
        val b = Bundle()
        b.putString(BleCommandUsher.DATA_SERVICE_UUID, service)
        b.putString(BleCommandUsher.DATA_CHARACTERISTIC_UUID, uuidString)
        b.putByteArray(BleCommandUsher.DATA_CHARACTERISTIC_VALUE, value)
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_CHARACTERISTIC_CHANGED, null, null, null, b)
        return this
    }

    /**
     * Reports UNCONNECTED before DEVICE_DISCONNECTED and, unlike the reading state, does not end a
     * command.
     */
    override fun onDeviceDisconnected(): BLECommandState {
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.UNCONNECTED)
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_DEVICE_DISCONNECTED, null, null, null, null)
        return BLECommandStateUnconnected(mData)
    }

    override fun disconnect(): BLECommandState {
        return disconnectWhenConnected()
    }

    override fun getDiscoveredServices() {
        getDiscoveredServicesWhenConnected()
    }

    override fun readCharacteristic(serviceUuidString: String, characteristicUuidString: String): BLECommandState {
        Timber.d("readCharacteristic: ")
        // Only the characteristic UUID reaches the wrapper; the service UUID is used only in the
        // failure report. On success the command stays open until the reading state receives the
        // result.
        if (mData.bleWrapper.readCharacteristic(characteristicUuidString)) {
            return BLECommandStateConnectedReadingCharacteristic(mData)
        }
        val b = Bundle()
        b.putString(BleCommandUsher.DATA_SERVICE_UUID, serviceUuidString)
        b.putString(BleCommandUsher.DATA_CHARACTERISTIC_UUID, characteristicUuidString)
        b.putBoolean(BleCommandUsher.DATA_SUCCESS, false)
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_CHARACTERISTIC_READ, null, null, null, b)
        runnableCommandEnd()
        // A new Connected state over the same mData, equivalent to staying here.
        return BLECommandStateConnected(mData)
    }

    override fun setCharacteristicNotification(serviceUuid: String, characteristicUuid: String, enable: Boolean): BLECommandState {
        Timber.d("setCharacteristicNotification: ")
        // On refusal the result message carries arg1 set to 1, along with the service and
        // characteristic UUIDs.
        if (mData.bleWrapper.setCharacteristicNotification(characteristicUuid, enable)) {
            return BLECommandStateConnectedSettingNotification(mData)
        }
        Timber.e("setCharacteristicNotification: Failed to set characteristic notification.")
        val b = Bundle()
        b.putString(BleCommandUsher.DATA_SERVICE_UUID, serviceUuid)
        b.putString(BleCommandUsher.DATA_CHARACTERISTIC_UUID, characteristicUuid)
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_CHARACTERISTIC_NOTIFY_RESULT, 1, null, null, b)
        runnableCommandEnd()
        return this
    }

    /**
     * Both lock calls delegate to the base helpers, so the lock works here and also while a read
     * is pending.
     */
    override fun tryNodeInfoLock(lockId: Int): Boolean {
        return tryNodeInfoLockWhenConnected(lockId)

    }

    override fun unlockNodeInfo(lockId: Int): Boolean {
        return unlockNodeInfoWhenConnected(lockId)
    }

    override fun writeCharacteristic(serviceUuidString: String, characteristicUuidString: String, value: ByteArray): BLECommandState {
        Timber.d("writeCharacteristic: ")
        // Follows the same pattern as reading: accepted writes move to the writing state with the
        // command still open, and refused ones report DATA_SUCCESS false and end it.
        if (mData.bleWrapper.writeCharacteristic(characteristicUuidString, value)) {
            return BLECommandStateConnectedWritingCharacteristic(mData)
        }
        Timber.e("writeCharacteristic: failed.")
        val b = Bundle()
        b.putString(BleCommandUsher.DATA_SERVICE_UUID, serviceUuidString)
        b.putString(BleCommandUsher.DATA_CHARACTERISTIC_UUID, characteristicUuidString)
        b.putBoolean(BleCommandUsher.DATA_SUCCESS, false)
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_CHARACTERISTIC_WRITTEN, null, null, null, b)
        runnableCommandEnd()
        return this
    }

    companion object {
        private val TAG = "BCSConnected"
    }
}
