/*
 * Asks the device for one of three event logs by building a read-control buffer whose first byte
 * is the chosen log's code and passing it to the BinaryDataReader base class, together with this
 * class's own finish and state-change broadcast actions.
 */
package com.drasatia.mylinx.bluetooth.readers;

import android.content.Context;

import com.drasatia.mylinx.bluetooth.services.NotifyReadServiceMonitor;
import com.drasatia.mylinx.bluetooth.values.BTValueReadControl;

import timber.log.Timber;

public class EventLogReader extends BinaryDataReader {

    private static final String TAG = "EventLogReader";

    /**
     * Each constant holds its BTValueReadControl code narrowed to a byte, so only the low eight
     * bits of that code are written into the control buffer.
     */
    public enum TypeOfLog
    {
        READ_EVENT_LOG_ERROR(BTValueReadControl.TYPE_FUNCTION_READ_EVENT_LOG_ERROR),
        READ_EVENT_LOG_GENERAL(BTValueReadControl.TYPE_FUNCTION_READ_EVENT_LOG_GENERAL),
        READ_EVENT_LOG_CONFIGURATION(BTValueReadControl.TYPE_FUNCTION_READ_EVENT_LOG_CONFIGURATION);

        public final byte byteValue;
        TypeOfLog(int value) {
            byteValue = (byte)value;
        }
    }


    public EventLogReader(Context context, NotifyReadServiceMonitor monitor)
    {
        super(context, monitor, BROADCAST_READ_FINISHED, BROADCAST_READ_STATE_CHANGED);
    }

    /**
     * Reads the given kind of event log.
     */
    public void readEventLog(final TypeOfLog log){
        // Any data held from an earlier read is cleared through clearData before the new request
        // is built.
        clearData();
        // First byte selects the log type, the rest stay zero
        byte[] data = new byte[BTValueReadControl.READ_CONTROL_SIZE];
        for (int i = 1; i < data.length; i++) {
            data[i] = 0;
        }
        data[0] = log.byteValue;
        Timber.e("Read event log reader");
        // Whether the request starts while another read is running is decided by readDataIfNotBusy
        // in the base class.
        readDataIfNotBusy(data);
    }

    /**
     * Adds a log line and leaves the finish handling to the base class.
     */
    @Override
    protected void readFinished(boolean success) {
        Timber.d("readFinished: ");
        super.readFinished(success);
    }

    //Broadcasts
    public static final String BROADCAST_READ_FINISHED = "com.drasatia.mylinx.bluetooth.readers.EventLogReader.BROADCAST_READ_FINISHED";
    public static final String BROADCAST_READ_STATE_CHANGED = "com.drasatia.mylinx.bluetooth.readers.EventLogReader.BROADCAST_READ_STATE_CHANGED";
}
