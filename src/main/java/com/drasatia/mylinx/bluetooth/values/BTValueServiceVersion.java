/*
 * Decodes a two-byte service version, minor byte first, into major, minor and a combined value.
 */
package com.drasatia.mylinx.bluetooth.values;

import timber.log.Timber;

public class BTValueServiceVersion extends BTValueRaw {
    private static final String TAG = "BTValueServiceVersion";

    /**
     * Both stay -1 until a two-byte decode succeeds.
     */
    private int mMajor = -1;
    private int mMinor = -1;

    @Override
    public void clear() {
        super.clear();
        value = 0;
    }

    @Override
    public void decode(byte[] rawValue) {
        isValid = false;
        this.rawValue = rawValue;

        if ((rawValue == null)) {
            Timber.e( "decode: Service version bytes null." );
            return;
        }

        if (rawValue.length != 2 ) {
            Timber.e( "decode: Service version wrong size (" + rawValue.length + ")." );
            return;
        }

        isValid = true;

        mMinor = rawValue[0] & 0xFF;
        mMajor = rawValue[1] & 0xFF;
        // Major fills the high byte, so bytes 03 02 give major 2, minor 3 and value 0x0203, that
        // is 515.
        value = (mMajor << 8) + mMinor;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }
}
