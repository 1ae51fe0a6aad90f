/*
 * Waits for the result of a read started from the connected state, while still reporting CONNECTED
 * and forwarding notifications. The read callback reports the outcome, ends the command and
 * returns to the connected state. Read, write, notification, connect and scan commands fall
 * through to the base defaults, so they are ended without running while a read is pending.
 */
package com.drasatia.libs.bluetooth.background.BLECommandState

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Bundle

import com.drasatia.libs.bluetooth.background.BleCommandUsher

import timber.log.Timber

internal class BLECommandStateConnectedReadingCharacteristic(data: BLECommandStateData) : BLECommandStateBase(data) {

    override fun sendCurrentConnectionStateToCallbackHandlers() {
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.CONNECTED)
    }

    override val connectionState: BleCommandUsher.ConnectionState
        get() = BleCommandUsher.ConnectionState.CONNECTED

    /**
     * Switching Bluetooth off abandons the pending read and ends its command.
     */
    override fun onBluetoothStateChanged(on: Boolean): BLECommandState {
        if (on) {
            return this
        }
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.NO_BLUETOOTH)
        runnableCommandEnd()
        return BLECommandStateNoBluetooth(mData)

    }

    override fun onCharacteristicChanged(service: String, uuidString: String, value: ByteArray): BLECommandState {
        val b = Bundle()
        b.putString(BleCommandUsher.DATA_SERVICE_UUID, service)
        b.putString(BleCommandUsher.DATA_CHARACTERISTIC_UUID, uuidString)
        b.putByteArray(BleCommandUsher.DATA_CHARACTERISTIC_VALUE, value)
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_CHARACTERISTIC_CHANGED, null, null, null, b)
        return this
    }

    override fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int): BLECommandState {
        Timber.d("onCharacteristicRead: ")
        val uuid = characteristic.uuid.toString()
        // The value is taken only on GATT_SUCCESS; any other status sends success false with a
        // null value.
        var characteristicValue: ByteArray? = null
        var success = false
        if (status == BluetoothGatt.GATT_SUCCESS) {
            characteristicValue = characteristic.value
            success = true
        }
        val b = Bundle()
        // The service UUID comes from the characteristic's own service rather than from the
        // request.
        b.putString(BleCommandUsher.DATA_SERVICE_UUID, characteristic.service.uuid.toString())
        b.putString(BleCommandUsher.DATA_CHARACTERISTIC_UUID, uuid)
        b.putBoolean(BleCommandUsher.DATA_SUCCESS, success)
        b.putByteArray(BleCommandUsher.DATA_CHARACTERISTIC_VALUE, characteristicValue)
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_CHARACTERISTIC_READ, null, null, null, b)
        // The command ends only after the handlers have been sent the result.
        runnableCommandEnd()
        return BLECommandStateConnected(mData)

    }

    override fun onDeviceDisconnected(): BLECommandState {
        Timber.d("onDeviceDisconnected: ")
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.UNCONNECTED)
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_DEVICE_DISCONNECTED, null, null, null, null)
        // Ends the command here, because once this state is replaced its onCharacteristicRead will
        // not run to end it.
        runnableCommandEnd()
        return BLECommandStateUnconnected(mData)

    }

    override fun getDiscoveredServices() {
        getDiscoveredServicesWhenConnected()
    }

    /**
     * A disconnect request during a read is accepted and, as in the connected state, leaves the
     * command open.
     */
    override fun disconnect(): BLECommandState {
        return disconnectWhenConnected()
    }

    override fun tryNodeInfoLock(lockId: Int): Boolean {
        return tryNodeInfoLockWhenConnected(lockId)

    }

    override fun unlockNodeInfo(lockId: Int): Boolean {
        return unlockNodeInfoWhenConnected(lockId)
    }

    companion object {
        private val TAG = "BCSReadingChar"
    }
}
