package com.drasatia.mylinx.bluetooth.services;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.mylinx.bluetooth.values.BTValue;

import java.util.Hashtable;
import java.util.UUID;

import timber.log.Timber;

/**
 * Abstract base class for implementing the bluetooth gatt services.
 *
 */
public abstract class PeripheralGattService implements BleController.ServiceCallback {

    private static final String TAG = PeripheralGattService.class.getSimpleName();
    /** UUID of the service. */
    protected UUID mServiceUUID;
    /** Flag for when the service has been discovered. */
    protected boolean mDiscovered = false;
    /** The callback for the monitor. */
    protected MonitorCallback mMonitorCallback = null;
    /** Map of readable values by UUID string. */
    protected Hashtable<String, BTValue> mReadableValues = new Hashtable<>();
    /** The BLE controller. */
    protected BleController mBleController;
    /** Flag for when service is ready to to operate and available for use.*/
    protected boolean mIsReady = false;


    /**
     * Gets a value indicating whether this service is ready to operate.
     * This is set once the service has been discovered and made ready.
     * @return boolean indicating when the service is ready to operate.
     */
    public boolean getIsReady() {
        return mIsReady;
    }

    /**
     * Default constructor sets up service to listen for changes.
     * @param bleController - The BLE controller.
     * @param serviceUUID - UUID of the service.
     */
    public PeripheralGattService(BleController bleController, UUID serviceUUID) {
        // The controller is given this object before the constructor returns, so a subclass's
        // field initialisers may not have run if the controller calls back at once.
        mBleController = bleController;
        mServiceUUID = serviceUUID;

        // Register the callback with the controller to get service related calls.
        mBleController.addServiceCallback(this, serviceUUID);
    }

    /** Set the monitor. Only one for now, this will be used by the ServiceMonitor class. */
    public void setMonitorCallback(MonitorCallback callback) {
        mMonitorCallback = callback;
    }

    /**
     * Gets fired when a characteristic is read.
     * @param uuidString UUID string of the characteristic that the value was received for.
     * @param successful true if the read was successful.
     * @param value the value return from the characteristic read.
     */
    public void onCharacteristicRead(String uuidString, boolean successful, byte[] value) {
        Timber.d( "onCharacteristicRead:                     " + uuidString + ", success: " + successful);
        if (successful) {
            // Values are looked up by UUID string, so the key must match the controller's string
            // form exactly.
            BTValue hashedValue = mReadableValues.get(uuidString);
            if (hashedValue != null) {
                hashedValue.decode(value);
                Timber.d( "onCharacteristicRead:                     " + uuidString + " decoded.");
            }
        } else {
            Timber.e( "onCharacteristicRead:                     " + uuidString + " read failed.");
        }

        // Fire the callback if one is held.  This is used by the ServiceMonitor class.
        if (mMonitorCallback != null) {
            mMonitorCallback.onCharacteristicRead(uuidString, successful, value);
        }
    }

    /**
     * Read a characteristic from a peripheral.
     * @param characteristicUUID UUID of the characteristic to be read.
     */
    public void readCharacteristic(UUID characteristicUUID) {
        mBleController.readCharacteristic(mServiceUUID, characteristicUUID);
    }

    /**
     * Set notification value of a characteristic.  When the characteristic on the peripheral
     * changes, the controller will make a callback.
     * @param characteristicUUID  UUID of the characteristic to enable/disable notification.
     * @param enabled  true to enable, false to disable notifications.
     */
    public void setNotifyValueForCharacteristic(UUID characteristicUUID, boolean enabled) {
        mBleController.setNotifyValueForCharacteristic(mServiceUUID, characteristicUUID, enabled);
    }

    /**
     * Handles characteristic change events.  Call the monitor callback.
     * @param characteristicUUID UUID string of the changed characteristic.
     * @param value  Data associated with the change.
     */
    public void onCharacteristicChanged(String characteristicUUID, byte[] value) {
        if (mMonitorCallback != null) {
            mMonitorCallback.onCharacteristicChanged(characteristicUUID, value);
        }
    }

