package com.drasatia.mylinx.bluetooth.values;

import timber.log.Timber;

/**
 * Defines an BTValue that is a unsigned, 16 bit integer.
 */
public class BTValueUInt16 extends BTValue<Integer> {

    //region Fields

    /**
     * The name for the class used in log messages.
     */
    private static final String TAG = "BTValueUInt16";

    //endregion
    //region constructor

    /**
     * Defines a BTValue that is a unsigned, 16 bit integer.
     */
    public BTValueUInt16() {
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
     * @param raw the value to decode
     */
    @Override
    public void decode(byte[] raw) {
        // clear flags, values, etc.
        isValid = false;
        // The raw bytes are kept even when decoding fails.
        rawValue = raw;

        // if the array is valid
        if (raw != null && raw.length > 0) {
            // initialize the value to 0
            value = 0;

            // check the MBV code
            isValid = multibyteValidFlagIsSet(raw[0]);
            // Byte 0 is a header; its valid flag gates the rest.
            if (isValid) {
                // get the MBV size
                int size = multibyteSize(raw[0]);
                Timber.d("decode: MBV size: " + size);

                // if the MBV size and the received size are good
                if (size == 4 &&
                        multibyteSize(raw[0]) + 1 == raw.length) {
                    // decode the little-endian value
                    value = (raw[1] & 0x000000FF);
                    // Little-endian: bytes 0x34, 0x12 give 0x1234. The header must report 4 bytes,
                    // but only raw[1] and raw[2] are read.
                    value |= (raw[2] & 0x000000FF) <<  8;
                } else {
                    // A bad size clears the flag; the value stays 0.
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
