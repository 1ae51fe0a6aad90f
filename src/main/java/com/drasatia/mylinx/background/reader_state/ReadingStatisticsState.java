/*
 * First step of every read pass: reads the uploadable statistics and stores them in the payload.
 * On success it hands over to ReadingNodeInfoState, otherwise to FailedState.
 */
package com.drasatia.mylinx.background.reader_state;

import com.drasatia.mylinx.bluetooth.readers.LinxReader;

public class ReadingStatisticsState extends State {
    public ReadingStatisticsState(final ReaderStateContext readerStateContext) {
        super(readerStateContext);

        doAfter(new Runnable() {
            @Override
            public void run() {
                if (mReaderStateContext.statisticsReader.isReadyToRead()) {
                    // The pending request is consumed and the payload emptied only when the reader
                    // is ready; this clear also covers passes entered from FailedState or
                    // SucceededState, whose onReadAll doesn't clear.
                    mReaderStateContext.readAtNextOpportunity = false;
                    mReaderStateContext.payload.clear();
                    readerStateContext.readStateSetter.setReadState(LinxReader.ReadState.READING);
                    mReaderStateContext.statisticsReader.readUploadableStatistics();
                }
            }
        });
    }

    @Override
    public State onDependencyUninitialised() {
        return new WaitingForDependenciesToBeReadyState(mReaderStateContext);
    }

    @Override
    public State onStatisticsReaderFinishedUploadRead() {
        if (mReaderStateContext.statisticsReader.getReadState() == LinxReader.ReadState.READ_SUCCEEDED) {
            mReaderStateContext.payload.stats.fill(mReaderStateContext.statisticsReader.uploadableValues);
            return new ReadingNodeInfoState(mReaderStateContext);
        }

        return new FailedState(mReaderStateContext);
    }
}
