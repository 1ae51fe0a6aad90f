/*
 * Runs BLE commands on a background thread for bound clients in the same process. onCreate starts
 * a HandlerThread and attaches a BleSendHandler to its looper. Clients bind, get this instance
 * from the binder, and call BleInterThreadMessenger methods. Each of those methods packs its
 * arguments into a Message and queues it, so the commands run one at a time, in the order they
 * were sent. The other public members call the handler directly on the caller's thread. All of
 * them need mBleSendHandler, which is set only between onCreate and onDestroy.
 */
package com.drasatia.libs.bluetooth.background

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Process
import java.util.UUID
import timber.log.Timber

/**
 * Forwards BLE commands to a handler running on a dedicated background thread.
 */
class BleControllerService : Service() {
    /**
     * Every onBind returns this same binder, so all clients reach the same service instance.
     */
    private val mBinder = BleControllerServiceBinder()

    /**
     * Each method takes a pooled Message from mBleSendHandler, sets its what code and Bundle, and
     * queues it. If it is called before onCreate or after onDestroy, the !! throws
     * NullPointerException.
     */
    var bleInterThreadMessenger = BleInterThreadMessenger()
    private var mBleSendHandler: BleSendHandler? = null

    override fun onBind(intent: Intent): IBinder {
        Timber.d("onBind: ")
        return mBinder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.d("onStartCommand: ")
        // START_STICKY asks the system to recreate the service if its process is killed while the
        // service is started.
        return START_STICKY
    }

    override fun onCreate() {
        Timber.d("onCreate: ")
        // The HandlerThread's looper is quit in onDestroy, so the thread ends with the service.
        val thread = HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()
        // The handler is bound to the new thread's looper, so handleMessage and every
        // BleCommandUsher call it makes run on that thread, not the main thread.
        mBleSendHandler = BleSendHandler(this, thread.looper)
    }

    override fun onDestroy() {
        Timber.d("onDestroy")
        mBleSendHandler?.let {
            it.mBleCommandUsher.unregisterBleWrapperStateReceiver()
            // quitSafely lets messages that are already due run first, then stops the thread.
            // Clearing the field afterwards makes any later call through this service throw at its
            // !!.
            it.looper.quitSafely()
            mBleSendHandler = null
        }
        super.onDestroy()
    }

