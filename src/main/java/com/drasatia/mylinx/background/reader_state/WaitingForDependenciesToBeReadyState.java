/*
 * Holding state while the readers aren't ready: it reports UNINITIALIZED and checks the four
 * readers on each readiness event. Once all are ready it moves to ReadyState, or straight to a
 * statistics read if a read-all request came in while it was waiting.
 */
package com.drasatia.mylinx.background.reader_state;

import com.drasatia.mylinx.bluetooth.readers.LinxReader;

import timber.log.Timber;

public class WaitingForDependenciesToBeReadyState extends State {
    private static final String TAG = "WaitDependenciesState";

    public WaitingForDependenciesToBeReadyState(final ReaderStateContext readerStateContext) {
        super(readerStateContext);

        doAfter(new Runnable() {
            @Override
            public void run() {
                readerStateContext.readStateSetter.setReadState(LinxReader.ReadState.UNINITIALIZED);
            }
        });
    }

    private State checkDependencies() {
        boolean areDependenciesReady;

        // The checks short-circuit in the order node info, statistics, event log, time series. If
        // node info is ready but statistics isn't, the event-log and time-series readers are never
        // queried, and their log lines print false.
        boolean isAfterNodeInfo = mReaderStateContext.nodeInfoReader.isReadyToRead();
        Timber.d("onDependencyBecameReady: after node info: " + isAfterNodeInfo);

        boolean isAfterStatistics = isAfterNodeInfo && mReaderStateContext.statisticsReader.isReadyToRead();
        Timber.d("onDependencyBecameReady: after stats: " + isAfterStatistics);

        boolean isAfterEventLog = isAfterStatistics && mReaderStateContext.eventLogReader.isReadyToRead();
        Timber.d("onDependencyBecameReady: after event log: " + isAfterEventLog);

        areDependenciesReady = isAfterEventLog && mReaderStateContext.timeSeriesReader.isReadyToRead();
        Timber.d("onDependencyBecameReady: after time series: " + areDependenciesReady);

        if (areDependenciesReady) {
            if (mReaderStateContext.readAtNextOpportunity)
                return new ReadingStatisticsState(mReaderStateContext);
            else
                return new ReadyState(mReaderStateContext);
        } else {
            return this;
        }
    }

    @Override
    public State onDependencyBecameReady() {
        return checkDependencies();
    }

    @Override
    public State onReadAll() {
        // The request is remembered so that a later onDependencyBecameReady starts the read; if
        // everything is already ready, it starts now.
        mReaderStateContext.readAtNextOpportunity = true;
        return onDependencyBecameReady();
    }
}
