package com.drasatia.mylinx.bluetooth.services;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.libs.bluetooth.background.BleCommandUsher;
import com.drasatia.mylinx.bluetooth.UUIDs;

import timber.log.Timber;

/**
 * Manages access to the BluetoothGattService to get the statistics.
 *
 */
public class StatisticsService extends PeripheralGattService {
    private static final String TAG = StatisticsService.class.getSimpleName();
    public StatisticsValues mStatsValues = new StatisticsValues();

    /**
     * The superclass registers for discovery events, so an instance made after the link is up
     * would never see them without the check below.
     */
    public StatisticsService(BleController bleController) {
        super(bleController, UUIDs.StatisticsService.uuid);

        checkConnectionState();
    }

    private void checkConnectionState(){
        Timber.d("checkConnectionState: ");
        // If already connected, discovery is run at once; the guard in onDiscovered stops a later
        // discovery event from running it twice.
        if(mBleController.getConnectionState() == BleCommandUsher.ConnectionState.CONNECTED)
        {
            onDiscovered();
        }
    }

    /**
     * Handles characteristic read callbacks.
     * @param characteristicUUID UUID string of the characteristic.
     * @param successful true if the read was successful.
     * @param value the data received from the characteristic.
     */
    public void onCharacteristicRead(String characteristicUUID, boolean successful, byte[] value) {
        // The service is ready only after a successful read of its version characteristic; a
        // failed read leaves it not ready.
        if (characteristicUUID.contentEquals(UUIDs.StatisticsService.Characteristics.Strings.version)) {
            Timber.d( "onCharacteristicRead: version");
            if (successful) {
                onReady();
            } else {
                Timber.e( "onCharacteristicRead: failed to get version.");
            }
        }

        super.onCharacteristicRead(characteristicUUID, successful, value);
    }

    public void onNewlyDiscovered(){
        Timber.d("onNewlyDiscovered: ");
        this.readCharacteristic(UUIDs.StatisticsService.Characteristics.version);
    }
}
