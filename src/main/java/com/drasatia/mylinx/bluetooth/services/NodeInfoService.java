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
     * Maps characteristic UUID strings to the values decoded into them when a read returns.
     */
    Hashtable<String, BTValue> mReadableValues = new Hashtable<>();

    public NodeInfoService(BleController controller) {
        super(controller, UUIDs.NodeInfoService.uuid);

        mReadableValues.put("00010000-1001-11e5-8000-70b3d5ab9018", mServiceVersion);
        mReadableValues.put("00010001-1001-11e5-8000-70b3d5ab9018", mNodeCount);
        mReadableValues.put("00010003-1001-11e5-8000-70b3d5ab9018", mNodeIndexConfirm);
        mReadableValues.put("00010004-1001-11e5-8000-70b3d5ab9018", mModuleType);
        mReadableValues.put("00010005-1001-11e5-8000-70b3d5ab9018", mModuleDescription);
        mReadableValues.put("00010006-1001-11e5-8000-70b3d5ab9018", mSerialNumber);
        mReadableValues.put("00010007-1001-11e5-8000-70b3d5ab9018", mSoftwareVersion);
        mReadableValues.put("00010008-1001-11e5-8000-70b3d5ab9018", mHardwareVersion);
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

        if (value != null && success) {
            value.decode(rawData);

            if (characteristicUUID.contentEquals("00010000-1001-11e5-8000-70b3d5ab9018")) {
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
