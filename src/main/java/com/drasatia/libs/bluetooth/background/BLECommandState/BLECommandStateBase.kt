/*
 * Supplies default behaviour for every connection state: events leave the state unchanged, while
 * commands end the current command at once and stay put. Concrete states override only what
 * applies to them and call the protected WhenConnected helpers for shared connected behaviour. All
 * states work on one BLECommandStateData passed from state to state, which holds the wrapper, the
 * discovered services, the callback handlers and the node-info lock. Every result leaves as
 * Message objects sent to each valid callback handler.
 */
package com.drasatia.libs.bluetooth.background.BLECommandState

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.Bundle
import android.os.Handler
import android.os.Message

import com.drasatia.libs.bluetooth.background.BleCommandUsher

import java.util.UUID

import timber.log.Timber

abstract class BLECommandStateBase(mData: BLECommandStateData) : BLECommandState {
    /**
     * Shared with the states this one creates, so services, lock and handlers survive each
     * transition.
     */
    protected var mData: BLECommandStateData

    init {
        Timber.d("Creating ${javaClass.simpleName}")
        this.mData = mData
    }

    /**
     * Event defaults ignore the event: no message is sent and no command is ended.
     */
    override fun onBluetoothStateChanged(on: Boolean): BLECommandState {
        return this
    }

    override fun onCharacteristicChanged(service: String, uuidString: String, value: ByteArray): BLECommandState {
        return this
    }

    override fun onCharacteristicNotificationChanged(characteristic: BluetoothGattCharacteristic, status: Int): BLECommandState {
        return this
    }

    override fun onDeviceConnected(name: String?, address: String): BLECommandState {
        return this
    }

    override fun onDeviceDisconnected(): BLECommandState {
        return this
    }

    override fun onDeviceDiscovered(name: String?, address: String): BLECommandState {
        return this
    }

