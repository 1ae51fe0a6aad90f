package com.drasatia.mylinx.send;

import com.drasatia.mylinx.bluetooth.values.NodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds node info both raw and as JSON, and takes the device ID from the power module serial
 * number.
 */
public class NodesPayload
{
    private static final String TAG = NodesPayload.class.getSimpleName();

    // The module types we consider power modules
    private final static int[] MODULE_TYPE_POWER = { 0, 3, 5 };

    // JSON objects properties
    private static final String MODULE_TYPE        = "moduleType";
    private static final String MODULE_DESCRIPTION = "moduleDescription";
    private static final String SERIAL_NUMBER      = "serialNumber";
    private static final String SOFTWARE_VERSION   = "softwareVersion";
    private static final String HARDWARE_VERSION   = "hardwareVersion";

    public JSONArray json = null;
    public List<NodeInfo>      raw = null;

    private String mDeviceId = null;

    public void clear()
    {
        // Only the JSON is cleared; raw and the device ID keep their old values until the next
        // fill.
        json = null;
    }

    /**
     * This takes a list of NodeInfo objects and examines them for a power module.
     * The serial number of the last power module found is returned as the device ID.
     * If it can't find a power module, it returns null.
     *
     * @param nodes list of NodeInfo objects
     * @return Device ID or null if no power module is found
     */
    private String deviceIdFromNodes(List<NodeInfo> nodes)
    {
        // Stays null when no node is a power module, and also when the list is empty.
        String deviceId = null;

        // For each node in the list ...
        for (NodeInfo nodeInfo : nodes)
        {
            // ... check the module types ...
            for (int moduleType : MODULE_TYPE_POWER)
            {
                // ... if it is a power module ...
                if (nodeInfo.moduleType == moduleType)
                {
                    // Save this on as the device ID
                    deviceId = nodeInfo.serialNumber;
                }
            }
        }

        return deviceId;
    }

    public void fill(List<NodeInfo> nodes)
    {
        // The raw node info is kept alongside the JSON formatted copy.

        // Preserve the raw info
        raw = new ArrayList<>(nodes);

        // Extract the device ID from the raw data and preserve that as well
        mDeviceId = deviceIdFromNodes(raw);

        json = new JSONArray();
        for (NodeInfo nodeInfo : nodes)
        {
            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.put(MODULE_TYPE, nodeInfo.moduleType);
                jsonObject.put(MODULE_DESCRIPTION, nodeInfo.moduleDescription);
                jsonObject.put(SERIAL_NUMBER, nodeInfo.serialNumber);
                jsonObject.put(SOFTWARE_VERSION, nodeInfo.softwareVersion);
                jsonObject.put(HARDWARE_VERSION, nodeInfo.hardwareVersion);
                json.put(jsonObject);
            }
            catch (JSONException e)
            {
                // A node that fails to serialize is left out of the array, and the other nodes are
                // still added.
                Timber.e("fill: " + e.toString());
            }
        }
    }

    public String getDeviceId()
    {
        return mDeviceId;
    }

}
