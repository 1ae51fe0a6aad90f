/*
 * Idle state with all readers ready: it reports READY, and a read-all request empties the payload
 * and starts a pass at ReadingStatisticsState.
 */
package com.drasatia.mylinx.background.reader_state;

import com.drasatia.mylinx.bluetooth.readers.LinxReader;

public class ReadyState extends State {

    public ReadyState(final ReaderStateContext readerStateContext) {
        super(readerStateContext);

        doAfter(new Runnable() {
            @Override
            public void run() {
                readerStateContext.readStateSetter.setReadState(LinxReader.ReadState.READY);
            }
        });
    }

    @Override
    public State onDependencyUninitialised() {
        return new WaitingForDependenciesToBeReadyState(mReaderStateContext);
    }

    @Override
    public State onReadAll() {
        // Emptied at once on the caller's thread; ReadingStatisticsState clears it again when its
        // read starts.
        mReaderStateContext.payload.clear();
        return new ReadingStatisticsState(mReaderStateContext);
    }
}
