/*
 * Decodes bytes as UTF-8 text and trims it.
 */
package com.drasatia.mylinx.bluetooth.values;

/**
 * A BTValue used to parse and display a UTF-8 String.
 */
public class BTValueString extends BTValue<String> {

    public BTValueString() {
        super("");
    }

    @Override
    public void clear() {
        super.clear();
        value = "";
    }

    @Override
    public void decode(byte[] rawValue) {
        try {
            // trim drops leading and trailing characters up to U+0020, which includes NUL padding;
            // a null array throws and is caught, leaving isValid false.
            value = new String(rawValue, "UTF-8");
            value = value.trim();
            isValid = true;
        }
        catch (Exception e) {
            isValid = false;
            e.printStackTrace();
        }
    }
}
