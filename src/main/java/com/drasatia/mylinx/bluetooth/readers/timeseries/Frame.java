/*
 * Pairs one decoded time-series frame header with the body bytes that follow it.
 */
package com.drasatia.mylinx.bluetooth.readers.timeseries;

public class Frame {

    TimeSeriesFrameHeader header;
    byte[] body;

    public Frame(TimeSeriesFrameHeader header, byte[] body)
    {
        this.header = header;
        this.body = body;
    }
}
