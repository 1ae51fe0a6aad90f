/*
 * Keeps the device clock in step with the phone through the time sync service, as a chain of
 * Bluetooth writes and reads in which each step starts from the previous callback. It writes 0x01
 * to Request Current Time, polls that characteristic until it reads 0, reads Current Time, and,
 * for service major version 3 or later with a gap over three minutes, writes the phone's time to
 * Set Current Time and checks that the result reads 0x01. Any failed step ends the sync with
 * readFinished(false). A sync starts whenever the reader becomes ready, and a busy reader queues
 * one for startNextRead.
 */
package com.drasatia.mylinx.bluetooth.readers;

import android.content.Context;
import android.os.CountDownTimer;

import com.drasatia.mylinx.bluetooth.services.ServiceMonitor;
import com.drasatia.mylinx.bluetooth.services.TimeSyncServiceMonitor;
import com.drasatia.mylinx.bluetooth.values.BTValueRaw;
import com.drasatia.mylinx.bluetooth.values.BTValueServiceVersion;
import com.drasatia.mylinx.bluetooth.values.BTValueTimestamp5Byte;
import com.drasatia.mylinx.bluetooth.values.BTValueUInt8;

import java.util.Date;

import timber.log.Timber;

public class TimeSyncer extends LinxReader {
    private static final String TAG = "TimeSyncer";

    public static final String BROADCAST_READ_FINISHED =
            "com.drasatia.mylinx.bluetooth.readers.TimeSyncer.BROADCAST_READ_FINISHED";
    public static final String BROADCAST_READ_STATE_CHANGED =
            "com.drasatia.mylinx.bluetooth.readers.TimeSyncer.BROADCAST_READ_STATE_CHANGED";

    /**
     * The only Set Current Time Result value counted as success; any other value fails the sync.
     */
    private static final int SET_CURRENT_TIME_RESULT_SUCCESS = 0x01;
    /**
     * The poll for a cleared Request Current Time gives up after REQUEST_TIMEOUT_PERIOD and tries
     * one read per tick, so about 10 attempts in 2 seconds, fewer when a read spans several ticks.
     */
    private static final long REQUEST_TIMEOUT_PERIOD = 2000; // 2 seconds in milliseconds
    private static final long REQUEST_TIMEOUT_TICK = 200; // 200ms ticks to look for the request to reset.

    private TimeSyncServiceMonitor mTimeSyncServiceMonitor;

    /**
     * The running poll timer, or null when none runs; replies compare against it to tell whether
     * their own timer is still the live one.
     */
    private CountDownTimer mConfirmationTimer = null;
    /**
     * True while a Request Current Time read is in flight, so a tick never stacks a second read on
     * top of the first.
     */
    private boolean mReadingRequestCurrentTime = false;

    /**
     * Example: a device 200,000 ms behind the phone gives a delta of +200,000, over the threshold,
     * so the time is written; a device 120 s ahead gives -120,000, whose absolute value is below
     * it, so the sync finishes without writing.
     */
    private static final long TIME_DELTA_THRESHOLD_MS = (60 * 3 * 1000); //180,000 ms, 3 minutes
    /**
     * Compared with the major version only: 2.9 is refused, 3.0 accepted.
     */
    private static final int MIN_SUPPORTED_SERVICE_VERSION_FOR_SET_TIME = 3;

    public TimeSyncer(Context context, TimeSyncServiceMonitor timeSyncServiceMonitor) {
        super(BROADCAST_READ_FINISHED, BROADCAST_READ_STATE_CHANGED, context);

        mTimeSyncServiceMonitor = timeSyncServiceMonitor;
        mTimeSyncServiceMonitor.addReaderCallback(new ServiceMonitor.ReaderCallback() {
            @Override
            public void onServiceReadyStateChanged(boolean isServiceReady) {
                Timber.d("onServiceReadyStateChanged: " + isServiceReady);

                if (isServiceReady)
                    onReaderBecameReadyToRead();
                else
                    setReadState(ReadState.UNINITIALIZED, READ_KIND_DEFAULT);
            }
        });
    }

