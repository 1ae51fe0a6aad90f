package com.drasatia.mylinx.bluetooth.values;

import timber.log.Timber;

/**
 * Defines an BTValue that is a unsigned, 32 bit integer.
 */
public class BTValueUInt32 extends BTValue<Long> {

    //region Fields

    /**
     * The name for the class used in log messages.
     */
    private static final String TAG = "BTValueUInt32";

    //endregion
    //region constructor

    /**
     * Defines a BTValue that is a unsigned, 32 bit integer.
     */
    public BTValueUInt32() {
        // A Long, because unsigned 32-bit values above Integer.MAX_VALUE do not fit an int.
        super((long) 0);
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
        value = (long) 0;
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
            value = (long) 0;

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
                    value = (long) (raw[1] & 0x000000FF);
                    // Each byte is widened to long before the shift, so a top byte of 0xFF gives
                    // 4,278,190,080 and not a negative number.
                    value += ((long) (raw[2] & 0x000000FF) << 8);
                    value += ((long) (raw[3] & 0x000000FF) << 16);
                    value += ((long) (raw[4] & 0x000000FF) << 24);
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
