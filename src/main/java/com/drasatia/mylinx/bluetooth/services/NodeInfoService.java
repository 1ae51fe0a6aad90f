/*
 * Keeps the node-information characteristics of a device, each as a decoded value object looked up
 * by its UUID string. Discovery reads only the version characteristic, and the service is marked
 * ready only when that version decodes as valid. Each successful read of a known UUID decodes into
 * the matching object in place, so every getter returns the same object, which reflects the latest
 * successful read. Every read is passed on to the superclass, known UUID or not.
 */
package com.drasatia.mylinx.bluetooth.services;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.values.BTValue;
import com.drasatia.mylinx.bluetooth.values.BTValueServiceVersion;
import com.drasatia.mylinx.bluetooth.values.BTValueString;
import com.drasatia.mylinx.bluetooth.values.BTValueUInt8;

import java.util.Hashtable;

import timber.log.Timber;

/**
 * Various pieces of device information.
 */
public class NodeInfoService extends PeripheralGattService {

    private static final String TAG = "NodeInfoService";

    private BTValueServiceVersion mServiceVersion = new BTValueServiceVersion();
    private BTValueUInt8 mNodeCount = new BTValueUInt8();
    private BTValueUInt8 mNodeIndexConfirm = new BTValueUInt8();
    private BTValueUInt8 mModuleType = new BTValueUInt8();
    private BTValueString mModuleDescription = new BTValueString();
    private BTValueString mSerialNumber = new BTValueString();
    private BTValueString mSoftwareVersion = new BTValueString();
    private BTValueString mHardwareVersion = new BTValueString();

    /**
     * Keyed by characteristic UUID string; the values are the same objects the getters return, so
     * decoding here updates what callers already hold.
     */
    Hashtable<String, BTValue> mReadableValues = new Hashtable<>();

    /**
     * Registers all eight values; any characteristic not put here is logged as unknown when it is
     * read.
     */
    public NodeInfoService(BleController controller) {
        super(controller, UUIDs.NodeInfoService.uuid);

        mReadableValues.put(UUIDs.NodeInfoService.Characteristics.Strings.version, mServiceVersion);
        mReadableValues.put(UUIDs.NodeInfoService.Characteristics.Strings.nodeCount, mNodeCount);
        mReadableValues.put(UUIDs.NodeInfoService.Characteristics.Strings.nodeIndexConfirm, mNodeIndexConfirm);
        mReadableValues.put(UUIDs.NodeInfoService.Characteristics.Strings.moduleType, mModuleType);
        mReadableValues.put(UUIDs.NodeInfoService.Characteristics.Strings.moduleDescription, mModuleDescription);
        mReadableValues.put(UUIDs.NodeInfoService.Characteristics.Strings.serialNumber, mSerialNumber);
        mReadableValues.put(UUIDs.NodeInfoService.Characteristics.Strings.softwareVersion, mSoftwareVersion);
        mReadableValues.put(UUIDs.NodeInfoService.Characteristics.Strings.hardwareVersion, mHardwareVersion);
    }

    public BTValueString getHardwareVersion() {
        return mHardwareVersion;
    }

    public BTValueString getModuleDescription() {
        return mModuleDescription;
    }

    public BTValueUInt8 getModuleType() {
        return mModuleType;
    }

    public BTValueUInt8 getNodeCount() {
        return mNodeCount;
    }

    public BTValueUInt8 getNodeIndexConfirm() {
        return mNodeIndexConfirm;
    }

    public BTValueString getSerialNumber() {
        return mSerialNumber;
    }

    public BTValueServiceVersion getServiceVersion() {
        return mServiceVersion;
    }

    public BTValueString getSoftwareVersion() {
        return mSoftwareVersion;
    }

    /**
     * Values are decoded only when the read succeeded. Only a valid version read marks the service
     * ready. Unknown UUIDs are logged, and the super call still runs for them.
     */
    @Override
    public void onCharacteristicRead(String characteristicUUID, boolean success, byte[] rawData) {
        BTValue value = mReadableValues.get(characteristicUUID);

        // A failed read of a known UUID leaves the earlier decoded value as it was and logs
        // nothing.
        if (value != null && success) {
            value.decode(rawData);

            // Only the version characteristic decides readiness; the other characteristics decode
            // with no further effect here.
            if (characteristicUUID.contentEquals(UUIDs.NodeInfoService.Characteristics.Strings.version)) {
                Timber.d("onCharacteristicRead: version read successfully.");

                if (value.isValid) {
                    onReady();
                } else {
                    Timber.e("onCharacteristicRead: Failed to read service version.");
                }
            }
        }
        else if (value == null) {
            Timber.e("onCharacteristicRead: " + characteristicUUID + " not a known readable value.");
        }

        super.onCharacteristicRead(characteristicUUID, success, rawData);
    }

    @Override
    protected void onNewlyDiscovered() {
        Timber.d("onNewlyDiscovered: ");
        readCharacteristic(UUIDs.NodeInfoService.Characteristics.version);
    }
}