    /**
     * Handles the result of a setNotifyValueForCharacteristic call.  Call the monitor callback.
     * @param characteristicUUID UUID string of the enabled or disabled characteristic.
     * @param successful true if the change was successful.
     */
    public void onCharacteristicNotificationResult(String characteristicUUID, boolean successful) {
        if (mMonitorCallback != null) {
            mMonitorCallback.onCharacteristicNotificationResult(characteristicUUID, successful);
        }
    }

    /**
     * Handles the result of a write to a characteristic.  Call the monitor callback.
     * @param characteristicUUID UUID string of the characteristic for the write.
     * @param successful true if the write succeeded.
     */
    public void onCharacteristicWritten(String characteristicUUID, boolean successful) {
        Timber.d( "onCharacteristicWritten: " + characteristicUUID + ", success: " + successful);
        if (mMonitorCallback != null) {
            mMonitorCallback.onCharacteristicWritten(characteristicUUID, successful);
        }
    }

    /**
     * Lock state lives in the controller, keyed by serviceId; this service only forwards the
     * calls.
     */
    public boolean tryLock(int serviceId) {
        return mBleController.tryLock(serviceId);
    }

    public void unlock(int serviceId) {
        mBleController.unlock(serviceId);
    }

    /**
     * Writes a value to a characteristic.
     * @param characteristicUUID UUID of the characteristic to write the value to.
     * @param data value to write to the characteristic.
     */
    public void writeCharacteristic(UUID characteristicUUID, byte[] data) {
        mBleController.writeCharacteristic(mServiceUUID, characteristicUUID, data);
    }

    /**
     * Called by the controller when the peripheral disconnects.  Clears the discovered and ready flags
     * and notifies the monitor.
     */
    public void onDisconnected() {
        // Clearing mDiscovered lets the next onDiscovered run onNewlyDiscovered again after a
        // reconnect.
        mDiscovered = false;
        mIsReady = false;

        // The monitor reacts to false by failing and dropping all its pending callbacks.
        if (mMonitorCallback != null)
            mMonitorCallback.onServiceReadyStateChanged(false);
    }

    /** Handles the discoverCharacteristics callback from the controller when the service has been discovered.
     * Derived services must implement the onNewlyDiscovered method instead. */
    final public void onDiscovered() {
        Timber.d("onDiscovered: for service                 " + mServiceUUID.toString() + " for " + this.getClass().getSimpleName());
        if (!mDiscovered) {
            mDiscovered = true;
            onNewlyDiscovered();
        }
        else {
            Timber.d("onDiscovered: already discovered " + this.getClass().getSimpleName());
        }
    }

    /**
     * Called when the service has been discovered and is ready to be used.
     * This method should be overridden in the derived service classes.
     */
    protected  void onNewlyDiscovered(){
        // The base service is ready as soon as it is discovered; subclasses that must read
        // something first override this and call onReady later.
        onReady();
    }

    /**
     * Sets the mIsReady flag and fires the appropriate callback.
     */
    protected void onReady() {
        // Guarded so the monitor sees only one true per connection, however many times onReady is
        // reached.
        if (!mIsReady) {
            mIsReady = true;
            if (mMonitorCallback != null)
                mMonitorCallback.onServiceReadyStateChanged(true);
        }
    }

    /**
     * Interface for monitoring service start and callbacks.
     */
    public interface MonitorCallback {
        void onCharacteristicRead(String characteristicUuid, boolean successful, byte[] value);
        void onCharacteristicChanged(String characteristicUuid, byte[] value);
        void onCharacteristicNotificationResult(String characteristicUuid, boolean successful);
        void onCharacteristicWritten(String characteristicUuid, boolean successful);
        void onServiceReadyStateChanged(boolean isReady);
    }
}
