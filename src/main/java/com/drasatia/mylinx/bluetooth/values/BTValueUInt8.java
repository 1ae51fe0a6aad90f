package com.drasatia.mylinx.bluetooth.values;

import timber.log.Timber;

/**
 * Defines an BTValue that is a unsigned, 8 bit integer.
 */
public class BTValueUInt8 extends BTValue<Integer> {

    //region Fields

    /**
     * The name for the class used in log messages.
     */
    private static final String TAG = "BTValueUInt8";

    //endregion
    //region constructor

    /**
     * Defines a BTValue that is a unsigned, 8 bit integer.
     */
    public BTValueUInt8() {
        // Starts at 0 so the value is defined before the first decode.
        super(0);
    }

    //endregion
    //region clear()

    /**
     * Clear the state of this value.
     */
    @Override
    public void clear() {
        // do the base class work
        super.clear();

        // clear the value
        value = 0;
    }

    //endregion
    //region decode

    /**
     * Decode a value and it's valid flag.
     * @param raw the value to decode.
     */
    @Override
    public void decode(byte[] raw) {
        // clear flags, values, etc.
        isValid = false;

        // if the array is valid
        if (raw != null && raw.length > 0) {
            // initialize the value to 0
            value = 0;

            // check the MBV code
            isValid = (raw[0] & 0x80) > 0;
            // Bit 0x80 of the header is the valid flag and the low nibble is the size; they are
            // tested inline here rather than through the base helpers.
            if (isValid) {
                // get the MBV size
                int size = raw[0] & 0x0F;
                Timber.d("decode: MBV size: " + size);

                // if the MBV size and the received size are good
                if (size == 1 &&
                        size + 1 == raw.length) {
                    // decode the value
                    value = (raw[1] & 0x000000FF);
                } else {
                    // Only a header of size 1 followed by exactly one byte is accepted.
                    isValid = false;
                    Timber.e("decode: size was wrong.");
                }
            } else {
                Timber.e("decode: MBV invalid.");
            }
        } else {
            Timber.e("decode: MBV bytes null.");
        }
    }

    //endregion
}
