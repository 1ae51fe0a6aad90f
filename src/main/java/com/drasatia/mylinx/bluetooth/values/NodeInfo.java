package com.drasatia.mylinx.bluetooth.values;

/**
 * A plain holder whose fields default to empty strings and 0, so none of them is null.
 */
public class NodeInfo {

    //region Fields

    // The hardware version
    public String hardwareVersion = "";

    // The module description
    public String moduleDescription = "";

    // The module type
    public int moduleType = 0;

    // The serial number
    public String serialNumber = "";

    // The software version
    public String softwareVersion = "";

    //endregion

}
