package com.drasatia.libs.bluetooth.background

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper

import com.drasatia.libs.bluetooth.background.BLECommandState.BLECommand
import com.drasatia.libs.bluetooth.background.BLECommandState.BLECommandEnder
import com.drasatia.libs.bluetooth.background.BLECommandState.BLECommandState
import com.drasatia.libs.bluetooth.background.BLECommandState.BLECommandStateData
import com.drasatia.libs.bluetooth.background.BLECommandState.BLECommandStateData.RunnableCommand
import com.drasatia.libs.bluetooth.background.BLECommandState.BLECommandStateReconnecting
import com.drasatia.libs.bluetooth.background.BLECommandState.BLECommandStateStart

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The class provide the entry of BLE communication.
 * It translates users' requests into runnable command and push it in the queue.
 * The commands in the queue would be execute later, after the previous one done.
 * It also determines whether to reject or to accept the request in current state.
 */
class BleCommandUsher(val mBleWrapper: BLEWrapper) {
    // commands can not execute concurrently are stored in this queue
    private val mRunnableCommandQueue = ConcurrentLinkedQueue<BLECommand>()
    // handler on the looper of the thread that created this object
    private val mSameThreadHandler: Handler
    private val mBLEWrapperCallback: BLEWrapperCallback

    // It is realization of the interface BLECommandEnder
    class CommandEnder(private val background: BleCommandUsher) : BLECommandEnder {

        /**
         * Passed to the state data so a state can signal that the running command is done and the
         * next one may start.
         */
        override fun runnableCommandEnd() {
            background.runnableCommandEnd()
        }
    }

    // This class defines a realization of runnable.
    // When it runs, it delegates the state object to execute.
    inner class CommandRunnable(var cmd: BLECommand?) : Runnable {

        override fun run() {
            cmd?.let { timber.log.Timber.d("executing command: ${it.name}") }
            // cmd is never null when posted from this class; the !! throws if it is set to null
            // later. The returned state replaces the current one, so a command moves the state
            // machine the same way a callback does.
            mCommandState = cmd!!.run()
        }
    }

    // Connection states with their raw int values
    enum class ConnectionState constructor(val rawValue: Int) {

        NO_BLUETOOTH(0),

        UNCONNECTED(1),

        SCANNING(2),

        CONNECTING(3),

        CONNECTED(4),

        DISCONNECTING(5),

        RECONNECTING(6);

        companion object {

            /**
             * Maps each rawValue back to its constant, e.g. 4 gives CONNECTED. Any value outside 0
             * to 6 is logged and gives NO_BLUETOOTH, not an exception.
             */
            fun fromInt(rawValue: Int): ConnectionState {
                when (rawValue) {
                    0 -> return NO_BLUETOOTH
                    1 -> return UNCONNECTED
                    2 -> return SCANNING
                    3 -> return CONNECTING
                    4 -> return CONNECTED
                    5 -> return DISCONNECTING
                    6 -> return RECONNECTING
                }
                timber.log.Timber.e("ConnectionState fromInt: Int was not an expected value.")
                return NO_BLUETOOTH
            }
        }
    }

    // one time only
    private val mCommandStateData: BLECommandStateData
    // initialized in constructor, changing during its life cycle
    var mCommandState: BLECommandState

