package com.drasatia.mylinx.bluetooth.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

/**
 * Manages access to the BluetoothGattService. The monitors access to characteristics,
 * setting notification callbacks.
 *
 */
abstract public class ServiceMonitor implements PeripheralGattService.MonitorCallback {
    /**
     * Sets up a monitor for one service and installs itself as that service's only monitor
     * callback, replacing any earlier one.
     */
    private static final String TAG = ServiceMonitor.class.getSimpleName();
    /** The service that this monitor watches. */
    PeripheralGattService mPeripheralGattService;
    /** callbacks for the changed characteristics. */
    HashMap<String, ChangedCallback> mChangedCallbacks = new HashMap<String, ChangedCallback>();
    /** Callbacks for characteristic reads. */
    HashMap<UUID, List<ReadCallback>> mReadCallbacks = new HashMap<>();
    /** Callback when a lock is achieved. */
    LockCallback mLockCallback = null;
    /** Callbacks for service ready state changes. */
    List<ReaderCallback> mReaderCallbacks = new ArrayList<>();
    /** Callbacks for setting notifications. */
    HashMap<String, SetNotificationResultCallback> mSetNotificationResultCallbacks = new HashMap<>();
    /** Callbacks for characteristic write. */
    HashMap<UUID, List<WriteCallback>> mWriteCallbacks = new HashMap<>();

    public boolean getServiceIsReady(){
        Timber.d("getServiceIsReady: " + mPeripheralGattService.getIsReady());
        return mPeripheralGattService.getIsReady();
    }

    public void addReaderCallback(ReaderCallback callback){
        mReaderCallbacks.add(callback);
    }

    /**
     * Defaulted constructor.
     * @param service the service to monitor.
     */
    public ServiceMonitor(PeripheralGattService service) {
        // Setting the callback replaces any monitor already attached, so only the last monitor
        // built for a service gets events.
        mPeripheralGattService = service;
        mPeripheralGattService.setMonitorCallback(this);
    }

    /**
     * Characteristic value has changed.  Call the changed callback if it exists.
     * @param characteristicUUID UUID string of the changed characteristic.
     * @param value the changed value.
     */
    public void onCharacteristicChanged(String characteristicUUID, byte[] value) {
        ChangedCallback callback = mChangedCallbacks.get(characteristicUUID);
        if (callback != null) {
            callback.onCharacteristicChanged(characteristicUUID, value);
        } else {
            Timber.e( "onCharacteristicChanged: No callback for " + characteristicUUID + ".");
        }
    }

    /**
     * Set notify event callback.  Called as result of a call to setNotifyValueForCharacteristic on the
     * service.
     * @param characteristicUUID the UUID string of the characteristic that is being callback on.
     * @param successful true if the set notification call was successful.
     */
    public void onCharacteristicNotificationResult(String characteristicUUID, boolean successful) {
        Timber.d( "onCharacteristicNotificationResult: for " + characteristicUUID + ", success: " + successful);
        SetNotificationResultCallback callback = mSetNotificationResultCallbacks.get(characteristicUUID);
        // A failed setup is removed so it is not failed a second time on disconnect; a successful
        // one stays until the next disconnect.
        if (!successful) {
            mSetNotificationResultCallbacks.remove(characteristicUUID);
        }
        if (callback != null) {
            callback.onSetNotificationResult(characteristicUUID, successful);
        } else {
            Timber.w( "onCharacteristicNotificationResult: No callback for " + characteristicUUID + ".");
        }
    }

    // BLE controller async return calls

    /**
     * Fired when a characteristic read is completed.
     * @param uuidString UUID string of the characteristic read.
     * @param successful true if the read was successful.
     * @param value the data received or null if failed.
     */
    public void onCharacteristicRead(String uuidString, boolean successful, byte[] value) {
        // UUID.fromString throws on a malformed string and never returns null, so the null check
        // below cannot trigger.
        UUID uuid = UUID.fromString(uuidString);
        if (uuid == null) {
            Timber.e("onCharacteristicRead: UUID string not valid.");
            return;
        }
        // All callers queued for this UUID share one read and are answered together with its
        // result.
        List<ReadCallback> callbacks = mReadCallbacks.get(uuid);
        if (callbacks == null) {
            Timber.d( "onCharacteristicRead: No callbacks for " + uuidString + " for " + this.getClass().getSimpleName());
        } else {
            // Clear the reader before calling the callback.
            mReadCallbacks.remove(uuid);
            for (ReadCallback callback : callbacks) {
                callback.onCharacteristicRead(uuidString, successful, value);
            }
        }
    }

