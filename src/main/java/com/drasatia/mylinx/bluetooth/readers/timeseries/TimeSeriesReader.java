/*
 * Reads time-series data from the device over Bluetooth and groups it into sections, one per run
 * of frames with the same slot. A read first loads the last good anchor stored for the given start
 * anchor. It then reads the head anchor and then the tail anchor through the statistics monitor.
 * If the tail already equals the last good anchor, the read finishes at once; otherwise data is
 * requested from the later of the head and last good anchors. When the inherited read finishes
 * successfully, frames are decoded in order up to the first that fails, and the results are kept
 * for getTimeSeriesData and getLastGoodReadAnchor.
 */
package com.drasatia.mylinx.bluetooth.readers.timeseries;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drasatia.mylinx.bluetooth.readers.BinaryDataReader;
import com.drasatia.mylinx.bluetooth.readers.LinxReader;
import com.drasatia.mylinx.bluetooth.services.NotifyReadServiceMonitor;
import com.drasatia.mylinx.bluetooth.services.ServiceMonitor;
import com.drasatia.mylinx.bluetooth.services.StatisticsServiceMonitor;
import com.drasatia.mylinx.bluetooth.values.Anchor;
import com.drasatia.mylinx.bluetooth.values.BTValueAnchor;
import com.drasatia.mylinx.bluetooth.values.BTValueReadControl;
import com.drasatia.mylinx.persistence.LastGoodReadDbHelper;
import com.drasatia.mylinx.persistence.PersistenceSingleton;
import com.drasatia.mylinx.wrappers.NativeWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TimeSeriesReader extends BinaryDataReader
{
    public static final String BROADCAST_READ_FINISHED =
            "com.drasatia.mylinx.bluetooth.readers.timeseries.TimeSeriesReader.BROADCAST_READ_FINISHED";

    public static final String BROADCAST_READ_STATE_CHANGED =
            "com.drasatia.mylinx.bluetooth.readers.timeseries.TimeSeriesReader.BROADCAST_READ_STATE_CHANGED";

    /**
     * Number of bytes at the start of each raw frame before the body; decodeFrameIndividual copies
     * the body from this offset.
     */
    private static final byte TIME_SERIES_FRAME_HEADER_LENGTH = 8;
    private static final byte READ_KIND_TIME_SERIES = (byte) BTValueReadControl.TYPE_FUNCTION_READ_TIME_SERIES;

    private StatisticsServiceMonitor mStatisticsServiceMonitor;

    /**
     * Reset to null at each new read and then set from each frame that decodes, so it ends as the
     * end anchor of the last good frame.
     */
    private byte[] mLastGoodReadAnchor = null; // 6 bytes long.

    /**
     * Cleared when a read starts with a non-null start anchor; a null start anchor finishes the
     * read without clearing it. A successful read with at least one frame replaces it.
     */
    private List<Section> mSections = new ArrayList<>();

    public TimeSeriesReader(Context context,
                            NotifyReadServiceMonitor notifyReadServiceMonitor,
                            StatisticsServiceMonitor statisticsServiceMonitor)
    {
        super(context,
                notifyReadServiceMonitor,
                BROADCAST_READ_FINISHED,
                BROADCAST_READ_STATE_CHANGED);

        mStatisticsServiceMonitor = statisticsServiceMonitor;
    }

    /**
     * Starts an asynchronous read keyed by startAnchor; the outcome arrives through readFinished,
     * not as a return value.
     */
    public void read(final String startAnchor)
    {
        // A null key ends the read as failed at once, with the same READING-then-finish order that
        // failAndFinishRead uses.
        if (startAnchor == null)
        {
            setReadState(LinxReader.ReadState.READING, LinxReader.READ_KIND_DEFAULT);
            readFinished(false);
            return;
        }

        // Drops this reader's earlier results and calls the inherited clearData before the new
        // read begins.
        mLastGoodReadAnchor = null;
        mSections.clear();
        clearData();

        byte[] lastGoodReadAnchorRaw = LastGoodReadDbHelper.loadLastGoodReadAnchor(
                PersistenceSingleton.getInstance(this.mContext).getReadableDatabase(),
                startAnchor);

        // The database is closed right after the single load, since only the anchor bytes are
        // needed from it.
        PersistenceSingleton.getInstance(this.mContext).closeDatabase();

        // Declared final so the callbacks below can capture it.
        final Anchor lastGoodReadAnchor = new Anchor(lastGoodReadAnchorRaw);

        mStatisticsServiceMonitor.readHeadAnchor(new ServiceMonitor.ReadCallback() {
            @Override
            public void onCharacteristicRead(String uuid, boolean success, byte[] value) {
                if (success) {
                    BTValueAnchor headAnchor = new BTValueAnchor();
                    headAnchor.decode(value);

                    // Stores the head anchor bytes as text, valid or not; for example
                    // Arrays.toString gives "[1, -2]" for bytes 1 and -2.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putString("headAnchor", Arrays.toString(headAnchor.value.rawValue));
                    editor.apply();

                    // An invalid head anchor ends the read as failed, so readFromTailAnchor only
                    // ever receives a valid head.
                    if (headAnchor.isValid) {
                        readFromTailAnchor(lastGoodReadAnchor, headAnchor.value);
                    } else {
                        failAndFinishRead();
                    }
                } else {
                    failAndFinishRead();
                }
            }
        });
    }

    /**
     * Second step of a read: fetches the tail anchor and decides whether a data request is needed
     * at all.
     */
    private void readFromTailAnchor(final Anchor lastGoodReadAnchor, final Anchor headAnchor)
    {
        mStatisticsServiceMonitor.readTailAnchor(new ServiceMonitor.ReadCallback() {
            @Override
            public void onCharacteristicRead(String uuid, boolean success, byte[] value) {
                if (success) {
                    BTValueAnchor tailAnchor = new BTValueAnchor();
                    tailAnchor.decode(value);

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putString("tailAnchor", Arrays.toString(tailAnchor.value.rawValue));
                    editor.putString("lastGoodAnchor", Arrays.toString(lastGoodReadAnchor.rawValue));
                    editor.apply();

                    if (tailAnchor.isValid) {
                        // A tail equal to the last good anchor ends the read as a success without
                        // any data request.
                        if (!tailAnchor.value.equals(lastGoodReadAnchor)) {
                            readFromAnchorIfNotBusy(getLatestAnchorToReadFrom(lastGoodReadAnchor, headAnchor));
                        } else {
                            setReadState(LinxReader.ReadState.READING, LinxReader.READ_KIND_DEFAULT);
                            readFinished(true);
                        }
                    } else {
                        // An invalid tail skips the equality check and requests data anyway.
                        readFromAnchorIfNotBusy(getLatestAnchorToReadFrom(lastGoodReadAnchor, headAnchor));
                    }
                } else {
                    failAndFinishRead();
                }
            }
        });
    }

    /**
     * @return the most recent of the given anchors.
     */
    private Anchor getLatestAnchorToReadFrom(Anchor anchor1, Anchor anchor2)
    {
        // When anchor2 is not greater, including a tie, anchor1 is returned; as called here, that
        // is the last good anchor.
        return anchor2.isGreaterThan(anchor1) ? anchor2 : anchor1;
    }

    private void failAndFinishRead()
    {
        setReadState(LinxReader.ReadState.READING, LinxReader.READ_KIND_DEFAULT);
        readFinished(false);
    }

    /**
     * Builds a read-control request and hands it to the inherited readDataIfNotBusy.
     */
    private void readFromAnchorIfNotBusy(Anchor startAnchor)
    {
        // Read kind byte followed by the raw start anchor.
        byte[] readRequest = new byte[BTValueReadControl.READ_CONTROL_SIZE];
        readRequest[0] = READ_KIND_TIME_SERIES;
        // Anchor bytes go at offset 1, so READ_CONTROL_SIZE must be at least one more than the
        // anchor length, or arraycopy throws IndexOutOfBoundsException. Bytes after the anchor
        // stay zero.
        System.arraycopy(startAnchor.rawValue, 0, readRequest, 1, startAnchor.rawValue.length);
        readDataIfNotBusy(readRequest);
    }

    /**
     * Returns null when either decoded length is zero or when the header's total length differs
     * from the raw array length; only then is the frame accepted.
     */
    private Frame decodeFrameIndividual(byte[] rawFrame)
    {
        TimeSeriesFrameHeader frameHeader = new TimeSeriesFrameHeader();
        NativeWrapper.decodeTimeSeriesFrameHeader(rawFrame,
                                                    0,
                                                    frameHeader);

        // Both lengths start at zero in the constructor, so a zero here rejects the frame.
        if (frameHeader.length == 0 || frameHeader.bodyLength == 0)
            return null;

        int frameLength = frameHeader.length;
        if (rawFrame.length != frameLength)
            return null;

        // The body spans byte 8 up to frameLength, so a 20-byte frame gives a 12-byte body. A
        // header length below 8 makes copyOfRange throw IllegalArgumentException.
        byte[] frameBody = Arrays.copyOfRange(rawFrame,
                                                TIME_SERIES_FRAME_HEADER_LENGTH, // Offset into rawFrame.
                                                frameLength);

        return new Frame(frameHeader, frameBody);
    }

    /**
     * Raw end anchor of the last frame that decoded correctly. Set when a successful read finishes.
     *
     * @return the raw anchor, or null if no frame has been decoded.
     */
    public byte[] getLastGoodReadAnchor()
    {
        return mLastGoodReadAnchor;
    }

    /**
     * Returns the live list, not a copy, so a later read that starts with a non-null anchor
     * empties the list a caller holds.
     */
    public List<Section> getTimeSeriesData()
    {
        return mSections;
    }

    /**
     * Builds the sections before the inherited finish runs, so the results are already in place
     * when it completes.
     */
    @Override
    protected void readFinished(boolean success)
    {
        // Process raw data into time series.
        if (success) {
            List<byte[]> frames = getBytesRead();
            // With no frames, mSections keeps the list that read emptied.
            if (frames.size() > 0) {
                mSections = verifiedSectionsFromFrames(frames);
            }
        }

        super.readFinished(success);
    }

    /**
     * Decodes frames in order and merges each run of consecutive frames with the same slot into
     * one Section whose bytes are the bodies joined in arrival order.
     */
    private List<Section> verifiedSectionsFromFrames(List<byte[]> frames)
    {
        List<Section> sections = new ArrayList<>();

        // Frame bodies grouped by consecutive frames with the same slot.
        List<RawSectionInfo> rawSections = new ArrayList<>();

        for(byte[] frame : frames) {
            Frame decodedFrame = decodeFrameIndividual(frame);

            // Decoding stops at the first bad frame and drops every later frame, so the sections
            // and the last good anchor cover only the frames before it.
            if (decodedFrame == null) {
                break;
            }

            // Process frame.
            mLastGoodReadAnchor = decodedFrame.header.endAnchorRaw;

            Anchor endAnchor = new Anchor(decodedFrame.header.endAnchorRaw);
            long slot = endAnchor.slot;
            int endDataIndex = endAnchor.dataIndex;
            // The end anchor's data index is the last index in the frame, so the first index is
            // end minus bodyLength plus 1; for example, end 40 and bodyLength 10 give start 31.
            int startDataIndex = endDataIndex - (decodedFrame.header.bodyLength - 1);

            // Only the newest section is compared, so a slot that comes back after another slot
            // starts a new section. When merging, start is kept and only end moves forward.
            if (rawSections.size() != 0 && rawSections.get(rawSections.size() - 1).slot == slot) {
                // Add to last section.
                RawSectionInfo rawSectionInfo = rawSections.get(rawSections.size() - 1);
                rawSectionInfo.end = endDataIndex;
                rawSectionInfo.frameBodies.add(decodedFrame.body);
            }
            else { // Create new section for slot.
                rawSections.add(new RawSectionInfo(
                        slot,
                        new ArrayList<byte[]>(Collections.singletonList(decodedFrame.body)),
                        startDataIndex,
                        endDataIndex));
            }
        }

        for (RawSectionInfo rawSection : rawSections) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();

            for (byte[] frameBody : rawSection.frameBodies) {
                // The write(byte[]) inherited from OutputStream declares IOException, but an
                // in-memory ByteArrayOutputStream does not throw it.
                try {
                    s.write(frameBody);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            byte[] packetBody = s.toByteArray();

            sections.add(new Section(rawSection.slot,
                                        rawSection.start,
                                        rawSection.end,
                                        packetBody));
        }

        return sections;
    }
}