    init {
        // Needs a looper on the creating thread; on a thread without one, myLooper() is null and
        // the !! throws. All queued commands and command ends run on this looper.
        mSameThreadHandler = Handler(Looper.myLooper()!!)
        mBLEWrapperCallback = object : BLEWrapperCallback {
            override fun onBluetoothStateChanged(on: Boolean) {
                timber.log.Timber.d("onBluetoothStateChanged: %b", on)
                if (!on) {
                    // Pending commands are dropped when Bluetooth turns off, before the state sees
                    // the change, so nothing queued runs against an adapter that is off. The
                    // running head stays until its state ends it, so that end never polls a newer
                    // command.
                    val running = mRunnableCommandQueue.peek()
                    mRunnableCommandQueue.retainAll { it === running }
                }
                mCommandState = mCommandState.onBluetoothStateChanged(on)
            }

            override fun onCharacteristicChanged(service: String, uuidString: String, value: ByteArray) {
                timber.log.Timber.d("onCharacteristicChanged: ")
                mCommandState = mCommandState.onCharacteristicChanged(service, uuidString, value)
            }

            override fun onCharacteristicNotificationChanged(characteristic: BluetoothGattCharacteristic, status: Int) {
                timber.log.Timber.d("onCharacteristicNotificationChanged: ")
                mCommandState = mCommandState.onCharacteristicNotificationChanged(characteristic, status)
            }

            override fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int) {
                timber.log.Timber.d("onCharacteristicRead: ")
                mCommandState = mCommandState.onCharacteristicRead(characteristic, status)
            }

            override fun onCharacteristicWritten(characteristic: BluetoothGattCharacteristic, status: Int) {
                timber.log.Timber.d("onCharacteristicWrite: ")
                mCommandState = mCommandState.onCharacteristicWritten(characteristic, status)
            }

            override fun onDeviceConnected(name: String, address: String) {
                timber.log.Timber.d("onDeviceConnected: ")
                mCommandState = mCommandState.onDeviceConnected(name, address)
            }

            override fun onDeviceDisconnected() {
                timber.log.Timber.d("onDeviceDisconnected: ")
                mCommandState = mCommandState.onDeviceDisconnected()
            }

            override fun onDeviceDiscovered(name: String, address: String) {
                timber.log.Timber.d("onDeviceDiscovered: ")
                // Unlike the other callbacks, the result is not assigned, so a discovered device
                // never changes the current state object.
                mCommandState.onDeviceDiscovered(name, address)
            }

            override fun onMtuChanged(mtu: Int, status: Int) {
                timber.log.Timber.d("onMtuChanged: ")
                mCommandState = mCommandState.onMtuChanged(mtu, status)
            }

            override fun onServicesDiscovered(services: List<BluetoothGattService>, name: String, address: String) {
                timber.log.Timber.d("onServicesDiscovered: ")
                mCommandState = mCommandState.onServicesDiscovered(services, name, address)
            }

            override fun onServiceDiscoveryFailed() {
                timber.log.Timber.d("onServiceDiscoveryFailed: ")
                mCommandState = mCommandState.onServiceDiscoveryFailed()
            }
        }
        // The callback is set before the state exists. Any callback fired before mCommandState is
        // assigned would find it uninitialized.
        mBleWrapper.callback = mBLEWrapperCallback

        mCommandStateData = BLECommandStateData(mBleWrapper, CommandEnder(this), mRunnableCommandQueue, mSameThreadHandler)

