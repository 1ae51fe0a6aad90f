/*
 * Turns platform Bluetooth LE callbacks, which arrive on other threads, into reports run on the
 * creating thread's looper. Each platform callback captures what it needs and hands a block to
 * post, and the block calls whatever callback is set when it runs. The usual order is
 * connectToDevice, then onDeviceConnected, then discoverServices, which fills mCharacteristics.
 * Only after that can readCharacteristic, writeCharacteristic and setCharacteristicNotification
 * find a characteristic by its UUID string. mGatt and mCharacteristics are changed only inside
 * posted blocks or by the public methods. The Bluetooth state receiver is registered at
 * construction and stays registered until unregisterStateReceiver is called.
 */
package com.drasatia.libs.bluetooth.background

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.drasatia.mylinx.bluetooth.UUIDs
import timber.log.Timber
import java.util.UUID

/**
 * Wraps the platform Bluetooth LE API: scanning, one GATT connection and its characteristics.
 * Every result is reported through [callback] on the looper of the thread that created this object,
 * the same thread as the BleCommandUsher that owns it.
 */
class BLEWrapper(private val mContext: Context) {
    /**
     * Read when each posted report runs, not when it is posted, so while this is null every report
     * is dropped.
     */
    var callback: BLEWrapperCallback? = null

    /**
     * The characteristics of the connected device's discovered services, by UUID string.
     */
    val mCharacteristics = HashMap<String, BluetoothGattCharacteristic>()

