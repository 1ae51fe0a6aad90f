package com.drasatia.mylinx.bluetooth.values;

import timber.log.Timber;

public class BTValueReadStatus extends BTValue<Integer> {
    private static final String TAG = "BTValueReadStatus";

    private int parameter = 0; // unsigned integer

    private static final int READ_STATUS_SIZE = 4;
    private static final int READ_STATUS_STARTED = 1;

    public BTValueReadStatus() {
        super(0);
    }

    @Override
    public void clear() {
        super.clear();

        value = 0;

        parameter = 0;
    }

    @Override
    public void decode(byte[] rawValue) {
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

        if ( (multibyteLength != READ_STATUS_SIZE) || ((multibyteLength + 1) != rawValue.length) ) {
            isValid = false;
            Timber.e( "decode: size was wrong." );
            return;
        }

        // Bit 7 of the last payload byte is the started flag, and it is excluded from the
        // parameter below.
        value = (rawValue[4] & 0x80) > 0 ? READ_STATUS_STARTED : 0;

        // This is little-endian with the top bit masked, so the result fits in a non-negative int.
        // For example, payload 10 00 00 80 gives started with parameter 16.
        parameter = (rawValue[1] & 0x000000FF)
                + ((rawValue[2] & 0x000000FF) << 8)
                + ((rawValue[3] & 0x000000FF) << 16)
                + ((rawValue[4] & 0x0000007F) << 24);
    }

    /**
     * When set, the value 1 indicates that the Control function has been started. Otherwise, the
     * function has not been started or has completed.
     * @return Boolean representation of this bit.
     */
    public boolean getReadStarted() {
        return (value == READ_STATUS_STARTED);
    }

    /**
     * The 31-bit parameter below the started flag.
     * @return 31-bit parameter corresponding to this status. Note that this is an unsigned integer
     * stored in a signed integer Java datatype (thus the maximum numerical value is ~2.1 billion).
     */
    public int getParameter() {
        return parameter;
    }

    @Override
    public String toString() {
        return "Read started: " + getReadStarted() + ", " +
                "isValid: " + isValid + ", " +
                "parameter: " + getParameter();
    }
}
