/*
 * Shared context handed to every reader state, holding the readers, the status callback and the
 * payload filled across one read pass, so the data survives each state transition.
 */
package com.drasatia.mylinx.background.reader_state;

import android.content.Context;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.mylinx.bluetooth.readers.EventLogReader;
import com.drasatia.mylinx.bluetooth.readers.LinxReader;
import com.drasatia.mylinx.bluetooth.readers.NodeInfoReader;
import com.drasatia.mylinx.bluetooth.readers.StatisticsReader;
import com.drasatia.mylinx.bluetooth.readers.timeseries.TimeSeriesReader;
import com.drasatia.mylinx.send.Payload;

public class ReaderStateContext {
    /**
     * These start null and the states dereference them without null checks, so they need setting
     * before any state runs.
     */
    public Context context = null;
    public BleController bleController = null;
    public ReadStateSetter readStateSetter = null;

    public EventLogReader eventLogReader = null;
    public NodeInfoReader nodeInfoReader = null;
    /**
     * Remembers a read request made while the readers weren't ready; ReadingStatisticsState clears
     * it when its read starts.
     */
    public boolean readAtNextOpportunity = false;
    public StatisticsReader statisticsReader = null;
    public TimeSeriesReader timeSeriesReader = null;

    public Payload payload = new Payload();

    public interface ReadStateSetter {
        void setReadState(LinxReader.ReadState readState);
    }
}
