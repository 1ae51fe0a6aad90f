/*
 * Declares the events a BLE wrapper reports to its listener: discovery, connection and
 * disconnection, services, characteristic notifications, reads and writes, MTU changes and adapter
 * state.
 */
package com.drasatia.libs.bluetooth.background

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

interface BLEWrapperCallback {

    fun onServicesDiscovered(services: List<BluetoothGattService>, name: String, address: String)
    /**
     * Characteristic changes arrive as service and characteristic identifier strings plus the raw
     * value bytes, not as GATT objects.
     */
    fun onCharacteristicChanged(service: String, uuidString: String, value: ByteArray)
    fun onDeviceConnected(name: String, address: String)
    fun onDeviceDisconnected()
    fun onDeviceDiscovered(name: String, address: String)
    fun onServiceDiscoveryFailed()
    fun onBluetoothStateChanged(on: Boolean)
    fun onCharacteristicNotificationChanged(characteristic: BluetoothGattCharacteristic, status: Int)
    fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int)
    fun onCharacteristicWritten(characteristic: BluetoothGattCharacteristic, status: Int)
    fun onMtuChanged(mtu: Int, status: Int)
}
