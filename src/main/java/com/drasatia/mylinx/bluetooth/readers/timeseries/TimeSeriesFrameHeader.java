package com.drasatia.mylinx.bluetooth.readers.timeseries;

/**
 * Filled in by native decoding. A length or bodyLength of zero means the frame could not be
 * decoded.
 */
public class TimeSeriesFrameHeader {

    int length;
    int bodyLength;
    byte[] endAnchorRaw;

    public TimeSeriesFrameHeader()
    {
        length = 0;
        bodyLength = 0;
        // Six bytes, the same size as the raw anchor kept as the last good read anchor.
        endAnchorRaw = new byte[6];
    }
}
