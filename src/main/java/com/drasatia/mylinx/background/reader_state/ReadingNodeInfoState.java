/*
 * Second step of a read pass: reads node info and copies it into the payload's nodes. On success
 * it starts the event-log chain with the error log; any other result ends in FailedState.
 */
package com.drasatia.mylinx.background.reader_state;

import com.drasatia.mylinx.bluetooth.readers.EventLogReader;
import com.drasatia.mylinx.bluetooth.readers.LinxReader;

import timber.log.Timber;

public class ReadingNodeInfoState extends State {
    private static final String TAG = "ReadingNodeInfoState";

    public ReadingNodeInfoState(final ReaderStateContext readerStateContext) {
        super(readerStateContext);

        doAfter(new Runnable() {
            @Override
            public void run() {
                // When the reader isn't ready, nothing is read, logged or reported, and the state
                // waits for the next event.
                if (mReaderStateContext.nodeInfoReader.isReadyToRead()) {
                    mReaderStateContext.nodeInfoReader.readNodeInfo();
                }
            }
        });
    }

    @Override
    public State onDependencyUninitialised() {
        return new WaitingForDependenciesToBeReadyState(mReaderStateContext);
    }

    @Override
    public State onNodeInfoReaderFinished() {
        if (mReaderStateContext.nodeInfoReader.getReadState() == LinxReader.ReadState.READ_SUCCEEDED) {
            Timber.d("onNodeInfoReaderFinished: succeeded");
            // ReadingTimeSeriesState later takes its device id from the nodes filled here, so this
            // step has to come before it.
            mReaderStateContext.payload.nodes.fill(mReaderStateContext.nodeInfoReader.nodesInfo);
            return new ReadingEventLogState(mReaderStateContext, EventLogReader.TypeOfLog.READ_EVENT_LOG_ERROR);
        }

        return new FailedState(mReaderStateContext);
    }
}
