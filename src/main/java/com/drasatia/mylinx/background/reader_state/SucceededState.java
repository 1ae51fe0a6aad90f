/*
 * Reached after the time series is stored: it reports READ_SUCCEEDED, and the completed payload
 * stays in the context, available through getPayload until a new pass clears it.
 */
package com.drasatia.mylinx.background.reader_state;

import com.drasatia.mylinx.bluetooth.readers.LinxReader;

public class SucceededState extends State {
    public SucceededState(final ReaderStateContext readerStateContext) {
        super(readerStateContext);

        doAfter(new Runnable() {
            @Override
            public void run() {
                readerStateContext.readStateSetter.setReadState(LinxReader.ReadState.READ_SUCCEEDED);
            }
        });
    }

    @Override
    public State onDependencyUninitialised() {
        return new WaitingForDependenciesToBeReadyState(mReaderStateContext);
    }

    @Override
    public State onReadAll() {
        // A new request restarts the pass at statistics without clearing the payload here.
        return new ReadingStatisticsState(mReaderStateContext);
    }
}
