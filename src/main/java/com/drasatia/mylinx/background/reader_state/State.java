package com.drasatia.mylinx.background.reader_state;

import com.drasatia.mylinx.send.Payload;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Base state; every event handler returns the next state, and the default keeps the current one,
 * so unhandled events are ignored.
 */
public class State {
    protected static final String TAG = "State";

    protected final ReaderStateContext mReaderStateContext;

    /** The one thread that runs every state's doAfter work, in the order it was handed over. */
    private static final ExecutorService sAfterThread = Executors.newSingleThreadExecutor();

    public State(ReaderStateContext readerStateContext) {
        mReaderStateContext = readerStateContext;
        Timber.d("BGRState: creating " + this.getClass().getSimpleName());
    }

    /**
     * Runs on the shared after-thread without delay, so constructor side effects happen after the
     * caller has installed the new state, and those of an older state before a newer one's.
     */
    protected void doAfter(final Runnable runnable) {
        sAfterThread.execute(runnable);
    }

    public Payload getPayload() {
        return mReaderStateContext.payload;
    }

    /**
     * Default handlers return this so subclasses override only the events they react to.
     */
    public State onDependencyBecameReady() { return this; }
    public State onDependencyUninitialised() { return this; }
    public State onEventLogReaderFinished() { return this; }
    public State onEventLogReaderReading() {
        return this;
    }
    public State onNodeInfoReaderFinished() { return this; }
    public State onNodeInfoReaderReading() {
        return this;
    }
    public State onReadAll() { return this; }
    public State onStatisticsReaderFinishedUploadRead() { return this; }
    public State onStatisticsReaderReading() {
        return this;
    }
    public State onTimeSeriesReaderFinished() { return this; }
    public State onTimeSeriesReaderReading() {
        return this;
    }
}