    override fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int): BLECommandState {
        return this
    }

    override fun onCharacteristicWritten(characteristic: BluetoothGattCharacteristic, status: Int): BLECommandState {
        return this
    }

    override fun onMtuChanged(mtu: Int, status: Int): BLECommandState {
        return this
    }

    override fun onServicesDiscovered(services: List<BluetoothGattService>, name: String?, address: String): BLECommandState {
        return this
    }

    override fun onServiceDiscoveryFailed(): BLECommandState {
        return this
    }

    /**
     * Command defaults start no GATT operation, so nothing would later end the command; they end
     * it immediately and keep this state.
     */
    override fun disconnect(): BLECommandState {
        runnableCommandEnd()
        return this
    }

    /**
     * Unlike the defaults it does not end the command; it starts the disconnect, announces
     * DISCONNECTING and hands over to the disconnecting state.
     */
    protected fun disconnectWhenConnected(): BLECommandState {
        Timber.d("disconnect: ")
        mData.bleWrapper.disconnect()
        sendConnectionStateChangeMessageToValidCallbackHandlers(BleCommandUsher.ConnectionState.DISCONNECTING)
        return BLECommandStateDisconnecting(mData)
    }

    override fun connect(address: String): BLECommandState {
        runnableCommandEnd()
        return this
    }

    override fun setCharacteristicNotification(serviceUuid: String, characteristicUuid: String, enable: Boolean): BLECommandState {
        runnableCommandEnd()
        return this
    }

    override fun startScanningIfNotScanning(uuid: UUID): BLECommandState {
        runnableCommandEnd()
        return this
    }

    override fun stopScanningIfScanning(): BLECommandState {
        runnableCommandEnd()
        return this
    }

    override fun readCharacteristic(serviceUuidString: String, characteristicUuidString: String): BLECommandState {
        runnableCommandEnd()
        return this
    }

    override fun writeCharacteristic(serviceUuidString: String, characteristicUuidString: String, value: ByteArray): BLECommandState {
        runnableCommandEnd()
        return this
    }

    fun runnableCommandEnd() {
        mData.commandEnder.runnableCommandEnd()
    }

    override fun getDiscoveredServices() {
        runnableCommandEnd()
    }

    /**
     * Sends one SERVICE_DISCOVERED message per service, with its UUID string as obj, then the
     * characteristic messages, then ends the command; with 2 services and 5 characteristics, each
     * valid handler gets 7 messages.
     */
    protected fun getDiscoveredServicesWhenConnected() {
        for (service in mData.services) {
            sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_SERVICE_DISCOVERED, null, null, service.uuid.toString(), null)
        }
        getDiscoveredCharacteristics()
        runnableCommandEnd()
    }

    protected fun getDiscoveredCharacteristics() {
        // Each key of the wrapper's characteristic map becomes the obj of one
        // CHARACTERISTIC_DISCOVERED message.
        for (entry in mData.bleWrapper.mCharacteristics) {
            sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_CHARACTERISTIC_DISCOVERED, null, null, entry.key, null)
        }
    }

    abstract override fun sendCurrentConnectionStateToCallbackHandlers()

    /**
     * The state's rawValue travels in arg1, and the connected device's name and address travel in
     * the data bundle.
     */
    protected fun sendConnectionStateChangeMessageToValidCallbackHandlers(connectionState: BleCommandUsher.ConnectionState) {
        Timber.d("sendConnectionStateChangeMessageToValidCallbackHandlers: $connectionState")
        val b = Bundle()
        b.putString(BleCommandUsher.DATA_DEVICE_NAME, mData.connectedDevice.name)
        b.putString(BleCommandUsher.DATA_DEVICE_ADDRESS, mData.connectedDevice.address)
        sendMessageToValidCallbackHandlers(BleCommandUsher.WHAT_CALLBACK_CONNECTION_STATE, connectionState.rawValue, null, null, b)
    }

    /**
     * Builds a new Message for each handler, since an Android Message can be queued only once; a
     * null argument leaves that Message field at its default.
     */
    protected fun sendMessageToValidCallbackHandlers(what: Int, arg1: Int?, arg2: Int?, obj: Any?, bundle: Bundle?) {
        for (handler in mData.getValidCallbackHandlers()) {
            val msg = Message.obtain()
            msg.what = what
            if (arg1 != null) {
                msg.arg1 = arg1
            }
            if (arg2 != null) {
                msg.arg2 = arg2
            }
            if (obj != null) {
                msg.obj = obj
            }
            if (bundle != null) {
                msg.setData(bundle)
            }
            handler.sendMessage(msg)
        }
    }

    /**
     * Refused by default; only states that delegate to tryNodeInfoLockWhenConnected can grant the
     * lock.
     */
    override fun tryNodeInfoLock(lockId: Int): Boolean {
        Timber.d("tryNodeInfoLock failed: $lockId")
        return false
    }

    protected fun tryNodeInfoLockWhenConnected(lockId: Int): Boolean {
        // Succeeds when nobody holds the lock or the same id already does, and each success
        // restarts the timeout timer; with lock 3 held, trying 3 returns true and trying 7 returns
        // false.
        val lockSuccess = mData.nodeInfoLock == BleCommandUsher.NODE_INFO_LOCK_ID_NONE || lockId == mData.nodeInfoLock
        if (lockSuccess) {
            mData.nodeInfoLock = lockId
            mData.nodeInfoLockTimeoutTimer.start()
        }
        Timber.d("tryNodeInfoLockWhenConnected: $lockId :$lockSuccess")
        return lockSuccess

    }

    override fun unlockNodeInfo(lockId: Int): Boolean {
        Timber.d("unlockNodeInfo failed: $lockId")
        return false
    }

    protected fun unlockNodeInfoWhenConnected(lockId: Int): Boolean {
        Timber.d("unlockNodeInfoWhenConnected: $lockId")
        // Only the current holder can unlock, which clears the lock to NODE_INFO_LOCK_ID_NONE and
        // cancels the timeout.
        if (lockId == mData.nodeInfoLock) {
            Timber.d("unlockNodeInfoWhenConnected: unlock IDs match.")
            mData.nodeInfoLock = BleCommandUsher.NODE_INFO_LOCK_ID_NONE
            mData.nodeInfoLockTimeoutTimer.cancel()
            return true
        }
        Timber.e("run: unlock IDs different.")
        return false
    }

    companion object {
        const val MTU_SIZE = 255
    }
}