    inner class BleInterThreadMessenger {

        fun connectToDeviceWithAddress(address: String) {
            Timber.d("connect: $address")
            val msg = mBleSendHandler!!.obtainMessage()
            msg.what = BleSendHandler.WHAT_BLUETOOTH_CONNECT_TO_ADDRESS
            val bundle = Bundle()
            // handleMessage reads the address back under this same key and asserts it is non-null.
            bundle.putString(BleSendHandler.BUNDLE_DATA_DEVICE_ADDRESS, address)
            msg.data = bundle
            mBleSendHandler!!.sendMessage(msg)
        }

        fun disconnectOrCancelConnecting() {
            Timber.d("disconnect: ")
            val msg = mBleSendHandler!!.obtainMessage()
            msg.what = BleSendHandler.WHAT_BLUETOOTH_DISCONNECT_CANCEL_CONNECTING
            mBleSendHandler!!.sendMessage(msg)
        }

        // On GATT State wanted:
        fun requestConnectionState() {
            Timber.d("requestConnectionState: ")
            val msg = mBleSendHandler!!.obtainMessage()
            msg.what = BleSendHandler.WHAT_BLUETOOTH_GET_CONNECTION_STATE
            mBleSendHandler!!.sendMessage(msg)
        }

        fun getDiscoveredServices() {
            Timber.d("getDiscoveredServices: ")
            val msg = mBleSendHandler!!.obtainMessage()
            msg.what = BleSendHandler.WHAT_BLUETOOTH_GET_DISCOVERED_SERVICES
            mBleSendHandler!!.sendMessage(msg)
        }

        fun readCharacteristic(serviceUUID: UUID, characteristicUuid: UUID) {
            Timber.d("readCharacteristic: ")
            val bundle = Bundle()
            // UUIDs travel as their string form and are passed on to BleCommandUsher as strings.
            bundle.putString(BleSendHandler.BUNDLE_DATA_SERVICE_UUID, serviceUUID.toString())
            bundle.putString(
                BleSendHandler.BUNDLE_DATA_CHARACTERISTIC_UUID,
                characteristicUuid.toString()
            )
            val msg = mBleSendHandler!!.obtainMessage()
            msg.what = BleSendHandler.WHAT_BLUETOOTH_CHARACTERISTIC_READ
            msg.data = bundle
            mBleSendHandler!!.sendMessage(msg)
        }

        fun setCharacteristicNotification(serviceUUID: UUID, characteristicUuid: UUID, enable: Boolean) {
            Timber.d("setCharacteristicNotification: ")
            val bundle = Bundle()
            bundle.putString(BleSendHandler.BUNDLE_DATA_SERVICE_UUID, serviceUUID.toString())
            bundle.putString(BleSendHandler.BUNDLE_DATA_CHARACTERISTIC_UUID, characteristicUuid.toString())
            bundle.putBoolean(BleSendHandler.BUNDLE_DATA_ENABLE, enable)
            val msg = mBleSendHandler!!.obtainMessage()
            msg.what = BleSendHandler.WHAT_BLUETOOTH_SET_CHARACTERISTIC_NOTIFICATION
            msg.data = bundle
            mBleSendHandler!!.sendMessage(msg)
        }

        /**
         * The string is parsed with UUID.fromString only on the background thread, so a malformed
         * value fails there, not in this call.
         */
        fun startScan(serviceUUID: String) {
            Timber.d("startScan: ")
            val bundle = Bundle()
            bundle.putString(BleSendHandler.BUNDLE_DATA_SERVICE_UUID, serviceUUID)
            val msg = mBleSendHandler!!.obtainMessage()
            msg.what = BleSendHandler.WHAT_BLUETOOTH_START_SCAN
            msg.data = bundle
            mBleSendHandler!!.sendMessage(msg)
        }

        fun stopScan() {
            Timber.d("stopScan: ")
            val msg = mBleSendHandler!!.obtainMessage()
            msg.what = BleSendHandler.WHAT_BLUETOOTH_STOP_SCAN
            mBleSendHandler!!.sendMessage(msg)
        }

        /**
         * Writes go through the same queue as other commands, so a write sent after
         * connectToDeviceWithAddress from one thread is handled after it.
         */
        fun writeCharacteristic(serviceUuid: UUID, characteristicUuid: UUID, value: ByteArray) {
            val msg = mBleSendHandler!!.obtainMessage()
            msg.what = BleSendHandler.WHAT_BLUETOOTH_CHARACTERISTIC_WRITE
            val bundle = Bundle()
            bundle.putString(BleSendHandler.BUNDLE_DATA_SERVICE_UUID, serviceUuid.toString())
            bundle.putString(
                BleSendHandler.BUNDLE_DATA_CHARACTERISTIC_UUID,
                characteristicUuid.toString()
            )
            bundle.putByteArray(BleSendHandler.BUNDLE_DATA_VALUE, value)
            msg.data = bundle
            mBleSendHandler!!.sendMessage(msg)
        }

    }

    /**
     * This is read directly on the caller's thread, not queued, so it does not reflect commands
     * still waiting in the queue.
     */
    val connectionState: BleCommandUsher.ConnectionState
        get() = mBleSendHandler!!.connectionState

    /**
     * These bypass the message queue and run on the caller's thread.
     */
    fun tryNodeInfoLock(id: Int) = mBleSendHandler!!.tryNodeInfoLock(id)
    fun unlockNodeInfo(id: Int) = mBleSendHandler!!.unlockNodeInfo(id)
    fun addCallbackHandler(callbackHandler: Handler) = mBleSendHandler!!.addCallbackHandler(callbackHandler)
    fun removeCallbackHandler(callbackHandler: Handler) = mBleSendHandler!!.removeCallbackHandler(callbackHandler)

    /**
     * Clients cast the IBinder from onBind to this class, which works only for clients in the same
     * process.
     */
    inner class BleControllerServiceBinder : Binder() {
        fun getBleControllerService(): BleControllerService {
            return this@BleControllerService
        }
    }

}