        mCommandState = BLECommandStateStart(mCommandStateData)
        // The start state is told the adapter's current on/off value at once, so the object begins
        // in a state that matches the adapter and not one waiting for the first broadcast.
        mCommandState = mCommandState.onBluetoothStateChanged(mBleWrapper.bluetoothIsEnabled)
    }

    fun addCallbackHandler(callbackHandler: Handler) {
        timber.log.Timber.d("addCallbackHandler: ")
        mCommandStateData.addCallbackHandler(callbackHandler)
    }

    fun removeCallbackHandler(callbackHandler: Handler) {
        timber.log.Timber.d("removeCallbackHandler: ")
        mCommandStateData.removeCallbackHandler(callbackHandler)
    }

    fun tryNodeInfoLock(lockId: Int): Boolean {
        timber.log.Timber.d("tryNodeInfoLock: $lockId")
        // Answered by the current state at once, not queued behind pending commands.
        return mCommandState.tryNodeInfoLock(lockId)
    }

    fun unlockNodeInfo(lockId: Int): Boolean {
        timber.log.Timber.d("unlockNodeInfo: $lockId")
        return mCommandState.unlockNodeInfo(lockId)
    }

    // connect with device
    fun connect(deviceAddress: String) {
        timber.log.Timber.d("connect: $deviceAddress state: ${mCommandState.javaClass.simpleName}")
        // if we already have request connect pending, just ignore this request
        for (bleCommand in mRunnableCommandQueue) {

            // Reconnect is matched by the command name "reconnect". Renaming the command in
            // runnableCommandAdd below would break this duplicate check.
            if (bleCommand != null && bleCommand.name == "reconnect") {
                timber.log.Timber.d("We have already requested reconnect")
                return
            }
        }

        // if we are already in reconnecting state, just ignore this request
        if (mCommandState is BLECommandStateReconnecting) {
            timber.log.Timber.d("We have already in reconnecting status")
            return
        }

        runnableCommandAdd(BLECommand("reconnect", object : RunnableCommand {
            override fun run(): BLECommandState {
                timber.log.Timber.d("connect: run: ")
                return mCommandState.connect(deviceAddress)
            }
        }))
    }

    // disconnect with device or cancel connecting to that.
    fun disconnectOrCancelConnecting() {
        timber.log.Timber.d("disconnectOrCancelConnecting: ")
        // Pending commands are dropped, but the running head stays until its state ends it, so
        // that end never polls a newer command. Disconnect bypasses the queue and takes effect at
        // once.
        val running = mRunnableCommandQueue.peek()
        mRunnableCommandQueue.retainAll { it === running }
        mCommandState = mCommandState.disconnect()
    }

    // Lets the current state report the connection state to the callback handlers.
    fun sendCurrentConnectionStateToCallbackHandlers() {
        timber.log.Timber.d("sendCurrentConnectionStateToCallbackHandlers: ")
        mCommandState.sendCurrentConnectionStateToCallbackHandlers()
    }

    // connection state
    fun getConnectionState(): ConnectionState {
        timber.log.Timber.d("requestConnectionState: ")
        // Read straight from the current state with no queueing, so it may not yet reflect
        // commands that are still waiting.
        return mCommandState.connectionState
    }

    fun getDiscoveredServices() {
        timber.log.Timber.d("getDiscoveredServices: ")
        runnableCommandAdd(BLECommand("getDiscoveredServices", object : RunnableCommand {
            override fun run(): BLECommandState {
                mCommandState.getDiscoveredServices()
                // This command keeps the current state; getDiscoveredServices is called only for
                // its side effects.
                return mCommandState
            }
        }))
    }

    fun setCharacteristicNotification(serviceUuid: String, characteristicUuid: String, enable: Boolean) {
        timber.log.Timber.d("setCharacteristicNotification: ")
        runnableCommandAdd(BLECommand("setCharacteristicNotification", object : RunnableCommand {
            override fun run(): BLECommandState {
                timber.log.Timber.d("setCharacteristicNotification: run:")
                return mCommandState.setCharacteristicNotification(serviceUuid, characteristicUuid, enable)
            }
        }))
    }

    // read characteristic
    fun readCharacteristic(serviceUuidString: String, characteristicUuidString: String) {
        timber.log.Timber.d("readCharacteristic:           $characteristicUuidString")
        runnableCommandAdd(BLECommand("readCharacteristic", object : RunnableCommand {
            override fun run(): BLECommandState {
                timber.log.Timber.d("readCharacteristic: $characteristicUuidString")
                return mCommandState.readCharacteristic(serviceUuidString, characteristicUuidString)
            }
        }))
    }

    // write characteristic
    fun writeCharacteristic(serviceUuidString: String, characteristicUuidString: String, value: ByteArray) {
        timber.log.Timber.d("writeCharacteristic: ")
        runnableCommandAdd(BLECommand("writeCharacteristic", object : RunnableCommand {
            override fun run(): BLECommandState {
                timber.log.Timber.d("writeCharacteristic: run")
                return mCommandState.writeCharacteristic(serviceUuidString, characteristicUuidString, value)
            }
        }))
    }

    // scan
    fun startScanningIfNotScanning(uuid: UUID) {
        timber.log.Timber.d("startScanningIfNotScanning: ")
        runnableCommandAdd(BLECommand("startScanningIfNotScanning", object : RunnableCommand {
            override fun run(): BLECommandState {
                timber.log.Timber.d("startScanningIfNotScanning: run")
                return mCommandState.startScanningIfNotScanning(uuid)
            }
        }))
    }

    // scan
    fun stopScanningIfScanning() {
        timber.log.Timber.d("stopScanningIfScanning: ")
        runnableCommandAdd(BLECommand("stopScanningIfScanning", object : RunnableCommand {
            override fun run(): BLECommandState {
                timber.log.Timber.d("stopScanningIfScanning: run")
                return mCommandState.stopScanningIfScanning()
            }
        }))
    }

    fun unregisterBleWrapperStateReceiver() {
        timber.log.Timber.d("unregisterBleWrapperStateReceiver")
        mBleWrapper.unregisterStateReceiver()
    }

    // add command to command queue, if queue was empty, start the command immediately
    private fun runnableCommandAdd(command: BLECommand) {
        // Adding is posted to the handler rather than done here, so the queue changes and the size
        // check in AddCommandRunnable happen on one thread in order. With a caller on another
        // thread, the command still starts on the looper captured in init.
        mSameThreadHandler.post(AddCommandRunnable(command))
    }

    // delete current running command, and start next command if exists
    private fun runnableCommandEnd() {
        // remove the current command which had finished
        if (mRunnableCommandQueue.peek() != null) {
            timber.log.Timber.d("command: ${mRunnableCommandQueue.peek().name} finished")
        }
        // The head is removed only here, on the handler thread. This relies on each running
        // command's state calling the ender exactly once; if it never does, every later command
        // waits forever.
        mRunnableCommandQueue.poll()
        val log = StringBuilder()
        for (waitingCommand in mRunnableCommandQueue) {
            log.append(waitingCommand.name + ",")
        }
        if (log.isNotEmpty()) {
            timber.log.Timber.d("pending commands list: $log")
        }

        // start next command, if exists
        val command = mRunnableCommandQueue.peek()
        if (command != null) {
            // The next command is posted rather than run directly, so the ending state's callback
            // returns before the new command swaps mCommandState.
            mSameThreadHandler.post(CommandRunnable(command))
        }
    }

    // A runnable for adding command into the command queue on the handler's thread.
    // If this command is the first one in queue, it will be execute immediately.
    private inner class AddCommandRunnable(internal var command: BLECommand) : Runnable {

        override fun run() {
            // add the command to end of our runnable command queue
            if (!mRunnableCommandQueue.add(command)) {
                timber.log.Timber.e("runnableCommandAdd: failed to add command.")
                return
            }
            timber.log.Timber.d("runnableCommandAdd: ${mRunnableCommandQueue.size} after adding.")

            // log the current command if any
            if (mRunnableCommandQueue.peek() != null) {
                timber.log.Timber.d("current pending command: ${mRunnableCommandQueue.peek().name}")
            }

            //log the full pending commands queue, helpful during debugging
            val log = StringBuilder()
            for (waitingCommand in mRunnableCommandQueue) {
                log.append(waitingCommand.name + ",")
            }
            timber.log.Timber.d("pending commands list: $log")

            // Only the command that made the queue size 1 starts itself; later ones wait until
            // runnableCommandEnd polls the head and posts the next. The head stays in the queue
            // while it runs, so peek() is always the running command. If two commands were added
            // with no end between them, the second sees size 2 and waits.
            if (mRunnableCommandQueue.size == 1) {
                mSameThreadHandler.post(CommandRunnable(command))
            }
        }
    }

    /**
     * The constants are posted in callback methods, and put them into handler parameter `what`.
     */
    companion object {

        /**
         * Values 360 to 372 are distinct so a receiving handler can tell every callback apart by
         * `what`; new ones should not reuse them.
         */
        const val WHAT_CALLBACK_CHARACTERISTIC_CHANGED = 360
        const val WHAT_CALLBACK_CHARACTERISTIC_NOTIFY_RESULT = 361
        const val WHAT_CALLBACK_CHARACTERISTIC_READ = 362
        const val WHAT_CALLBACK_CHARACTERISTIC_WRITTEN = 363
        const val WHAT_CALLBACK_CONNECTING = 364
        const val WHAT_CALLBACK_CONNECTION_STATE = 365
        const val WHAT_CALLBACK_DEVICE_CONNECT_FAILED = 366
        const val WHAT_CALLBACK_DEVICE_CONNECTED = 367
        const val WHAT_CALLBACK_DEVICE_DISCONNECTED = 368
        const val WHAT_CALLBACK_DEVICE_DISCOVERED = 369
        const val WHAT_CALLBACK_RECONNECTING = 370
        const val WHAT_CALLBACK_SERVICE_DISCOVERED = 371
        const val WHAT_CALLBACK_CHARACTERISTIC_DISCOVERED = 372

        // The keys for characteristic bundles.
        const val DATA_SERVICE_UUID = "serviceUuid"
        const val DATA_CHARACTERISTIC_UUID = "characteristicUuid"
        const val DATA_CHARACTERISTIC_VALUE = "characteristicValue"

        // for checking node info access.
        const val NODE_INFO_LOCK_ID_NONE = -1
        const val NODE_INFO_LOCK_ID_BACKGROUND = 1
        const val NODE_INFO_LOCK_ID_FOREGROUND = 2

        // The keys for the connected device bundle
        const val DATA_DEVICE_ADDRESS = "deviceAddress"
        const val DATA_DEVICE_NAME = "deviceName"
        const val DATA_SUCCESS = "success"
    }
}
