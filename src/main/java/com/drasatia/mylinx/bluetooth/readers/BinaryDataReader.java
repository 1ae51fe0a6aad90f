package com.drasatia.mylinx.bluetooth.readers;

import android.content.Context;
import android.os.CountDownTimer;

import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.services.NotifyReadServiceMonitor;
import com.drasatia.mylinx.bluetooth.services.ServiceMonitor;
import com.drasatia.mylinx.bluetooth.values.BTValueReadStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Used to download Linx binary data when using the NotifyRead service.
 */
public class BinaryDataReader extends LinxReader {

    private static final String TAG = "BinaryDataReader";

    /** Size of the readcontrol buffer */
    private static final int READ_CONTROL_LENGTH = 10;

    /** Value to use when setting the read control to indicate we are activating a read. */
    private static final byte READ_CONTROL_DEFAULT = (byte)0xff;

    /**
     * Milliseconds, used with CONFIRM_TIMEOUT_TICK for mConfirmationTimer, which is never started
     * in this class.
     */
    private static final long CONFIRM_TIMEOUT_PERIOD = 2000;

    private static final long CONFIRM_TIMEOUT_TICK = 200;

    /** Used to send BT commands to set up and run reads */
    private NotifyReadServiceMonitor mNotifyReadServiceMonitor;

    /** Contains the total data downloaded - combined from @mBytesRead*/
    private byte[] mAllBytes = null;

    /** Contains binary data received by read, as passed by the Linx, may be empty */
    private List<byte[]> mBytesRead = new ArrayList<>();

    /** Length of data read so far */
    private int mBytesReadCount = 0;

    private CountDownTimer mConfirmationTimer = null;

    /** The length of data that the reader is going to read */
    private int mLengthOfDataBeingSent = 0;

    /** Indicates whether the notify service is ready for the reader to use. */
    private boolean mNotifyServiceIsReady = false;

    /** The 10-byte Read Control data used to initiate the read */
    private byte[] mReadControl = null;

    //////////

    public BinaryDataReader(
            final Context context,
            NotifyReadServiceMonitor notifyReadServiceMonitor,
            String broadcastReadFinished,
            String broadcastReadStateChanged) {

        super(broadcastReadFinished, broadcastReadStateChanged, context);

        mNotifyReadServiceMonitor = notifyReadServiceMonitor;

        // Service readiness fully controls the reader's readiness. Losing the service sets the
        // state to UNINITIALIZED at once, whatever read is in progress.
        mNotifyReadServiceMonitor.addReaderCallback(new ServiceMonitor.ReaderCallback() {
            @Override
            public void onServiceReadyStateChanged(boolean isReady) {
                Timber.d("onServiceReadyStateChanged: " + isReady);
                mNotifyServiceIsReady = isReady;
                if (isReady) {
                    checkIfReaderCanBecomeReadyToRead();
                }
                else {
                    setReadState(ReadState.UNINITIALIZED, READ_KIND_DEFAULT);
                }
            }
        });
    }

    // Releases the data read so far.
    @Override
    public void clearData() {
        // The fragment count and the expected length are kept, and they are reset only when a new
        // read starts.
        mAllBytes = null;
        mBytesRead.clear();
    }

    /**
     * Checks whether all requirements are met to say we're ready to read.
     */
    private void checkIfReaderCanBecomeReadyToRead() {
        if (mNotifyServiceIsReady) {
            onReaderBecameReadyToRead();
        }
    }

    /**
     * Returns the live list rather than a copy, and it is emptied by clearData or by the next
     * read.
     */
    public List<byte[]> getBytesRead() {
        return mBytesRead;
    }

