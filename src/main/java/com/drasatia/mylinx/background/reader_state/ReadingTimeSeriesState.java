/*
 * Last read step: reads time-series data for the device id found in the payload's node info. On
 * success it stores the sections with the reader's last good read anchor and moves to
 * SucceededState; otherwise it moves to FailedState.
 */
package com.drasatia.mylinx.background.reader_state;

import com.drasatia.mylinx.bluetooth.readers.LinxReader;
import com.drasatia.mylinx.bluetooth.readers.timeseries.Section;

import java.util.List;

import timber.log.Timber;

public class ReadingTimeSeriesState extends State {
    public ReadingTimeSeriesState(final ReaderStateContext readerStateContext) {
        super(readerStateContext);

        doAfter(new Runnable() {
            @Override
            public void run() {
                if (mReaderStateContext.timeSeriesReader.isReadyToRead()) {
                    readerStateContext.readStateSetter.setReadState(LinxReader.ReadState.READING);
                    // The device id comes from the payload nodes that ReadingNodeInfoState filled
                    // earlier in the same pass.
                    String deviceId = readerStateContext.payload.nodes.getDeviceId();
                    mReaderStateContext.timeSeriesReader.read(deviceId);
                } else {
                    Timber.e("run: TimeSeriesReader not ready to read.");
                }
            }
        });
    }

    @Override
    public State onDependencyUninitialised() {
        return new WaitingForDependenciesToBeReadyState(mReaderStateContext);
    }

    @Override
    public State onTimeSeriesReaderFinished() {
        if (mReaderStateContext.timeSeriesReader.getReadState() == LinxReader.ReadState.READ_SUCCEEDED) {
            List<Section> timeSeriesData = mReaderStateContext.timeSeriesReader.getTimeSeriesData();
            // The sections and anchor are taken only after a successful read, so a failed read
            // leaves payload.timeSeries untouched.
            byte[] anchor = mReaderStateContext.timeSeriesReader.getLastGoodReadAnchor();
            mReaderStateContext.payload.timeSeries.fill(timeSeriesData, anchor);
            return new SucceededState(mReaderStateContext);
        }

        return new FailedState(mReaderStateContext);
    }
}
