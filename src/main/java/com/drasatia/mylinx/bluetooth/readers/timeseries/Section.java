/*
 * Holds one slot's joined frame bodies and the first and last data index they cover, as built by
 * the time-series reader.
 */
package com.drasatia.mylinx.bluetooth.readers.timeseries;

public class Section {
    public long slot;
    public int start;
    public int end;
    public byte[] packetData;

    public Section(long slot,
                   int start,
                   int end,
                   byte[] packetData)
    {
        this.slot = slot;
        this.start = start;
        this.end = end;
        this.packetData = packetData;
    }
}
