package com.drasatia.libs.bluetooth.background;

/**
 * The name and address of the device that is connected, or of none once cleared.
 */
public class ConnectedDeviceInfo {
    private String mName;
    private String mAddress;

    public ConnectedDeviceInfo(String name, String address) {
        mName = name;
        mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    /**
     * After clear both name and address are null until they are set again.
     */
    public void clear() {
        mName = null;
        mAddress = null;
    }
}