    /**
     * Looper.myLooper() is null on a thread without a looper, and the !! then throws, so this
     * object must be built on a looper thread.
     */
    private val mHandler = Handler(Looper.myLooper()!!)
    /**
     * Null when the device has no Bluetooth; each method below then returns early, returns false
     * or reports a failure.
     */
    private val mBluetoothAdapter: BluetoothAdapter? =
        (mContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private var mGatt: BluetoothGatt? = null

    val bluetoothIsEnabled: Boolean
        get() = mBluetoothAdapter?.isEnabled ?: false

    /**
     * Only STATE_ON and STATE_OFF are reported; the turning states and the ERROR default, used
     * when the extra is missing, are ignored.
     */
    private val mStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_ON -> post { it.onBluetoothStateChanged(true) }
                BluetoothAdapter.STATE_OFF -> post { it.onBluetoothStateChanged(false) }
            }
        }
    }

    private val mScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // Each scan result is reported, so one device can be reported many times; a null name
            // becomes an empty string.
            post { it.onDeviceDiscovered(device.name ?: "", device.address) }
        }

        override fun onScanFailed(errorCode: Int) {
            // A failed scan is only logged; the callback hears nothing, so a waiting caller gets
            // no report.
            Timber.e("onScanFailed: $errorCode")
        }
    }

    private val mGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Timber.d("onConnectionStateChange: status $status, state $newState")
            // A connect with a failing status matches neither branch and is not reported.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                val device = gatt.device
                post { it.onDeviceConnected(device.name ?: "", device.address) }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The gatt is closed at once, but the fields are cleared only if mGatt is still
                // this gatt. A newer connection started by connectToDevice in the meantime keeps
                // its object and characteristics, though onDeviceDisconnected is still reported.
                gatt.close()
                post {
                    if (mGatt === gatt) {
                        mGatt = null
                        mCharacteristics.clear()
                    }
                    it.onDeviceDisconnected()
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            post { it.onMtuChanged(mtu, status) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // On failure the old characteristics map is left as it was.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                post { it.onServiceDiscoveryFailed() }
                return
            }
            val services = gatt.services
            val device = gatt.device
            // The map is rebuilt on the handler thread, keyed by UUID.toString() (lowercase hex).
            // When two services share a characteristic UUID, the one iterated last wins.
            post {
                mCharacteristics.clear()
                for (service in services) {
                    for (characteristic in service.characteristics) {
                        mCharacteristics[characteristic.uuid.toString()] = characteristic
                    }
                }
                it.onServicesDiscovered(services, device.name ?: "", device.address)
            }
        }

        @Deprecated("Before API 33")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            post { it.onCharacteristicRead(characteristic, status) }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            // From API 33 the value comes apart from the characteristic; the states read it there.
            characteristic.value = value
            post { it.onCharacteristicRead(characteristic, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            post { it.onCharacteristicWritten(characteristic, status) }
        }

        @Deprecated("Before API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The older callback passes the characteristic's own value to the newer one, so both
            // paths share the copy and post below.
            onCharacteristicChanged(gatt, characteristic, characteristic.value)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            val service = characteristic.service.uuid.toString()
            val uuid = characteristic.uuid.toString()
            // The bytes are copied here so the report carries them as they were at notification
            // time, even if the passed array is later reused.
            val copy = value.copyOf()
            post { it.onCharacteristicChanged(service, uuid, copy) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Writes to other descriptors are not reported.
            if (descriptor.uuid == CLIENT_CHARACTERISTIC_CONFIG) {
                post { it.onCharacteristicNotificationChanged(descriptor.characteristic, status) }
            }
        }
    }

    init {
        // The receiver stays registered until unregisterStateReceiver; unregistering it a second
        // time makes Android throw IllegalArgumentException.
        mContext.registerReceiver(mStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    fun unregisterStateReceiver() {
        mContext.unregisterReceiver(mStateReceiver)
    }

    fun scanForDeviceWithServices(serviceUuids: Array<UUID>) {
        // With no adapter, or no scanner while Bluetooth is off, this returns without a scan and
        // without a report.
        val scanner = mBluetoothAdapter?.bluetoothLeScanner ?: return
        // There is one filter per UUID; Android matches a device against any one of the filters.
        val filters = serviceUuids.map { ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build() }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(filters, settings, mScanCallback)
    }

    fun stopScan() {
        mBluetoothAdapter?.bluetoothLeScanner?.stopScan(mScanCallback)
    }

    fun connectToDevice(address: String) {
        val adapter = mBluetoothAdapter ?: return
        // The previous connection is closed first so that only one gatt is open. A closed gatt
        // stops calling mGattCallback, so its disconnect is not reported.
        mGatt?.close()
        // autoConnect is false, so this is a direct connection attempt over the LE transport.
        mGatt = adapter.getRemoteDevice(address)
            .connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * With no connection to drop, the disconnect is reported at once so that the states waiting
     * for it move on.
     */
    fun disconnect() {
        val gatt = mGatt
        if (gatt == null) {
            post { it.onDeviceDisconnected() }
            return
        }
        // The report comes later through onConnectionStateChange, which also closes the gatt and
        // clears the fields.
        gatt.disconnect()
    }

    /**
     * Returns false with no connection or when the request cannot start; the new size arrives
     * through onMtuChanged.
     */
    fun requestMTU(mtu: Int): Boolean = mGatt?.requestMtu(mtu) ?: false

    fun discoverServices() {
        // With no connection, or when discovery cannot start, the failure is posted, so the caller
        // hears of it asynchronously, just as it would hear of a later failure.
        if (mGatt?.discoverServices() != true) {
            post { it.onServiceDiscoveryFailed() }
        }
    }

    fun readCharacteristic(uuidString: String): Boolean {
        // The map is empty until services are discovered, so every read before that returns false.
        val characteristic = mCharacteristics[uuidString] ?: return false
        return mGatt?.readCharacteristic(characteristic) ?: false
    }

    fun writeCharacteristic(uuidString: String, value: ByteArray): Boolean {
        val characteristic = mCharacteristics[uuidString] ?: return false
        // The value is set on the shared characteristic object, then written.
        characteristic.value = value
        return mGatt?.writeCharacteristic(characteristic) ?: false
    }

    /**
     * Switches the notification on or off locally and on the device, through its client
     * characteristic configuration descriptor; the descriptor write reports the result.
     */
    fun setCharacteristicNotification(uuidString: String, enable: Boolean): Boolean {
        val characteristic = mCharacteristics[uuidString] ?: return false
        val gatt = mGatt ?: return false
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            return false
        }
        // When there is no configuration descriptor, false is returned, while the local switch set
        // just above stays as it is.
        val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: return false
        descriptor.value = if (enable) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                           else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        return gatt.writeDescriptor(descriptor)
    }

    private fun post(report: (BLEWrapperCallback) -> Unit) {
        mHandler.post { callback?.let(report) }
    }

    companion object {
        /**
         * Parsed once, for every instance.
         */
        private val CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString(UUIDs.CLIENT_CHARACTERISTIC_CONFIG)
    }
}
