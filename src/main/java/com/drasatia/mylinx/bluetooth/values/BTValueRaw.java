/*
 * Decodes a single-byte characteristic into an unsigned integer.
 */
package com.drasatia.mylinx.bluetooth.values;

import timber.log.Timber;

public class BTValueRaw extends BTValue<Integer> {
    private static final String TAG = "BTValueRaw";

    public BTValueRaw() {
        super(0);
    }

    @Override
    public void clear() {
        super.clear();
        value = 0;
    }

    @Override
    public void decode(byte[] rawValue) {
        isValid = false;

        // Anything but exactly one byte is rejected, leaving value unchanged; a byte of 0xFF
        // becomes 255 rather than -1.
        if ((rawValue == null) || (rawValue.length != 1)) {
            Timber.e( "decode: raw value did not have correct bytes." );
            return;
        }

        isValid = true;

        value = (rawValue[0] & 0xFF);
    }
}
