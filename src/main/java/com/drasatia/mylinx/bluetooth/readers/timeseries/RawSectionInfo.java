/*
 * Collects the frame bodies of consecutive frames that share one slot, together with the first and
 * last data index they cover, until they are joined into one Section.
 */
package com.drasatia.mylinx.bluetooth.readers.timeseries;

import java.util.List;

public class RawSectionInfo {

    long slot;
    List<byte[]> frameBodies;
    int start;
    int end;

    public RawSectionInfo(long slot,
                          List<byte[]> frameBodies,
                          int start,
                          int end)
    {
        this.slot = slot;
        this.frameBodies = frameBodies;
        this.start = start;
        this.end = end;
    }
}
