/*
 * Base for decoded characteristic values: each subclass fills value, isValid and sometimes
 * rawValue in decode, and clear resets validity.
 */
package com.drasatia.mylinx.bluetooth.values;

public abstract class BTValue<T> {
    public T value;
    public Boolean isValid = false;
    public byte[] rawValue = null;

    public BTValue(T newValue) {
        value = newValue;
    }

    public BTValue(T newValue, Boolean isValid) {
        this.isValid = isValid;
        value = newValue;
    }

    public void clear() {
        isValid = false;
        rawValue = null;
    }

    public abstract void decode(byte[] newValue);

    /**
     * The low nibble of a multibyte header is the payload size and bit 7 is its valid flag, so a
     * header of 0x84 means four valid bytes follow.
     */
    protected int multibyteSize(byte multibyteVariable) {
        return multibyteVariable & 0x0F;
    }

    protected Boolean multibyteValidFlagIsSet(byte multibyteVariable) {
        return (multibyteVariable & 0x80) > 0;
    }

    @Override
    public String toString() {
        return value + ", isValid: " + isValid;
    }
}
