/*
 * Pairs a characteristic UUID with its BTValue; both fields are public and mutable.
 */
package com.drasatia.mylinx.display;

import com.drasatia.mylinx.bluetooth.values.BTValue;

import java.util.UUID;

public class DisplayableCharacteristic<T extends BTValue> {
    public UUID uuid;
    public T value;

    public DisplayableCharacteristic(UUID uuid, T value) {
        this.uuid = uuid;
        this.value = value;
    }
}
