package com.drasatia.mylinx.bluetooth.services;

import com.drasatia.mylinx.bluetooth.UUIDs;

/**
 * Handles the access (read and write) to a system service.  Handles the asynchronous calls such as read, write,
 * lock, and setting characteristic notification handler.
 *
 */
public class StatisticsServiceMonitor extends ServiceMonitor {
    public StatisticsServiceMonitor(StatisticsService service) {
        super(service);
    }

    /**
     * Read the tail anchor value and return the value in the callback when the value is read.
     * @param callback Object that implements the ReadCallback interface to deal with results of get tail anchor.
     */
    public void readTailAnchor(ReadCallback callback) {
        // The read is coalesced with any read of the tail anchor already pending, and the callback
        // gets the raw bytes.
        readCharacteristic(UUIDs.StatisticsService.Characteristics.timeSeriesTailAnchor, callback);
    }

    /**
     * Read the head anchor value and return the value in the callback when the value is read.
     * @param callback Object that implements the ReadCallback interface to deal with results of get head anchor.
     */
    public void readHeadAnchor(ReadCallback callback) {
        readCharacteristic(UUIDs.StatisticsService.Characteristics.timeSeriesHeadAnchor, callback);
    }

}
