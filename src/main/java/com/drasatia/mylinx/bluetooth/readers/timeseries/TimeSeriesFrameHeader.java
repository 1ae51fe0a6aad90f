/*
 * Output holder that the native frame-header decoder fills: total frame length, body length and
 * raw end anchor.
 */
package com.drasatia.mylinx.bluetooth.readers.timeseries;

import com.drasatia.mylinx.bluetooth.values.Anchor;

public class TimeSeriesFrameHeader {

    int length;
    int bodyLength;
    byte[] endAnchorRaw;

    public TimeSeriesFrameHeader()
    {
        length = 0;
        bodyLength = 0;
        endAnchorRaw = new byte[Anchor.ANCHOR_LENGTH];
    }
}