    /**
     * Each time the reader becomes ready, a sync starts right away after the base-class handling.
     */
    @Override
    protected void onReaderBecameReadyToRead() {
        super.onReaderBecameReadyToRead();

        syncTime();
    }

    @Override
    public void clearData() {

    }

    /**
     * Starts the chain at step 1, setting the state to READING itself once readiness is confirmed;
     * a not-ready reader queues the default kind instead.
     */
    public void syncTime() {
        Timber.d("syncTime");

        if (!isReadyToRead()) {
            Timber.e("readTime: Was not ready to read.");
            queueReadRequest(READ_KIND_DEFAULT);
            return;
        }

        setReadState(ReadState.READING, READ_KIND_DEFAULT);

        //Step 1 is to write true to Request Current Time.
        mTimeSyncServiceMonitor.writeRequestCurrentTime((byte) 0x01, new ServiceMonitor.WriteCallback() {
            @Override
            public void onCharacteristicWritten(String writtenUUID, boolean isSuccessful) {
                //Step 2 is to read back and wait for the Request Current Time to be cleared.
                if (isSuccessful)
                    waitForRequestCurrentTimeToResetThenSetTime();
                else
                    readFinished(false);
            }
        });
    }

    /**
     * The decoded time is taken from the monitor's getter, not from the callback bytes, and the
     * reply's UUID is not checked here.
     */
    private void readCurrentTimeThenSetTime() {
        //Step 4 is to read back the Current Time.
        mTimeSyncServiceMonitor.readCurrentTime(new ServiceMonitor.ReadCallback() {
            @Override
            public void onCharacteristicRead(String readUUID, boolean success, byte[] characteristicData) {
                if (success) {
                    //Step 5 is to query if our current time differs enough to set the time.
                    BTValueTimestamp5Byte currentTime = mTimeSyncServiceMonitor.getCurrentTime();
                    if (currentTime.isValid) {
                        Timber.d("onCharacteristicRead: Current Time: " + currentTime);
                        setTimeIfThresholdExceeded(currentTime.value);
                    } else {
                        Timber.e("onCharacteristicRead: Current Time was invalid.");
                        readFinished(false);
                    }
                } else {
                    Timber.e("onCharacteristicRead: read of Current Time failed.");
                    readFinished(false);
                }
            }
        });
    }

    /**
     * Takes the phone time at the moment of the write rather than the time used in the comparison,
     * so the delay of the earlier reads does not end up in the written value.
     */
    private void setTime() {
        //Prepare the current timestamp.
        byte[] encodedArray = BTValueTimestamp5Byte.encode(new Date());

        //Step 6 is to immediately write our current time.
        mTimeSyncServiceMonitor.writeSetCurrentTime(encodedArray, new ServiceMonitor.WriteCallback() {
            @Override
            public void onCharacteristicWritten(String writtenUUID, boolean isSuccessful) {
                if (isSuccessful) {
                    //Step 7 is to read the immediate result to ensure it is success.
                    mTimeSyncServiceMonitor.readSetCurrentTimeResult(new ServiceMonitor.ReadCallback() {
                        @Override
                        public void onCharacteristicRead(String readUUID, boolean success, byte[] characteristicData) {
                            // Only a successful read with a valid result equal to 0x01 reaches the
                            // early return; every other path falls through to the single
                            // readFinished(false) at the end of this callback.
                            if (success) {
                                BTValueUInt8 setCurrentTimeResult = mTimeSyncServiceMonitor.getSetCurrentTimeResult();
                                if (setCurrentTimeResult.isValid) {
                                    if (setCurrentTimeResult.value.intValue() == SET_CURRENT_TIME_RESULT_SUCCESS) {
                                        //Step 7 was successful.
                                        Timber.d("onCharacteristicRead: Set Current Time Result indicates success.");
                                        readFinished(true);
                                        return;
                                    } else {
                                        Timber.e("onCharacteristicRead: Set Current Time Result indicated failed with " + setCurrentTimeResult.value);
                                    }
                                } else {
                                    Timber.e("onCharacteristicRead: Read value of Set Current Time Result was invalid.");
                                }
                            } else {
                                Timber.e("onCharacteristicRead: Failed to read Set Current Time Result");
                            }
                            readFinished(false);
                        }
                    });
                } else {
                    Timber.e("onCharacteristicWritten: Failed to write Set Current Time.");
                    readFinished(false);
                }
            }
        });
    }

