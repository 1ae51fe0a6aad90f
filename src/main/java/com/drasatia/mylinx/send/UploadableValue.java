package com.drasatia.mylinx.send;

import com.drasatia.mylinx.bluetooth.values.BTValue;

import java.util.UUID;

//This is the generic container for holding the data and uuid for a piece of persistence that can
// be uploaded
// to the server.

public class UploadableValue<T extends BTValue> {
    public UUID uuid;
    public T value;

    public UploadableValue(UUID guid, T baseType) {
        uuid = guid;
        value = baseType;
    }
}
