/*
 * Gives callers access to a NodeInfoService. Each getter returns the service's decoded value
 * object at once, with no Bluetooth traffic, so it shows only what the last successful read
 * decoded. Each read method asks for one characteristic and reports back through the supplied
 * callback. The node index request is the only write and is sent as a single byte.
 */
package com.drasatia.mylinx.bluetooth.services;

import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.values.BTValueString;
import com.drasatia.mylinx.bluetooth.values.BTValueUInt8;

public class NodeInfoServiceMonitor extends ServiceMonitor
{
    /**
     * Kept next to the reference given to super so the typed getters can reach the service's value
     * objects.
     */
    NodeInfoService mNodeInfoService;

    public NodeInfoServiceMonitor(NodeInfoService nodeInfoService)
    {
        super(nodeInfoService);
        mNodeInfoService = nodeInfoService;
    }

    public BTValueString getHardwareVersion() {
        return mNodeInfoService.getHardwareVersion();
    }

    public BTValueString getModuleDescription() {
        return mNodeInfoService.getModuleDescription();
    }

    public BTValueUInt8 getModuleType() {
        return mNodeInfoService.getModuleType();
    }

    public BTValueUInt8 getNodeCount() {
        return mNodeInfoService.getNodeCount();
    }

    public BTValueUInt8 getNodeIndexConfirm() {
        return mNodeInfoService.getNodeIndexConfirm();
    }

    public BTValueString getSerialNumber() {
         return mNodeInfoService.getSerialNumber();
    }

    public BTValueString getSoftwareVersion() {
         return mNodeInfoService.getSoftwareVersion();
    }

    public void readHardwareVersion(ReadCallback callback) {
        readCharacteristic(UUIDs.NodeInfoService.Characteristics.hardwareVersion, callback);
    }

    public void readModuleDescription(ReadCallback callback) {
        readCharacteristic(UUIDs.NodeInfoService.Characteristics.moduleDescription, callback);
    }

    public void readModuleType(ReadCallback callback) {
        readCharacteristic(UUIDs.NodeInfoService.Characteristics.moduleType, callback);
   }

    public void readNodeCount(ReadCallback callback) {
        readCharacteristic(UUIDs.NodeInfoService.Characteristics.nodeCount, callback);
    }

    public void readNodeIndexConfirm(ReadCallback callback) {
        readCharacteristic(UUIDs.NodeInfoService.Characteristics.nodeIndexConfirm, callback);
    }

    public void readSerialNumber(ReadCallback callback) {
        readCharacteristic(UUIDs.NodeInfoService.Characteristics.serialNumber, callback);
    }

    public void readSoftwareVersion(ReadCallback callback) {
        readCharacteristic(UUIDs.NodeInfoService.Characteristics.softwareVersion, callback);
    }

    /**
     * Wraps the index in a one-element array. nodeIndexRequest has no readable value in
     * NodeInfoService; only nodeIndexConfirm is decoded there.
     */
    public void writeNodeIndexRequest(byte nodeIndexRequest, WriteCallback callback) {
        writeCharacteristic(UUIDs.NodeInfoService.Characteristics.nodeIndexRequest, new byte[] {nodeIndexRequest}, callback);
    }
}
