/*
 * Reads and tracks the time-sync GATT service. When the service is first discovered it reads the
 * version characteristic, and only a successful read that decodes as valid marks the service ready
 * through onReady, which notifies the monitor. Read results for the four known characteristics are
 * decoded into the value objects the getters expose, then passed on to the base handler for the
 * monitor.
 */
package com.drasatia.mylinx.bluetooth.services;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.values.BTValue;
import com.drasatia.mylinx.bluetooth.values.BTValueRaw;
import com.drasatia.mylinx.bluetooth.values.BTValueServiceVersion;
import com.drasatia.mylinx.bluetooth.values.BTValueTimestamp5Byte;
import com.drasatia.mylinx.bluetooth.values.BTValueUInt8;

import java.util.Hashtable;

import timber.log.Timber;

/**
 * Manages access to the BluetoothGattService to get the time synchronisation service.
 *
 */
public class TimeSyncService extends PeripheralGattService {
    private static final String TAG = TimeSyncService.class.getSimpleName();
    private BTValueServiceVersion mVersion = new BTValueServiceVersion();
    private BTValueRaw mRequestCurrentTime = new BTValueRaw();
    private BTValueTimestamp5Byte mCurrentTime = new BTValueTimestamp5Byte();
    private BTValueUInt8 mSetCurrentTimeResult = new BTValueUInt8();
    /**
     * Hides the inherited table of the same name; the constructor fills this one, and only this
     * class's read handler decodes from it.
     */
    Hashtable<String, BTValue> mReadableValues = new Hashtable<String, BTValue>();

    /**
     * Default constructor.
     *
     * @param bleController the BLE controller.
     */
    public TimeSyncService(BleController bleController) {
        super(bleController, UUIDs.TimeSyncService.uuid);
        Timber.d("Add time sync service callback");
        mReadableValues.put(UUIDs.TimeSyncService.Characteristics.Strings.version, mVersion);
        mReadableValues.put(UUIDs.TimeSyncService.Characteristics.Strings.requestCurrentTime, mRequestCurrentTime);
        mReadableValues.put(UUIDs.TimeSyncService.Characteristics.Strings.currentTime, mCurrentTime);
        mReadableValues.put(UUIDs.TimeSyncService.Characteristics.Strings.setCurrentTimeResult, mSetCurrentTimeResult);
    }

    /**
     * The getters return the same objects that later reads decode into, so callers see values
     * updated in place.
     */
    public BTValueTimestamp5Byte getCurrentTime() {
        return mCurrentTime;
    }

    public BTValueRaw getRequestCurrentTime() {
        return mRequestCurrentTime;
    }

    public BTValueUInt8 getSetCurrentTimeResult() {
        return mSetCurrentTimeResult;
    }

    public BTValueServiceVersion getServiceVersion() {
        return mVersion;
    }

    /**
     * Decoding and readiness happen before the base call, so the monitor's ready callback fires
     * before its read callbacks see this result.
     */
    public void onCharacteristicRead(String characteristicUUID, boolean successful, byte[] value) {
        Timber.d( "onCharacteristicRead: TimeSyncService");
        if (successful) {
            BTValue hashedValue = mReadableValues.get(characteristicUUID);
            if (hashedValue != null) {
                hashedValue.decode(value);
                Timber.d( "onCharacteristicRead: " + characteristicUUID + " decoded.");
                if (characteristicUUID.contentEquals(UUIDs.TimeSyncService.Characteristics.Strings.version)) {
                    // A failed read or an invalid version leaves the service not ready, and
                    // nothing here retries the read.
                    if(hashedValue.isValid){
                        Timber.d( "onCharacteristicRead: service version is valid.");
                        onReady();
                    }
                    else{
                        Timber.e( "onCharacteristicRead: service version was invalid.");
                    }
                }
            } else {
                Timber.e( "onCharacteristicRead: " + characteristicUUID + " not a known readable value.");
            }
        } else {
            Timber.e( "onCharacteristicRead: " + characteristicUUID + " read failed.");
        }

        // Runs on every outcome, including failures and unknown characteristics, so the monitor's
        // pending read callbacks are always released.
        super.onCharacteristicRead(characteristicUUID, successful, value);
    }

    public void onNewlyDiscovered(){
        Timber.d("onNewlyDiscovered: TimeSyncService");
        // The onDiscovered flag means this runs once per discovery, and readiness waits for this
        // read's result.
        this.readCharacteristic(UUIDs.TimeSyncService.Characteristics.version);
    }
}