    /**
     * Handles the result of a write to a characteristic.  Passes this on to the write callbacks if any exist.
     * @param uuidString UUID string of the characteristic for the write.
     * @param successful true if the write succeeded.
     */
    public void onCharacteristicWritten(String uuidString, boolean successful) {
        // As with reads, a malformed string throws here rather than returning null.
        UUID uuid = UUID.fromString(uuidString);
        if (uuid == null) {
            Timber.e( "onCharacteristicWritten: UUID string not valid.");
            return;
        }

        // See if there is a write callback for this.
        List<WriteCallback> callbacks = mWriteCallbacks.get(uuid);
        if (callbacks == null) {
            Timber.d( "onCharacteristicWritten: No callbacks for " + uuidString + " for "  + this.getClass().getSimpleName());
        } else {
            // Clear the writer before calling the callback.
            mWriteCallbacks.remove(uuid);

            for (WriteCallback callback : callbacks) {
                callback.onCharacteristicWritten(uuidString, successful);
            }
        }
    }

    /**
     * Indicate when the service ready state changes
     * @param ready flag indicating the service is ready (true) or not ready (false).
     */
    public void onServiceReadyStateChanged(boolean ready) {
        // Reader callbacks are told first, so they still see pending work that is failed after
        // them.
        for (ReaderCallback callback : mReaderCallbacks) {
            callback.onServiceReadyStateChanged(ready);
        }

        if (!ready) {
            // On disconnect nothing pending will ever complete, so every waiter is failed now
            // rather than left hanging.
            clearAllCallbacks();
        }
    }

    /**
     * Each pending notification, read and write callback is answered once with failure, read ones
     * with a null value. Changed callbacks are only dropped, and notifications must be set up
     * again after a reconnect.
     */
    private void clearAllCallbacks(){
        mLockCallback = null;

        // Each map is cleared before its waiters are failed, so one that tries again from its
        // callback is kept rather than breaking the loop or being dropped.
        Map<String, SetNotificationResultCallback> notificationCallbacks = new HashMap<>(mSetNotificationResultCallbacks);
        mSetNotificationResultCallbacks.clear();
        mChangedCallbacks.clear();

        for (Map.Entry<String, SetNotificationResultCallback> entry : notificationCallbacks.entrySet()) {
            if( entry.getValue() != null)
                entry.getValue().onSetNotificationResult(entry.getKey(), false);
        }

        Map<UUID, List<ReadCallback>> readCallbacks = new HashMap<>(mReadCallbacks);
        mReadCallbacks.clear();

        for (Map.Entry<UUID, List<ReadCallback>> entry : readCallbacks.entrySet()) {
            for (ReadCallback callback : entry.getValue()) {
                if (callback != null)
                    callback.onCharacteristicRead(entry.getKey().toString(), false, null);
            }
        }

        Map<UUID, List<WriteCallback>> writeCallbacks = new HashMap<>(mWriteCallbacks);
        mWriteCallbacks.clear();

        for (Map.Entry<UUID, List<WriteCallback>> entry : writeCallbacks.entrySet()) {
            for (WriteCallback callback : entry.getValue()) {
                if (callback != null)
                    callback.onCharacteristicWritten(entry.getKey().toString(), false);
            }
        }
    }

    /**
     * Interface to implement when callbacks for characteristic changes are desired.
     */
    public interface ChangedCallback {
        void onCharacteristicChanged(String uuid, byte[] value);
    }

    /**
     * Interface to implement for get calls.  Required for async calls.
     */
    public interface ReadCallback {
        void onCharacteristicRead(String uuid, boolean successful, byte[] value);
    }

    /**
     * Interface to implement for lock calls.  Required for async calls.
     */
    public interface LockCallback {
        abstract void onLocked(int serviceId, boolean locked);
    }

