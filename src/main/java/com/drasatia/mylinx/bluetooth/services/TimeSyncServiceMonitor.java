/*
 * Gives access to the time sync service's characteristics: the getters return the value objects
 * held by the wrapped service, while the read and write methods pass a characteristic UUID to the
 * inherited readCharacteristic and writeCharacteristic and report back through the supplied
 * callback.
 */
package com.drasatia.mylinx.bluetooth.services;

import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.values.BTValueRaw;
import com.drasatia.mylinx.bluetooth.values.BTValueServiceVersion;
import com.drasatia.mylinx.bluetooth.values.BTValueTimestamp5Byte;
import com.drasatia.mylinx.bluetooth.values.BTValueUInt8;

/**
 * Monitor the Time Sync Service
 */
public class TimeSyncServiceMonitor extends ServiceMonitor {
    /**
     * Same object handed to the base constructor, kept with its own type so the time-specific
     * getters can be called on it.
     */
    TimeSyncService mTimeSyncService;

    public TimeSyncServiceMonitor(TimeSyncService service) {
        super(service);
        mTimeSyncService = service;
    }

    public BTValueTimestamp5Byte getCurrentTime() {
        return mTimeSyncService.getCurrentTime();
    }

    public BTValueRaw getRequestCurrentTime() {
        return mTimeSyncService.getRequestCurrentTime();
    }

    public BTValueUInt8 getSetCurrentTimeResult() {
        return mTimeSyncService.getSetCurrentTimeResult();
    }

    public BTValueServiceVersion getServiceVersion() {
        return mTimeSyncService.getServiceVersion();
    }

    public void readCurrentTime(ReadCallback callback) {
        readCharacteristic(UUIDs.TimeSyncService.Characteristics.currentTime, callback);
    }

    public void readRequestCurrentTime(ReadCallback callback) {
        readCharacteristic(UUIDs.TimeSyncService.Characteristics.requestCurrentTime, callback);
    }

    public void readSetCurrentTimeResult(ReadCallback callback) {
        readCharacteristic(UUIDs.TimeSyncService.Characteristics.setCurrentTimeResult, callback);
    }

    /**
     * The single byte is wrapped in a one-element array because the base write takes a byte array.
     */
    public void writeRequestCurrentTime(byte value, WriteCallback callback) {
        writeCharacteristic(UUIDs.TimeSyncService.Characteristics.requestCurrentTime, new byte[]{value}, callback);
    }

    /**
     * The byte array is passed through as given, with no length check here.
     */
    public void writeSetCurrentTime(byte[] value, WriteCallback callback) {
        writeCharacteristic(UUIDs.TimeSyncService.Characteristics.setCurrentTime, value, callback);
    }
}
