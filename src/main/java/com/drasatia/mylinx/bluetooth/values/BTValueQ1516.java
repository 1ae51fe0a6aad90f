/*
 * Reads a 32-bit fixed-point number with 16 fraction bits and keeps its double form beside the
 * integer.
 */
package com.drasatia.mylinx.bluetooth.values;

public class BTValueQ1516 extends BTValueUInt32 {
    private static final String TAG = "BTValueQ1516";

    private double mFloating = 0.0;

    @Override
    public void clear() {
        super.clear();

        mFloating = 0.0;
    }

    @Override
    public void decode(byte[] rawValue) {
        super.decode(rawValue);

        if (isValid) {
            // Scaling by 2^-16 turns 98304 (0x00018000) into 1.5; when decoding fails the previous
            // floating value is kept.
            double powerOfTwo = Math.pow(2.0, -16.0);
            mFloating = value*powerOfTwo;
        }
    }

    public double getFloating() {
        return mFloating;
    }

    @Override
    public String toString() {
        return mFloating + ", " +
                "isValid: " + isValid + ", " +
                "integer: " + value;
    }
}
