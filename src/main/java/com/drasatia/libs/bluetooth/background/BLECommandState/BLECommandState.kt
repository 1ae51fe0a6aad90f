/*
 * State-machine contract for a Bluetooth LE connection: each event handler and command method
 * returns the state that follows, which in the shown implementations is either the receiver itself
 * or a newly built state. The methods prefixed with on react to adapter and GATT callbacks, and
 * the next group starts operations. The last four act on the current state without changing it.
 */
package com.drasatia.libs.bluetooth.background.BLECommandState

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

import com.drasatia.libs.bluetooth.background.BleCommandUsher

import java.util.UUID

interface BLECommandState {
    /**
     * Connection state this state reports; both connected states shown report CONNECTED.
     */
    val connectionState: BleCommandUsher.ConnectionState

    fun onBluetoothStateChanged(on: Boolean): BLECommandState
    fun onCharacteristicChanged(service: String, uuidString: String, value: ByteArray): BLECommandState
    fun onCharacteristicNotificationChanged(characteristic: BluetoothGattCharacteristic, status: Int): BLECommandState
    fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int): BLECommandState
    fun onCharacteristicWritten(characteristic: BluetoothGattCharacteristic, status: Int): BLECommandState
    fun onDeviceConnected(name: String?, address: String): BLECommandState
    fun onDeviceDisconnected(): BLECommandState
    fun onDeviceDiscovered(name: String?, address: String): BLECommandState
    fun onMtuChanged(mtu: Int, status: Int): BLECommandState
    fun onServicesDiscovered(services: List<BluetoothGattService>, name: String?, address: String): BLECommandState
    fun onServiceDiscoveryFailed(): BLECommandState

    fun connect(address: String): BLECommandState
    fun disconnect(): BLECommandState
    fun readCharacteristic(serviceUuidString: String, characteristicUuidString: String): BLECommandState
    fun setCharacteristicNotification(serviceUuid: String, characteristicUuid: String, enable: Boolean): BLECommandState
    fun startScanningIfNotScanning(uuid: UUID): BLECommandState
    fun stopScanningIfScanning(): BLECommandState
    fun writeCharacteristic(serviceUuidString: String, characteristicUuidString: String, value: ByteArray): BLECommandState

    /**
     * Returns nothing; its results go out as handler messages.
     */
    fun getDiscoveredServices()
    /**
     * Returns whether lockId now holds the node-info lock.
     */
    fun tryNodeInfoLock(lockId: Int): Boolean
    fun unlockNodeInfo(lockId: Int): Boolean
    fun sendCurrentConnectionStateToCallbackHandlers()
}
