/*
 * Models the connected phase while a characteristic notification switch is pending, with each
 * handler returning the state that follows. Incoming notification values are forwarded to the
 * callback handlers and the state stays the same. The switch result is reported with its success
 * flag, then runnableCommandEnd is called and a plain BLECommandStateConnected is returned. A
 * device drop leads to BLECommandStateUnconnected, and Bluetooth turning off leads to
 * BLECommandStateNoBluetooth. Every new state gets the same mData, so the queue, handlers and
 * services carry over.
 */
package com.drasatia.libs.bluetooth.background.BLECommandState

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Bundle
import com.drasatia.libs.bluetooth.background.BleCommandUsher
import timber.log.Timber

/**
 * Both connectionState and the reported state are CONNECTED, so callers see a connected link while
 * the switch is still pending.
 */
class BLECommandStateConnectedSettingNotification(data: BLECommandStateData) : BLECommandStateBase(data) {

    companion object {
        private const val TAG = "BCSSettingNotification"
    }

    override fun sendCurrentConnectionStateToCallbackHandlers() {
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.CONNECTED)
    }

    override val connectionState = BleCommandUsher.ConnectionState.CONNECTED

    /**
     * Losing Bluetooth drops straight to the no-Bluetooth state and ends the running command.
     */
    override fun onBluetoothStateChanged(on: Boolean): BLECommandState {
        // Bluetooth staying on changes nothing, and the pending switch keeps waiting in this
        // state.
        return if (on)
            this
        else {
            // Handlers hear NO_BLUETOOTH before runnableCommandEnd runs, so they have the new
            // state when the command is ended.
            sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.NO_BLUETOOTH)
            runnableCommandEnd()
            BLECommandStateNoBluetooth(mData)
        }
    }

    override fun getDiscoveredServices() {
        // Queries, disconnects and node info locking go to the base-class helpers shared by the
        // connected states.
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
     * A value can arrive by notification while the switch is pending; it is forwarded and the
     * command is not ended.
     */
    override fun onCharacteristicChanged(
        service: String,
        uuidString: String,
        value: ByteArray
    ): BLECommandState {
        val extras = Bundle()
        extras.putString(BleCommandUsher.DATA_SERVICE_UUID, service)
        extras.putString(BleCommandUsher.DATA_CHARACTERISTIC_UUID, uuidString)
        extras.putByteArray(BleCommandUsher.DATA_CHARACTERISTIC_VALUE, value)
        // Characteristic changed by notification
        sendMessageToValidCallbackHandlers(
            BleCommandUsher.WHAT_CALLBACK_CHARACTERISTIC_CHANGED,
            null, null, null, extras)
        return this
    }

    /**
     * Called when a notification is either successfully enabled or disabled.
     */
    override fun onCharacteristicNotificationChanged(characteristic: BluetoothGattCharacteristic,
                                            status: Int): BLECommandState {
        // Only GATT_SUCCESS counts as success; any other status sends 0 as the message argument,
        // for example status 133 gives 0.
        val isSuccessful = status == BluetoothGatt.GATT_SUCCESS
        val extras = Bundle()
        // The service UUID comes from the characteristic's own service, so handlers can tell apart
        // equal characteristic UUIDs under different services.
        extras.putString(BleCommandUsher.DATA_SERVICE_UUID, characteristic.service.uuid.toString())
        extras.putString(BleCommandUsher.DATA_CHARACTERISTIC_UUID, characteristic.uuid.toString())
        // Characteristic notification changed
        sendMessageToValidCallbackHandlers(
            BleCommandUsher.WHAT_CALLBACK_CHARACTERISTIC_NOTIFY_RESULT,
            if (isSuccessful) 1 else 0,
            null, null, extras)
        // The result message goes out before the command is ended and the state falls back to
        // plain connected.
        runnableCommandEnd()
        return BLECommandStateConnected(mData)
    }

    override fun onDeviceDisconnected(): BLECommandState {
        Timber.d("onDeviceDisconnected: ")
        // No switch result is sent for the pending request; handlers get UNCONNECTED and then
        // DEVICE_DISCONNECTED before the command is ended.
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.UNCONNECTED)
        // Device disconnected
        sendMessageToValidCallbackHandlers(
            BleCommandUsher.WHAT_CALLBACK_DEVICE_DISCONNECTED,
            null, null, null, null)
        runnableCommandEnd()
        return BLECommandStateUnconnected(mData)
    }
}
