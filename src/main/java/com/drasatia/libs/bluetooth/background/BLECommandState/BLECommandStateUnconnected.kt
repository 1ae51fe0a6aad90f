/*
 * Idle state with Bluetooth on and no device. It can start a scan for one service UUID or connect
 * to an address, moving to the scanning or reconnecting state. It drops to the no-Bluetooth state
 * when Bluetooth turns off.
 */
package com.drasatia.libs.bluetooth.background.BLECommandState

import com.drasatia.libs.bluetooth.background.BleCommandUsher
import com.drasatia.libs.bluetooth.background.BleCommandUsher.ConnectionState

import java.util.UUID

import timber.log.Timber

internal class BLECommandStateUnconnected(data: BLECommandStateData) : BLECommandStateBase(data) {
    companion object {
        private const val TAG = "BCSUnconnected"
    }

    /**
     * Runs on every entry into this state, because each transition builds a new object. It forgets
     * the connected device and its services, releases any node-info lock and cancels that lock's
     * timeout timer.
     */
    init {
        mData.connectedDevice.clear()
        mData.services.clear()
        mData.nodeInfoLock = BleCommandUsher.NODE_INFO_LOCK_ID_NONE
        mData.nodeInfoLockTimeoutTimer.cancel()
    }

    override val connectionState get() = ConnectionState.UNCONNECTED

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

    override fun connect(address: String): BLECommandState {
        Timber.d("connect: $address")

        // Handlers are told RECONNECTING, the same value the returned state reports. CONNECTING is
        // sent later, and only if the MTU request is accepted once the link is up.
        sendConnectionStateChangeMessageToValidCallbackHandlers(ConnectionState.RECONNECTING)
        mData.bleWrapper.connectToDevice(address)
        return BLECommandStateReconnecting(mData)
    }

    override fun startScanningIfNotScanning(uuid: UUID): BLECommandState {
        Timber.d("startScanningIfNotScanning: ")

        sendConnectionStateChangeMessageToValidCallbackHandlers(ConnectionState.SCANNING)
        mData.bleWrapper.scanForDeviceWithServices(arrayOf(uuid))
        runnableCommandEnd()
        return BLECommandStateScanning(mData)
    }
}
