/*
 * Groups the displayable fields of one node; each starts with a null id, an empty or zero value,
 * invalid and old.
 */
package com.drasatia.mylinx.display;

public class DisplayNodeInfo {

    public DisplayValue<String> hardwareVersion = new DisplayValue<>(null, "");
    public DisplayValue<String> moduleDescription = new DisplayValue<>(null, "");
    public DisplayValue<Integer> moduleType = new DisplayValue<>(null, 0);
    public DisplayValue<String> serialNumber = new DisplayValue<>(null, "");
    public DisplayValue<String> softwareVersion = new DisplayValue<>(null, "");

    /**
     * Changes only age; values and isValid are left as they are.
     */
    public void setOld() {
        hardwareVersion.isOld = true;
        moduleDescription.isOld = true;
        moduleType.isOld = true;
        serialNumber.isOld = true;
        softwareVersion.isOld = true;
    }
}
