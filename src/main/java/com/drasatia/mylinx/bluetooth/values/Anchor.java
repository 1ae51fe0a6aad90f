/*
 * Holds a six-byte position made of a 32-bit slot and a 16-bit data index, both decoded
 * little-endian from the raw bytes, and orders positions by slot first and data index second.
 */
package com.drasatia.mylinx.bluetooth.values;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Objects;

import timber.log.Timber;

public class Anchor {
    private static final String TAG = "Anchor";

    public static final int ANCHOR_LENGTH = 6;

    public long slot = 0;
    public int dataIndex = 0;
    public byte[] rawValue;

    public Anchor() {
        rawValue = new byte[ANCHOR_LENGTH];

        for (int i=0; i<ANCHOR_LENGTH; i++) {
            rawValue[i] = 0;
        }
    }

    /**
     * Input that is not exactly six bytes is logged and leaves slot and dataIndex at 0 with an
     * all-zero rawValue; the caller's array is copied, not kept.
     */
    public Anchor(byte[] rawValue) {
        this.rawValue = new byte[ANCHOR_LENGTH];

        if (rawValue.length != ANCHOR_LENGTH) {
            Timber.e( TAG + ": Data wrong size.");
            return;
        }

        System.arraycopy(rawValue, 0, this.rawValue, 0, ANCHOR_LENGTH);

        // Each byte is masked to 0–255 and the upper ones are widened to long before shifting, so
        // a top byte of 0x80 or more stays positive; bytes 01 00 00 00 02 00 give slot 1 and
        // dataIndex 2.
        slot = (0x000000FF & this.rawValue[0])
                + ((long) (0x000000FF & this.rawValue[1]) << 8)
                + ((long) (0x000000FF & this.rawValue[2]) << 16)
                + ((long) (0x000000FF & this.rawValue[3]) << 24);

        dataIndex = (0x000000FF & this.rawValue[4])
                + ((0x000000FF & this.rawValue[5]) << 8);
    }

    /**
     * With equal slots the data index decides, so slot 5 index 3 is greater than slot 5 index 2
     * but not greater than slot 6 index 0.
     */
    public boolean isGreaterThan(Anchor anchor) {
        return ( (this.slot > anchor.slot) || ((this.slot == anchor.slot) && (this.dataIndex > anchor.dataIndex)) );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Anchor anchor = (Anchor) o;
        return slot == anchor.slot &&
                dataIndex == anchor.dataIndex &&
                Arrays.equals(rawValue, anchor.rawValue);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(slot, dataIndex);
        result = 31 * result + Arrays.hashCode(rawValue);
        return result;
    }

    public String toString() {
        Integer[] rawValueIntegers = new Integer[ANCHOR_LENGTH];
        for (int i=0; i<ANCHOR_LENGTH; i++) {
            rawValueIntegers[i] = 0x000000FF & rawValue[i];
        }
        String rawString = TextUtils.join(", ", rawValueIntegers);

        return "slot: " + slot + ", " +
                "dataIndex: " + dataIndex + ", " +
                "rawValue: [" + rawString + "]";
    }

    public static byte[] rawBlank() {
        return new byte[ANCHOR_LENGTH];
    }
}
