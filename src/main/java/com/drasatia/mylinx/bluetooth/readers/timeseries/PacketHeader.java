/*
 * Holds a CRC-16 value, a length and a timestamp in seconds; the no-argument constructor sets all
 * three to zero.
 */
package com.drasatia.mylinx.bluetooth.readers.timeseries;

public class PacketHeader {

    public static final int HEADER_LENGTH = 7;

    int crc16;
    int length;
    long timestampSeconds;

    public PacketHeader()
    {
        crc16 = 0;
        length = 0;
        timestampSeconds = 0;
    }

    public PacketHeader(int crc16, int length, long timestampSeconds)
    {
        this.crc16 = crc16;
        this.length = length;
        this.timestampSeconds = timestampSeconds;
    }
}