    /**
     * Interface for monitoring service state.
     */
    public interface ReaderCallback {
        void onServiceReadyStateChanged(boolean isReady);
    }

    /**
     * Interface to implement for setting notify characteristic state.  Required for async calls.
     */
    public interface SetNotificationResultCallback {
        void onSetNotificationResult(String uuid, boolean successful);
    }

    /**
     * Interface to implement for write characteristic calls.  Required for async calls.
     */
    public interface WriteCallback {
        void onCharacteristicWritten(String uuid, boolean successful);
    }

    /**
     * Perform a read of a characteristic.  Put the callback in the read list so we will have a callback
     * when the value is received.
     * @param characteristicUUID UUID for the characteristic.
     * @param callback Object that implements ReadCallback interface to get value of characteristic.
     */
    public void readCharacteristic(UUID characteristicUUID, ReadCallback callback) {
        // Reads of the same characteristic are coalesced: only the first caller triggers a BLE
        // read, and later ones wait for its result.
        List<ReadCallback> callbacks;
                // add the callback to the list of reads for this value
        callbacks = mReadCallbacks.get(characteristicUUID);
        if (callbacks == null) {
            // This is the first read for this value
            callbacks = new ArrayList<ReadCallback>();
            callbacks.add(callback);
            mReadCallbacks.put(characteristicUUID, callbacks);

            // Initiate a read for the characteristic
            mPeripheralGattService.readCharacteristic(characteristicUUID);
        } else {
            // We have previous callbacks.  Add this one to the list and don't send a read.
            callbacks.add(callback);
        }
    }

    /**
     * Sets the notify on characteristic change.  Set the result to the callback that will handle
     * the notification results.
     * @param characteristicUUID UUID of the characteristic to enable/disable notification.
     * @param enabled  true to enable, false to disable notifications.
     * @param callback The ChangedCallback to call when the characteristic changes.
     * @param resultCallback The SetNotificationResultCallback to deal with result of the set results.
     */
    public void setCharacteristicNotification(UUID characteristicUUID, boolean enabled, ChangedCallback callback, SetNotificationResultCallback resultCallback) {
        // Set the result callback for this characteristic.
        mSetNotificationResultCallbacks.put(characteristicUUID.toString(), resultCallback);
        // The changed callback is stored before the request is sent, so change events that arrive
        // before the result are not lost.
        if (enabled) {
            mChangedCallbacks.put(characteristicUUID.toString(), callback);
        } else {
            // Clear out the changed callbacks.
            mChangedCallbacks.remove(characteristicUUID.toString());
        }
        // Actually enable/disable the notification.
        mPeripheralGattService.setNotifyValueForCharacteristic(characteristicUUID, enabled);
    }

    public boolean tryLock(int serviceId) {
        return mPeripheralGattService.tryLock(serviceId);
    }

    public void unLock(int serviceId) {
        // Only the stored lock callback is dropped here; the lock itself is released by the
        // controller.
        mLockCallback = null;
        mPeripheralGattService.unlock(serviceId);
    }

    /**
     * Write a value to a characteristic.
     * @param characteristicUUID  UUID of the characteristic to write.
     * @param data value to write to the characteristic.
     * @param callback Callback interface to get the result of the write.  Required for async calls.
     */
    public void writeCharacteristic(UUID characteristicUUID, byte[] data, WriteCallback callback) {
        // Unlike reads, every write is sent, but the callbacks for one UUID are all answered by
        // the first result, so overlapping writes are logged as an error.
        List<WriteCallback> callbacks;

        callbacks = mWriteCallbacks.get(characteristicUUID);
        if (callbacks == null) {
            // This is the first write for this value
            callbacks = new ArrayList<WriteCallback>();
            callbacks.add(callback);
            mWriteCallbacks.put(characteristicUUID, callbacks);
        } else {
            // We have previous callbacks.
            callbacks.add(callback);
            Timber.e("writeCharacteristic: Multiple simultaneous writes to characteristic " + characteristicUUID.toString());
        }
        mPeripheralGattService.writeCharacteristic(characteristicUUID, data);
    }
}
