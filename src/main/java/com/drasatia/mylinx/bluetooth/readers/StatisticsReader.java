/*
 * Reads battery, motor, usage and error statistics from the statistics service one characteristic
 * at a time and decodes each reply into value objects. The default kind fills
 * DisplayableStatistics, the diagnostic kind fills DiagnosticStatistics from the error-state
 * characteristic alone, and the upload kind fills UploadableStatistics. A public read method
 * starts its chain when the reader is ready, or else queues its kind for startNextRead to map back
 * to that same method. Each chain requests the next characteristic only from the previous read's
 * callback, so one read per chain is outstanding at a time, and every chain ends with
 * readFinished.
 */
package com.drasatia.mylinx.bluetooth.readers;

import android.content.Context;

import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.services.ServiceMonitor;
import com.drasatia.mylinx.bluetooth.services.StatisticsServiceMonitor;
import com.drasatia.mylinx.display.CharacteristicDisplayValues;
import com.drasatia.mylinx.display.DiagnosticStatistics;
import com.drasatia.mylinx.display.DisplayValueDecoder;
import com.drasatia.mylinx.display.DisplayableStatistics;
import com.drasatia.mylinx.send.UploadableStatistics;
import com.drasatia.mylinx.send.UploadableValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public class StatisticsReader extends LinxReader {
    private final static String TAG = "StatisticsReader";

    public static final String BROADCAST_READ_FINISHED =
            "com.drasatia.mylinx.bluetooth.readers.StatisticsReader.BROADCAST_READ_FINISHED";
    public static final String BROADCAST_READ_STATE_CHANGED =
            "com.drasatia.mylinx.bluetooth.readers.StatisticsReader.BROADCAST_READ_STATE_CHANGED";

    /**
     * These kinds go to readStarted, readFinished and queueReadRequest; startNextRead switches on
     * them alongside the inherited READ_KIND_DEFAULT, so all three values have to differ for each
     * queued kind to reach its own method.
     */
    public static final int READ_KIND_DIAGNOSTIC = 1;
    public static final int READ_KIND_FOR_UPLOAD = 2;

    /**
     * Set once in the constructor and used for every characteristic read and for ready-state
     * changes.
     */
    private StatisticsServiceMonitor mStatisticsMonitor;

    /**
     * Each entry pairs a characteristic UUID with the decoders that receive its bytes; the read
     * chains walk these lists in order by index.
     */
    private List<CharacteristicDisplayValues> mDiagnosticCharacteristicList = new ArrayList<>();
    private List<CharacteristicDisplayValues> mDisplayableCharacteristicList = new ArrayList<>();

    /**
     * diagnosticValues is filled only by the diagnostic read; displayableValues comes from the
     * caller and must be non-null, since the constructor reads its fields right away.
     */
    public DiagnosticStatistics diagnosticValues = new DiagnosticStatistics();
    public DisplayableStatistics displayableValues = null;

    /**
     * Filled by the upload read, which walks it through getValueAtIndex rather than through a
     * characteristic list.
     */
    public UploadableStatistics uploadableValues = new UploadableStatistics();

    public StatisticsReader(Context context, DisplayableStatistics displayableValues, StatisticsServiceMonitor statisticsMonitor) {
        super(BROADCAST_READ_FINISHED, BROADCAST_READ_STATE_CHANGED, context);
        this.displayableValues = displayableValues;

        mStatisticsMonitor = statisticsMonitor;
        // Readiness follows the monitor: a ready service goes through onReaderBecameReadyToRead,
        // and a lost service drops the read state back to UNINITIALIZED under the default kind.
        mStatisticsMonitor.addReaderCallback(new ServiceMonitor.ReaderCallback() {
            @Override
            public void onServiceReadyStateChanged(boolean isServiceReady) {
                Timber.d("onServiceReadyStateChanged: " + isServiceReady);

                if (isServiceReady)
                    onReaderBecameReadyToRead();
                else
                    setReadState(ReadState.UNINITIALIZED, READ_KIND_DEFAULT);
            }
        });

        // The lists hold references to the field objects of displayableValues themselves, so
        // decoding a reply updates the DisplayableStatistics the caller passed in. The order of
        // these adds is the read order, 25 characteristics from battery charging time to program
        // name.
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.batteryChargingTime,
            Arrays.asList(displayableValues.batteryChargingSeconds)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.chargeCycles,
            Arrays.asList(displayableValues.chargeCycles)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.band1IndicatorTime,
            Arrays.asList(displayableValues.band1IndicatorSeconds)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.band2IndicatorTime,
            Arrays.asList(displayableValues.band2IndicatorSeconds)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.band3IndicatorTime,
            Arrays.asList(displayableValues.band3IndicatorSeconds)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.band4IndicatorTime,
            Arrays.asList(displayableValues.band4IndicatorSeconds)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.band5IndicatorTime,
            Arrays.asList(displayableValues.band5IndicatorSeconds)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.averageBatteryVoltage,
            Arrays.asList(displayableValues.averageBatteryVoltage)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.lastChargeTimestamp,
            Arrays.asList(displayableValues.lastChargeTimestamp)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.highBatteryEvents,
            Arrays.asList(displayableValues.highBatteryEvents)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.lowBatteryEvents,
            Arrays.asList(displayableValues.lowBatteryEvents)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.deepDischargeWarnings,
            Arrays.asList(displayableValues.deepDischargeWarnings)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.stateOfCharge,
            Arrays.asList(displayableValues.stateOfChargePercent)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.averageMotorCurrent,
            Arrays.asList(displayableValues.averageMotorCurrent)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.maxLeftMotorCurrent,
            Arrays.asList(displayableValues.maxLeftMotorCurrent)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.maxLeftMotorCurrentTime,
            Arrays.asList(displayableValues.maxLeftMotorCurrentSeconds)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.maxRightMotorCurrent,
            Arrays.asList(displayableValues.maxRightMotorCurrent)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.maxRightMotorCurrentTime,
            Arrays.asList(displayableValues.maxRightMotorCurrentSeconds)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.poweredUpTime,
            Arrays.asList(displayableValues.poweredUpSeconds)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.driveTime,
            Arrays.asList(displayableValues.driveSeconds)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.averageDriveTime,
            Arrays.asList(displayableValues.averageDriveSeconds)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.timeNearMaximumCurrent,
            Arrays.asList(displayableValues.nearMaximumCurrentSeconds)));
        // The error-state bytes go to two decoders, so one read fills both the error code and the
        // subcode.
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.errorState,
            Arrays.asList(displayableValues.errorCode, displayableValues.errorSubcode)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.systemName,
            Arrays.asList(displayableValues.systemName)));
        mDisplayableCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.programName,
                Arrays.asList(displayableValues.programName)));

        // The diagnostic list has just this entry, so a diagnostic read is one request: index 0
        // reads error state, its callback calls index 1, and 1 reaches the list size of 1, which
        // completes the read.
        mDiagnosticCharacteristicList.add(new CharacteristicDisplayValues(UUIDs.StatisticsService.Characteristics.errorState,
            Arrays.asList(diagnosticValues.errorCode, diagnosticValues.errorSubcode)));

        // Stored values are loaded before the readiness check below, so anything run from
        // onReaderBecameReadyToRead finds them already in place.
        diagnosticValues.load(mContext);
        displayableValues.load(mContext);

        // A monitor that is already ready when this reader is built gets the same ready handling
        // here, without waiting for a change of state.
        if (mStatisticsMonitor.getServiceIsReady()) {
            Timber.d("StatisticsReader: statisticsMonitor ready.");
            onReaderBecameReadyToRead();
        } else {
            Timber.d("StatisticsReader: statisticsMonitor not ready.");
        }
    }

    /**
     * Resets the diagnostic values but only marks the displayable ones old, so the last
     * displayable readings remain; clearSavedData instead clears both, handing a context to the
     * displayable clear.
     */
    @Override
    public void clearData() {
        diagnosticValues.clear();
        displayableValues.setOld();
        //TODO: Clear uploadable values.
    }

    public void clearSavedData(Context context) {
        diagnosticValues.clear();
        displayableValues.clear(context);
        //TODO: Clear uploadable values.
    }

    /**
     * Only logs and defers to LinxReader; unlike the time syncer, this override starts no read of
     * its own.
     */
    @Override
    protected void onReaderBecameReadyToRead() {
        Timber.d("onReaderBecameReadyToRead: ");

        super.onReaderBecameReadyToRead();
    }

    /**
     * Starts the default read: marks the displayable values old, then walks
     * mDisplayableCharacteristicList from index 0.
     */
    public void readDisplayableStatistics() {
        Timber.d("readDisplayableStatistics: ");

        // When not ready, the default kind is queued instead, and startNextRead later calls this
        // method again with the same check.
        if (!isReadyToRead()) {
            Timber.d("readDisplayableStatistics: is busy, return READ_FAILED.");
            queueReadRequest(READ_KIND_DEFAULT);
            return;
        }

        Timber.d("readDisplayableStatistics: starting reading");

        // Values are marked old before the first request; setUpdateComplete and save run only once
        // every characteristic in the list has been read successfully.
        displayableValues.setOld();
        readStarted(READ_KIND_DEFAULT);
        readDisplayableStatistic(0);
    }

    public void readDiagnosticStatistics() {
        Timber.d("readDiagnosticStatistics: ");

        if (!isReadyToRead()) {
            Timber.d("readDiagnosticStatistics: is busy, return READ_FAILED.");
            queueReadRequest(READ_KIND_DIAGNOSTIC);
            return;
        }

        Timber.d("readDiagnosticStatistics: starting reading");

        diagnosticValues.setOld();
        readStarted(READ_KIND_DIAGNOSTIC);
        readDiagnosticStatistic(0);
    }

    public void readUploadableStatistics() {
        if (!isReadyToRead()) {
            Timber.d("readUploadableStatistics: is busy, return READ_FAILED.");
            queueReadRequest(READ_KIND_FOR_UPLOAD);
            return;
        }

        Timber.d("readUploadableStatistics: starting reading");

        // The upload read calls no setOld and saves nothing; values are decoded in place inside
        // uploadableValues.
        readStarted(READ_KIND_FOR_UPLOAD);
        readUploadableStatistic(0);
    }

    /**
     * Requests the characteristic at index and continues from its callback with index + 1; an
     * index past the end marks the update complete, saves with mContext and reports success under
     * READ_KIND_DIAGNOSTIC.
     */
    private void readDiagnosticStatistic(final int index) {
        Timber.d("readDiagnosticStatistic: index: " + index);

        if (index >= mDiagnosticCharacteristicList.size()) {
            diagnosticValues.setUpdateComplete();
            diagnosticValues.save(mContext);
            readFinished(true, READ_KIND_DIAGNOSTIC);
            return;
        }

        // Called once per characteristic request, before the request is sent; the finishing branch
        // above skips it.
        readDidAdvance();

        final CharacteristicDisplayValues currentCharacteristicValues = mDiagnosticCharacteristicList.get(index);
        final UUID uuid = currentCharacteristicValues.uuid;

        mStatisticsMonitor.readCharacteristic(uuid, new ServiceMonitor.ReadCallback() {
            @Override
            public void onCharacteristicRead(String readUUID, boolean success, byte[] characteristicData) {
                // A reply for another UUID returns without advancing or finishing, so the chain
                // keeps waiting for the reply to the requested characteristic.
                if (!readUUID.equals(uuid.toString()))
                    return;

                if (success) {
                    for (DisplayValueDecoder dv : currentCharacteristicValues.displayable) {
                        dv.decode(characteristicData);
                    }

                    readDiagnosticStatistic(index + 1);
                } else {
                    Timber.e("onCharacteristicRead: Failed.");
                    // A failed read ends the chain at once: later entries are not requested and
                    // nothing is saved.
                    readFinished(false, READ_KIND_DIAGNOSTIC);
                }
            }
        });
    }

    /**
     * Same index walk as the diagnostic chain, over the displayable list and under the default
     * read kind.
     */
    private void readDisplayableStatistic(final int index) {
        Timber.d("readDisplayableStatistic: index: " + index);

        // This branch finishes with the default read kind, to match the READ_KIND_DEFAULT passed to
        // readStarted in readDisplayableStatistics.
        if (index >= mDisplayableCharacteristicList.size()) {
            displayableValues.setUpdateComplete();
            displayableValues.save(mContext);
            readFinished(true);
            return;
        }

        readDidAdvance();

        final CharacteristicDisplayValues currentCharacteristicValues = mDisplayableCharacteristicList.get(index);

        mStatisticsMonitor.readCharacteristic(currentCharacteristicValues.uuid, new ServiceMonitor.ReadCallback() {
            @Override
            public void onCharacteristicRead(String readUUID, boolean success, byte[] characteristicData) {
                if (!readUUID.equals(currentCharacteristicValues.uuid.toString()))
                    return;

                if (success) {
                    for (DisplayValueDecoder dv : currentCharacteristicValues.displayable) {
                        dv.decode(characteristicData);
                    }

                    readDisplayableStatistic(index + 1);
                } else {
                    Timber.e("onCharacteristicRead: Failed.");
                    // Failure is reported in the same kind-less form as the success branch,
                    // matching the default kind the read started with.
                    readFinished(false);
                }
            }
        });
    }

    /**
     * Walks uploadableValues by index until getValueAtIndex returns null, its only end condition;
     * each UploadableValue carries its own UUID and a single decoder.
     */
    private void readUploadableStatistic(final int index) {
        Timber.d("readUploadableStatistic: index: " + index);

        final UploadableValue uploadableValue = uploadableValues.getValueAtIndex(index);
        if (uploadableValue == null) {
            Timber.d("readUploadableStatistic: Finished.");
            readFinished(true, READ_KIND_FOR_UPLOAD);
            return;
        }

        readDidAdvance();

        mStatisticsMonitor.readCharacteristic(uploadableValue.uuid, new ServiceMonitor.ReadCallback() {
            @Override
            public void onCharacteristicRead(String readUUID, boolean success, byte[] characteristicData) {
                // Mismatched replies are logged and ignored, leaving the chain on this index.
                if (!readUUID.equals(uploadableValue.uuid.toString())) {
                    Timber.e("readUploadableStatistic: onCharacteristicRead: UUIDs of requested and read characterstic did not match.");
                    return;
                }

                if (success) {
                    uploadableValue.value.decode(characteristicData);
                    readUploadableStatistic(index + 1);
                } else {
                    Timber.e("readUploadableStatistic: onCharacteristicRead: Failed.");
                    readFinished(false, READ_KIND_FOR_UPLOAD);
                }
            }
        });
    }

    /**
     * Maps a queued read kind back to the public method that starts it; those methods check
     * readiness again and re-queue if still not ready. Any other kind is ignored.
     */
    @Override
    protected void startNextRead(int readType) {
        switch (readType) {
            case READ_KIND_DEFAULT:
                readDisplayableStatistics();
                break;

            case READ_KIND_FOR_UPLOAD:
                readUploadableStatistics();
                break;

            case READ_KIND_DIAGNOSTIC:
                readDiagnosticStatistics();
                break;
        }
    }
}
