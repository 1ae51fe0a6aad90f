/*
 * Receives the command Messages queued by BleControllerService and runs each one on the thread of
 * the looper it was given. handleMessage switches on the what code, reads arguments from the
 * Bundle under the companion keys, and calls the matching BleCommandUsher method. The init block
 * builds that usher around a BLEWrapper for the given context. Callback handlers and node-info
 * locks are passed straight through to the usher.
 */
package com.drasatia.libs.bluetooth.background

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.UUID
import timber.log.Timber

/**
 * Handles incoming messages on a separate thread.
 */
class BleSendHandler internal constructor(context: Context,
                                          looper: Looper) : Handler(looper) {
    /**
     * BleControllerService also reaches this directly, to unregister its receiver when the service
     * is destroyed.
     */
    val mBleCommandUsher: BleCommandUsher

    fun tryNodeInfoLock(id: Int) = mBleCommandUsher.tryNodeInfoLock(id)
    fun unlockNodeInfo(id: Int) = mBleCommandUsher.unlockNodeInfo(id)

    fun addCallbackHandler(callbackHandler: Handler) {
        mBleCommandUsher.addCallbackHandler(callbackHandler)
    }

    fun removeCallbackHandler(callbackHandler: Handler) {
        mBleCommandUsher.removeCallbackHandler(callbackHandler)
    }

    /**
     * Both START_SCAN and STOP_SCAN increment this, and it is used only in logs. The postfix ++
     * logs the value before the increment: the first start logs 0, and a following stop logs 1.
     */
    private var mScanRequestCount = 0
    val connectionState: BleCommandUsher.ConnectionState
        get() = mBleCommandUsher.getConnectionState()

    /**
     * Messages are handled one at a time on the looper thread, so the usher calls made from here
     * never overlap.
     */
    override fun handleMessage(msg: Message) {
        Timber.d("handleMessage:")
        when (msg.what) {
            WHAT_BLUETOOTH_GET_CONNECTION_STATE -> {
                Timber.d("handleMessage: WHAT_BLUETOOTH_GET_CONNECTION_STATE")
                mBleCommandUsher.sendCurrentConnectionStateToCallbackHandlers()
            }
            WHAT_BLUETOOTH_GET_DISCOVERED_SERVICES -> {
                Timber.d("handleMessage: WHAT_BLUETOOTH_GET_DISCOVERED_SERVICES")
                mBleCommandUsher.getDiscoveredServices()
            }
            WHAT_BLUETOOTH_CONNECT_TO_ADDRESS -> {
                // The !! requires the sender to have set the address; a message without it throws
                // on this thread.
                val deviceAddress = msg.data.getString(BUNDLE_DATA_DEVICE_ADDRESS)!!
                Timber.d("handleMessage: RECONNECT_TO_ADDRESS: $deviceAddress")
                mBleCommandUsher.connect(deviceAddress)
            }
            WHAT_BLUETOOTH_SET_CHARACTERISTIC_NOTIFICATION -> {
                Timber.d("handleMessage: SET_CHARACTERISTIC_NOTIFICATION")
                val data = msg.data
                val serviceUUID = data.getString(BUNDLE_DATA_SERVICE_UUID)!!
                val characteristicUuid = data.getString(BUNDLE_DATA_CHARACTERISTIC_UUID)!!
                val enable = data.getBoolean(BUNDLE_DATA_ENABLE)

                mBleCommandUsher.setCharacteristicNotification(
                        serviceUUID, characteristicUuid, enable)
            }
            WHAT_BLUETOOTH_CHARACTERISTIC_READ -> {

                val serviceUUID = msg.data.getString(BUNDLE_DATA_SERVICE_UUID)!!
                val characteristicUuid = msg.data.getString(BUNDLE_DATA_CHARACTERISTIC_UUID)!!
                Timber.d("handleMessage: CHARACTERISTIC_READ:        $characteristicUuid")
                mBleCommandUsher.readCharacteristic(serviceUUID, characteristicUuid)
            }
            WHAT_BLUETOOTH_CHARACTERISTIC_WRITE -> {
                val data = msg.data
                val serviceUUID = data.getString(BUNDLE_DATA_SERVICE_UUID)!!
                // The !! in the log line smart-casts characteristicUuid to non-null for the write
                // call below.
                val characteristicUuid = data.getString(BUNDLE_DATA_CHARACTERISTIC_UUID)
                val value = data.getByteArray(BUNDLE_DATA_VALUE)!!
                Timber.d("handleMessage: CHARACTERISTIC_WRITE: ${characteristicUuid!!}")
                mBleCommandUsher.writeCharacteristic(serviceUUID, characteristicUuid, value)
            }
            WHAT_BLUETOOTH_DISCONNECT_CANCEL_CONNECTING -> {
                Timber.d("handleMessage: DISCONNECT_CANCEL_CONNECTING")
                mBleCommandUsher.disconnectOrCancelConnecting()
            }
            WHAT_BLUETOOTH_START_SCAN -> {
                Timber.d("handleMessage: START_SCAN %s", mScanRequestCount++)
                // The usher starts a scan only if one is not already running, so repeated
                // START_SCAN messages do not stack scans.
                mBleCommandUsher.startScanningIfNotScanning(UUID.fromString(msg.data.getString(BUNDLE_DATA_SERVICE_UUID)))
            }
            WHAT_BLUETOOTH_STOP_SCAN -> {
                Timber.d("handleMessage: STOP_SCAN %s", mScanRequestCount++)
                mBleCommandUsher.stopScanningIfScanning()
            }
            else -> {
                Timber.e("handleMessage: what not recognised.")
            }
        }
    }

    companion object {
        /**
         * The codes are consecutive from 1337: READ is 1337, WRITE 1338, and so on up to STOP_SCAN
         * at 1345. Adding a code at the end leaves the others unchanged, while inserting one
         * shifts every code after it.
         */
        val WHAT_BLUETOOTH_CHARACTERISTIC_READ = 1337
        val WHAT_BLUETOOTH_CHARACTERISTIC_WRITE = WHAT_BLUETOOTH_CHARACTERISTIC_READ + 1
        val WHAT_BLUETOOTH_CONNECT_TO_ADDRESS = WHAT_BLUETOOTH_CHARACTERISTIC_WRITE + 1
        val WHAT_BLUETOOTH_DISCONNECT_CANCEL_CONNECTING = WHAT_BLUETOOTH_CONNECT_TO_ADDRESS + 1
        val WHAT_BLUETOOTH_GET_CONNECTION_STATE = WHAT_BLUETOOTH_DISCONNECT_CANCEL_CONNECTING + 1
        val WHAT_BLUETOOTH_GET_DISCOVERED_SERVICES = WHAT_BLUETOOTH_GET_CONNECTION_STATE + 1
        val WHAT_BLUETOOTH_SET_CHARACTERISTIC_NOTIFICATION = WHAT_BLUETOOTH_GET_DISCOVERED_SERVICES + 1
        val WHAT_BLUETOOTH_START_SCAN = WHAT_BLUETOOTH_SET_CHARACTERISTIC_NOTIFICATION + 1
        val WHAT_BLUETOOTH_STOP_SCAN = WHAT_BLUETOOTH_START_SCAN + 1


        /**
         * BleControllerService uses these same constants to build each Bundle, so both sides must
         * keep the same key for each argument.
         */
        internal val BUNDLE_DATA_SERVICE_UUID = "BUNDLE_DATA_SERVICE_UUID"
        internal val BUNDLE_DATA_CHARACTERISTIC_UUID = "BUNDLE_DATA_CHARACTERISTIC_UUID"
        internal val BUNDLE_DATA_DEVICE_ADDRESS = "BUNDLE_DATA_DEVICE_ADDRESS"
        internal val BUNDLE_DATA_ENABLE = "BUNDLE_DATA_ENABLE"
        internal val BUNDLE_DATA_VALUE = "BUNDLE_DATA_VALUE"
    }

    init {
        // This runs on whichever thread constructs the handler, which is the service's onCreate
        // thread, so BLEWrapper is created there, not on the looper thread.
        mBleCommandUsher = BleCommandUsher(BLEWrapper(context))
    }
}
