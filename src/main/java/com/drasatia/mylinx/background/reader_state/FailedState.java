/*
 * Terminal failure state of a read pass: it reports READ_FAILED once installed, falls back to
 * waiting if a dependency is lost, and starts a fresh pass at statistics when another read-all
 * request arrives.
 */
package com.drasatia.mylinx.background.reader_state;

import com.drasatia.mylinx.bluetooth.readers.LinxReader;

public class FailedState extends State {
    public FailedState(final ReaderStateContext readerStateContext) {
        super(readerStateContext);

        doAfter(new Runnable() {
            @Override
            public void run() {
                // Reported on the after-thread, so the status is set after the transition returns.
                readerStateContext.readStateSetter.setReadState(LinxReader.ReadState.READ_FAILED);
            }
        });
    }

    @Override
    public State onDependencyUninitialised() {
        return new WaitingForDependenciesToBeReadyState(mReaderStateContext);
    }

    @Override
    public State onReadAll() {
        // The payload isn't cleared here; ReadingStatisticsState empties it when its read actually
        // starts.
        return new ReadingStatisticsState(mReaderStateContext);
    }
}
