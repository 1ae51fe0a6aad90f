package com.drasatia.mylinx.display;

/**
 * Represents a raw characteristic value that can be decoded into a user-viewable value.
 */
public interface DisplayValueDecoder {

    /**
     * Load saved values.
     * @param rawValue value as a double.
     * @param timeSavedSeconds time the value was saved, as the number of seconds since the epoch.
     * @param strValue string value, if applicable.
     */
    void load(double rawValue, long timeSavedSeconds, String strValue);

    /**
     * Decode the value from a byte buffer.
     * @param raw source byte buffer.
     */
    void decode(byte[] raw);
}
