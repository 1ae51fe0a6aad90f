/*
 * Models the connected phase while a characteristic write is pending, with each handler returning
 * the next state. Notification values that arrive during the wait are forwarded unchanged. The
 * write result is sent with the service and characteristic UUIDs and a boolean success flag, then
 * runnableCommandEnd is called and the state returns to BLECommandStateConnected. A device drop
 * and Bluetooth turning off end the command too, moving to the unconnected and no-Bluetooth
 * states.
 */
package com.drasatia.libs.bluetooth.background.BLECommandState

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Bundle
import com.drasatia.libs.bluetooth.background.BleCommandUsher
import timber.log.Timber

class BLECommandStateConnectedWritingCharacteristic(data: BLECommandStateData) : BLECommandStateBase(data) {
    companion object {
        private const val TAG = "BCSWritingChar"
    }

    override fun sendCurrentConnectionStateToCallbackHandlers() {
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.CONNECTED)
    }

    override val connectionState = BleCommandUsher.ConnectionState.CONNECTED

    /**
     * With Bluetooth still on, the pending write keeps waiting in this state.
     */
    override fun onBluetoothStateChanged(on: Boolean): BLECommandState {
        return if (on)
            this
        else {
            // NO_BLUETOOTH is sent before runnableCommandEnd, and no write result message is sent
            // for the abandoned write.
            sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.NO_BLUETOOTH)
            runnableCommandEnd()
            BLECommandStateNoBluetooth(mData)
        }
    }

    /**
     * The connected-state helpers from the base class handle these requests the same way as in the
     * other connected states.
     */
    override fun getDiscoveredServices() {
        getDiscoveredServicesWhenConnected()
    }

    override fun disconnect(): BLECommandState {
        return disconnectWhenConnected()
    }

    override fun tryNodeInfoLock(lockId: Int): Boolean {
        return tryNodeInfoLockWhenConnected(lockId)
    }

    override fun unlockNodeInfo(lockId: Int): Boolean {
        return unlockNodeInfoWhenConnected(lockId)
    }

    /**
     * A notification can arrive during the write; it is forwarded and the state and command are
     * left as they are.
     */
    override fun onCharacteristicChanged(
        service: String,
        uuidString: String,
        value: ByteArray
    ): BLECommandState {
        val params = Bundle()
        params.putString(BleCommandUsher.DATA_SERVICE_UUID, service)
        params.putString(BleCommandUsher.DATA_CHARACTERISTIC_UUID, uuidString)
        params.putByteArray(BleCommandUsher.DATA_CHARACTERISTIC_VALUE, value)
        // Characteristic changed by notification
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_CHARACTERISTIC_CHANGED,
            null, null, null, params)
        return this
    }

    /**
     * The write result is sent as a DATA_SUCCESS boolean in the extras, not as the message's
     * integer argument.
     */
    override fun onCharacteristicWritten(
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ): BLECommandState {
        Timber.d("onCharacteristicWritten: ")
        val charUuid = characteristic.uuid.toString()
        // Only GATT_SUCCESS gives true; any other status, such as a write error, gives false.
        val result = status == BluetoothGatt.GATT_SUCCESS
        val extras = Bundle()
        extras.putString(BleCommandUsher.DATA_SERVICE_UUID, characteristic.service.uuid.toString())
        extras.putString(BleCommandUsher.DATA_CHARACTERISTIC_UUID, charUuid)
        extras.putBoolean(BleCommandUsher.DATA_SUCCESS, result)
        // Characteristic write
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_CHARACTERISTIC_WRITTEN, null, null, null,
        extras)
        // The command is ended only after the handlers have been given the write result.
        runnableCommandEnd()
        return BLECommandStateConnected(mData)
    }

    override fun onDeviceDisconnected(): BLECommandState {
        // A drop during the write sends UNCONNECTED and then DEVICE_DISCONNECTED, with no write
        // result, before the command is ended.
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.UNCONNECTED)
        // Device disconnected
        sendMessageToValidCallbackHandlers(
            BleCommandUsher.WHAT_CALLBACK_DEVICE_DISCONNECTED,
            null, null, null, null)
        runnableCommandEnd()
        return BLECommandStateUnconnected(mData)
    }
}
