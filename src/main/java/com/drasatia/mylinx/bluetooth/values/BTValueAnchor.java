/*
 * Decodes a seven-byte anchor message: a multibyte header that must carry the valid flag and size
 * six, followed by the six Anchor bytes.
 */
package com.drasatia.mylinx.bluetooth.values;

import java.util.Arrays;

import timber.log.Timber;

public class BTValueAnchor extends BTValue<Anchor> {
    private static final String TAG = "BTValueAnchor";

    public BTValueAnchor() {
        super(new Anchor());
    }

    @Override
    public void clear() {
        super.clear();
        // Replaces the anchor with a zeroed one so no earlier position survives clear.
        value = new Anchor();
    }

    @Override
    public void decode(byte[] rawValue) {
        isValid = false;

        if ( (rawValue == null) || (rawValue.length != 7) ) {
            Timber.e( "decode: Anchor bytes null or wrong length" );
            return;
        }

        isValid = multibyteValidFlagIsSet(rawValue[0]);
        int multibyteLength = multibyteSize(rawValue[0]);

        // A rejected header keeps the previous anchor in value; only isValid goes false.
        if (!isValid || multibyteLength != Anchor.ANCHOR_LENGTH) {
            isValid = false;
            Timber.e( "decode: size in MBV was wrong (" + Integer.toString(multibyteLength) + "." );
            return;
        }

        isValid = true;
        byte[] anchorBytes = Arrays.copyOfRange(rawValue, 1, 7);
        value = new Anchor(anchorBytes);
    }
}
