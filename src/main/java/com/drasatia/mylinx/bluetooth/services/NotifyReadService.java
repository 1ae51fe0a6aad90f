/*
 * Keeps the version, read-control and read-status values of the notify-read service, registered by
 * UUID in the inherited mReadableValues map. Discovery starts a version read, and any successful
 * version read marks the service ready; unlike NodeInfoService, the version's validity is not
 * checked. This override decodes nothing itself and passes every read on to the superclass.
 */
package com.drasatia.mylinx.bluetooth.services;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.values.BTValueReadControl;
import com.drasatia.mylinx.bluetooth.values.BTValueReadStatus;
import com.drasatia.mylinx.bluetooth.values.BTValueServiceVersion;

import timber.log.Timber;

/**
 * Controls data reads and reports their status.
 */
public class NotifyReadService extends PeripheralGattService {

    private static final String TAG = "NotifyReadService";

    private BTValueServiceVersion mVersion = new BTValueServiceVersion();
    private BTValueReadControl mReadControl = new BTValueReadControl();
    private BTValueReadStatus mReadStatus = new BTValueReadStatus();

    /**
     * mReadableValues is inherited here, whereas NodeInfoService declares its own map.
     */
    public NotifyReadService(BleController controller) {
        super(controller, UUIDs.NotifyReadService.uuid);

        mReadableValues.put(UUIDs.NotifyReadService.Characteristics.Strings.version, mVersion);
        mReadableValues.put(UUIDs.NotifyReadService.Characteristics.Strings.readControl, mReadControl);
        mReadableValues.put(UUIDs.NotifyReadService.Characteristics.Strings.readStatus, mReadStatus);
    }

    public BTValueReadControl getReadControl() {
        return mReadControl;
    }

    public BTValueReadStatus getReadStatus() {
        return mReadStatus;
    }

    public BTValueServiceVersion getServiceVersion() {
        return mVersion;
    }

    @Override
    public void onCharacteristicRead(String characteristicUUID, boolean success, byte[] rawData) {

        if (characteristicUUID.contentEquals(UUIDs.NotifyReadService.Characteristics.Strings.version)) {
            Timber.d("onCharacteristicRead: version");
            // Readiness depends only on the read succeeding, not on the content it returned.
            if (success) {
                Timber.d("onCharacteristicRead: NotifyReadService is ready.");
                onReady();
            } else {
                Timber.e("onCharacteristicRead: failed to get version.");
            }
        }

        super.onCharacteristicRead(characteristicUUID, success, rawData);
    }

    @Override
    public void onNewlyDiscovered() {
        Timber.d("onNewlyDiscovered: ");
        readCharacteristic(UUIDs.NotifyReadService.Characteristics.version);
    }
}
