package com.drasatia.mylinx.bluetooth.values;

import timber.log.Timber;

/**
 * The BTValue for the Error State characteristic
 */
public class BTValueErrorState extends BTValue<Integer> {
    private static final String TAG = "BTValueErrorState";

    private int mSubcode = 0;

    private int mVersion = 0;

    public BTValueErrorState() {
        super(0);
    }

    @Override
    public void clear() {
        super.clear();

        value = 0;

        mSubcode = 0;
        mVersion = 0;
    }

    @Override
    public void decode(byte[] rawValue) {
        // Each exit path below leaves isValid false unless every check passes.
        isValid = false;
        this.rawValue = rawValue;

        if ( (rawValue == null) || (rawValue.length <= 0) ) {
            Timber.e( "decode: MBV bytes null." );
            return;
        }

        value = 0;

        isValid = multibyteValidFlagIsSet(rawValue[0]);

        if (!isValid) {
            Timber.e("decode: MBV invalid.");
            return;
        }

        int multibyteLength = multibyteSize(rawValue[0]);
        Timber.d( "decode: MBV size: " + multibyteLength);

        // The header must say 4, and the array must be exactly header plus 4 bytes.
        if ( (multibyteLength != 4) || ((multibyteLength + 1) != rawValue.length) ) {
            isValid = false;
            Timber.e( "decode: size was wrong." );
            return;
        }

        // Payload order is version, code, subcode. The fourth payload byte is not read.
        mVersion = rawValue[1] & 0xFF;
        value = rawValue[2] & 0xFF;
        mSubcode = rawValue[3] & 0xFF;
    }

    /**
     * The Error Code.
     * @return Error Code enum is returned as the integer representation.
     */
    public int getCode() {
        return value;
    }

    /**
     * The Error Subcode.
     * @return Error Subcode integer
     */
    public int getSubcode() {
        return mSubcode;
    }

    /**
     * The version of the Service which produced the Error Code.
     * @return Integer version.
     */
    public int getVersion() {
        return mVersion;
    }

    @Override
    public String toString() {
        return "Error code: " + value + ", " +
                "subcode: " + mSubcode +  ", " +
                "isValid: " + isValid +  ", " +
                "verison: " + mVersion;
    }
}