    public byte[] getData() {
        return mAllBytes;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //region NotifyRead service Read callbacks

    /**
     * Fragments of data will be passed here when received.
     */
    private void onReadDataChanged(byte[] data) {
        if (data == null) {
            // Treat a missing value as a failed read.
            Timber.e("onReadDataChanged: data was null.");
            turnOffNotificationsAndFinishRead(false);
            return;
        }

        // Each fragment marks the read as progressing, including zero-length fragments, which add
        // nothing to the count.
        readDidAdvance();

        int length = data.length;
        mBytesReadCount += length;
        mBytesRead.add(data);

        Timber.d("onReadDataChanged: byte count: " + mBytesReadCount + ", this length: " +
                length);
    }

    // Received each time the read state is updated by the linx.
    // This includes reads starting and finishing.
    private void onReadStatusChanged(byte[] data) {

        BTValueReadStatus readStatus = new BTValueReadStatus();
        readStatus.decode(data);

        if (!readStatus.isValid) {
            Timber.e("onReadStatusChanged: decode failed.");
            turnOffNotificationsAndFinishRead(false);
            return;
        }

        if (readStatus.getReadStarted()) {
            // The linx has started reading and will now start transmitting the read data.
            mLengthOfDataBeingSent = readStatus.getParameter();
            Timber.d("onReadStatusChanged: Read Started. Data length: " + mLengthOfDataBeingSent);
        }
        else {
            // The linx thinks that it has finished reading the read data.
            // Check to see if the length we received is what we think we received.
            boolean success = (mLengthOfDataBeingSent == mBytesReadCount);

            Timber.d("onReadStatusChanged: Read Ended. Success: " + success + ", bytes read: " +
                    mBytesReadCount + ", initial send length: " + mLengthOfDataBeingSent);

            if (success) {
                // Combine bytes as retrieved.
                ByteArrayOutputStream concatData = new ByteArrayOutputStream(mBytesReadCount);
                for (byte[] readBytes : mBytesRead) {
                    try {
                        concatData.write(readBytes);
                    } catch (IOException e) {
                        Timber.e("getReadBytes: when combining bytes: " + e.toString());
                        success = false;
                    }
                }

                mAllBytes = concatData.toByteArray();
            }

            turnOffNotificationsAndFinishRead(success);
        }
    }

    private void turnOffNotificationsAndFinishRead(boolean success) {
        // Only the readStatus notification is switched off here. The readData notification stays
        // enabled.
        mNotifyReadServiceMonitor.setCharacteristicNotification(
                UUIDs.NotifyReadService.Characteristics.readStatus,
                false, null, null);

        readFinished(success);
    }

    private void cleanUpAfterReading() {
    }

    //endregion
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //region public Read methods

    /**
     * Performs a read.
     * @param readControl The control to pass to the Linx to perform the read.
     */
    public void readDataIfNotBusy(byte[] readControl) {
        if (!isReadyToRead()) {
            Timber.e("read: Was not ready to read.");
            readFinished(false);
            return;
        }

        // The Linx expects exactly READ_CONTROL_LENGTH (10) bytes, so null or any other size fails
        // the read before anything is sent.
        if (readControl == null || readControl.length != READ_CONTROL_LENGTH) {
            Timber.e("read: readControl was wrong size.");
            readFinished(false);
            return;
        }

        // The read is marked started before the fields below are reset, so any listener reacting
        // to readStarted can still see the previous read's counters.
        readStarted(READ_KIND_DEFAULT);

        mReadControl = readControl;
        mBytesRead.clear();
        mBytesReadCount = 0;
        mLengthOfDataBeingSent = 0;

        Timber.d("readData: reading ReadControl...");
        mNotifyReadServiceMonitor.readReadControl(new ServiceMonitor.ReadCallback() {
            @Override
            public void onCharacteristicRead(String uuid, boolean success, byte[] value) {
                if (success) {
                    Timber.d("onCharacteristicRead: read ReadControl OK, value[0]: " + (value != null && value.length > 0 ? String.valueOf(value[0] & 0xff) : "none"));
                    // A first byte of 0xff (READ_CONTROL_DEFAULT) means the Linx is idle. Any
                    // other value, or an empty value, means a read is already running, so this
                    // request fails instead of queuing.
                    if (value != null && value.length > 0 && value[0] == READ_CONTROL_DEFAULT) {
                        Timber.d("onCharacteristicRead: notify read is available.");
                        setUpNotificationsForRead();
                    }
                    else {
                        Timber.e( "onCharacteristicRead: notify read already reading.");
                        readFinished(false);
                    }
                }
                else {
                    Timber.e( "onCharacteristicRead: read of ReadControl failed.");
                    readFinished(false);
                }
            }
        });
    }

    /**
     * Configure the notifications for the two characteristics used for reading and start reading.
     */
    private void setUpNotificationsForRead() {
        // Step 1: Set up notification for read status.
        mNotifyReadServiceMonitor.setCharacteristicNotification(
                UUIDs.NotifyReadService.Characteristics.readStatus,
                true,
                new ServiceMonitor.ChangedCallback() {
                    @Override
                    public void onCharacteristicChanged(String characteristicUUID, byte[] data) {
                        Timber.d("onCharacteristicChanged: readStatus");
                        onReadStatusChanged(data);
                    }
                },
                new ServiceMonitor.SetNotificationResultCallback() {
                    @Override
                    public void onSetNotificationResult(String uuid, boolean success) {
                        Timber.d("onSetNotificationResult: for readStatus succeeded: " + success);
                        if (success) {
                            // Step 2: Add notification for read data.
                            mNotifyReadServiceMonitor.setCharacteristicNotification(
                                    UUIDs.NotifyReadService.Characteristics.readData,
                                    true,
                                    new ServiceMonitor.ChangedCallback() {
                                        @Override
                                        public void onCharacteristicChanged(
                                                String characteristicUUID, byte[] data) {
                                            Timber.d("onCharacteristicChanged: readData");
                                            onReadDataChanged(data);
                                        }
                                    },
                                    new ServiceMonitor.SetNotificationResultCallback() {
                                        @Override
                                        public void onSetNotificationResult(String uuid, boolean success) {
                                            if (success) {
                                                Timber.d("onSetNotificationResult: for readData");
                                                // Writing the stored control is what makes the Linx
                                                // start sending. Notifications have to be enabled
                                                // before this point.
                                                readData();
                                            } else {
                                                // Tidy up.
                                                turnOffNotificationsAndFinishRead(false);
                                            }
                                        }
                                    });
                        } else {
                            readFinished(false);
                        }
                    }
                });
    }

    private void readData() {
        Timber.d("readData: ");
        mNotifyReadServiceMonitor.writeReadControl(mReadControl,
                new ServiceMonitor.WriteCallback() {
                    @Override
                    public void onCharacteristicWritten(String uuid, boolean success) {
                        Timber.d("onCharacteristicWritten: readControl success: " + success);
                        if (!success) {
                            // A successful write does nothing more here; the read then advances
                            // only through status and data notifications.
                            turnOffNotificationsAndFinishRead(false);
                        }
                    }
                }
        );
    }

    @Override
    protected void readFinished(boolean success) {
        Timber.d("readFinished: success: " + success);
        super.readFinished(success);
    }

    //endregion
}
