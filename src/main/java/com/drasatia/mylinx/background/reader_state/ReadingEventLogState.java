/*
 * Reads one device event log per instance and chains through three log types, error, then general,
 * then configuration, storing each as Base64 in the payload before moving on to the time-series
 * read. The read starts on the shared after-thread, and onEventLogReaderFinished picks the next
 * state from the log type just read.
 */
package com.drasatia.mylinx.background.reader_state;

import android.util.Base64;

import com.drasatia.mylinx.bluetooth.readers.EventLogReader;
import com.drasatia.mylinx.bluetooth.readers.LinxReader;

import timber.log.Timber;

public class ReadingEventLogState extends State {
    /**
     * Log type this instance requested; it is both the payload key and what picks the next log.
     */
    private EventLogReader.TypeOfLog mTypeOfLog;

    public ReadingEventLogState(final ReaderStateContext readerStateContext, EventLogReader.TypeOfLog typeOfLog) {
        super(readerStateContext);
        Timber.d("ReadingEventLogState: with log: " + typeOfLog);

        mTypeOfLog = typeOfLog;

        doAfter(new Runnable() {
            @Override
            public void run() {
                // If the reader isn't ready, the state only logs this, sets no status, and stays
                // until another event arrives.
                if (mReaderStateContext.eventLogReader.isReadyToRead()) {
                    readerStateContext.readStateSetter.setReadState(LinxReader.ReadState.READING);
                    mReaderStateContext.eventLogReader.readEventLog(typeOfLog);
                } else {
                    Timber.e("run: EventLogReader not ready to read.");
                }
            }
        });
    }

    @Override
    public State onDependencyUninitialised() {
        return new WaitingForDependenciesToBeReadyState(mReaderStateContext);
    }

    @Override
    public State onEventLogReaderFinished() {
        if (mReaderStateContext.eventLogReader.getReadState() == LinxReader.ReadState.READ_SUCCEEDED) {
            byte[] rawData = mReaderStateContext.eventLogReader.getData();
            // NO_WRAP keeps the Base64 text on one line; null data adds nothing, but the chain
            // still moves on to the next log.
            if (rawData != null) {
                String base64EncodedString = Base64.encodeToString(rawData, Base64.NO_WRAP);
                mReaderStateContext.payload.events.add(mTypeOfLog.byteValue, base64EncodedString);
            }

            switch (mTypeOfLog) {
                case READ_EVENT_LOG_ERROR:
                    return new ReadingEventLogState(mReaderStateContext, EventLogReader.TypeOfLog.READ_EVENT_LOG_GENERAL);
                case READ_EVENT_LOG_GENERAL:
                    return new ReadingEventLogState(mReaderStateContext, EventLogReader.TypeOfLog.READ_EVENT_LOG_CONFIGURATION);
                case READ_EVENT_LOG_CONFIGURATION:
                    return new ReadingTimeSeriesState(mReaderStateContext);

                default:
                    return new FailedState(mReaderStateContext);
            }
        } else {
            return new FailedState(mReaderStateContext);
        }
    }
}
