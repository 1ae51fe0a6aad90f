package com.drasatia.mylinx.fragments.content;

public class DeviceInfoContent {

    /**
     * Returned by toString, so this is the text shown for the device.
     */
    public String name; // friendly name of device
    public String address; // hardware address of device

    @Override
    public String toString() {
        return name;
    }
}