    /**
     * Finishes with success without writing in two cases: the service version is invalid or below
     * 3, or the clocks are within the threshold. A positive delta means the device is behind the
     * phone.
     */
    private void setTimeIfThresholdExceeded(Date currentDeviceTime) {
        BTValueServiceVersion serviceVersion = mTimeSyncServiceMonitor.getServiceVersion();
        Timber.d("Time Sync Service version is " + serviceVersion.getMajor() + "." + serviceVersion.getMinor());

        //Older versions of the Time Sync Service do not support the Set Current Time feature.
        if (!(serviceVersion.isValid && serviceVersion.getMajor() >= MIN_SUPPORTED_SERVICE_VERSION_FOR_SET_TIME)) {
            Timber.d("setTimeIfThresholdExceeded: Service version invalid or too old to set the time.");
            // A service that cannot set the time counts as a successful sync, not a failure.
            readFinished(true);
            return;
        }

        long deltaMs = (new Date()).getTime() - currentDeviceTime.getTime();

        if (Math.abs(deltaMs) > TIME_DELTA_THRESHOLD_MS) {
            Timber.d("setTimeIfThresholdExceeded: Time is off by " + deltaMs + "ms");
            setTime();
        } else {
            Timber.d("setTimeIfThresholdExceeded: Time is OK, only off by " + deltaMs + "ms");
            readFinished(true);
        }
    }

    /**
     * Step 3 polls with a CountDownTimer ticking every 200 ms for 2 s. Each tick with no read in
     * flight reads Request Current Time; a valid 0 seen by the live timer cancels it and moves on
     * to reading Current Time, and anything else keeps polling until onFinish fails the sync.
     */
    private void waitForRequestCurrentTimeToResetThenSetTime() {
        mConfirmationTimer = new CountDownTimer(REQUEST_TIMEOUT_PERIOD, REQUEST_TIMEOUT_TICK) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mReadingRequestCurrentTime) {
                    return;
                }

                //Step 3 is to read the Request Current Time until the loop times out or the cycle is complete.
                final CountDownTimer timer = this;
                mReadingRequestCurrentTime = true;

                mTimeSyncServiceMonitor.readRequestCurrentTime(new ServiceMonitor.ReadCallback() {
                    @Override
                    public void onCharacteristicRead(String readUUID, boolean success, byte[] characteristicData) {
                        if (success) {
                            BTValueRaw requestCurrentTime = mTimeSyncServiceMonitor.getRequestCurrentTime();
                            // A reply that comes after its timer has finished, and failed the
                            // sync, is let go.
                            if (requestCurrentTime.isValid && requestCurrentTime.value.intValue() == 0 && mConfirmationTimer == timer) {
                                Timber.d("waitForRequestCurrentToReset: Got Request Current Time.");

                                // Cancelling stops further ticks and the onFinish call, so a
                                // successful poll is not also reported as a timeout; nulling the
                                // field makes any later reply fail the identity check.
                                mConfirmationTimer.cancel();
                                mConfirmationTimer = null;

                                readCurrentTimeThenSetTime();
                            } else {
                                //Not finished yet.
                                Timber.e("onCharacteristicRead: Request Current Time was invalid or incorrect.");
                            }
                        } else {
                            Timber.e("onCharacteristicRead: read of Request Current Time failed.");
                        }

                        // Cleared after every reply, success or failure, so the next tick is free
                        // to read again.
                        mReadingRequestCurrentTime = false;
                    }
                });
            }
            @Override
            public void onFinish() {
                Timber.d("Timer finished.");
                // Clearing the field here is what makes a reply arriving after the timeout fail
                // the identity check in the read callback.
                mConfirmationTimer = null;
                readFinished(false);
            }
        }.start();
    }

    /**
     * syncTime only ever queues the default kind, so that is the only case handled; any other kind
     * does nothing.
     */
    @Override
    protected void startNextRead(int readType) {
        switch (readType) {
            case READ_KIND_DEFAULT:
                syncTime();
                break;
        }
    }
}
