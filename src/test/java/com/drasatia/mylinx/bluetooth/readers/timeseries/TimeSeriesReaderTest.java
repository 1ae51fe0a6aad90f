/*
 * Checks how TimeSeriesReader handles a finished read: frames join into sections until one fails
 * to decode. A read also fails when the module refuses notifications on readData. The frames are
 * built by hand and placed in the reader's byte list before readFinished is called. The notify
 * monitor is replaced with one that answers at once.
 */
package com.drasatia.mylinx.bluetooth.readers.timeseries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.readers.LinxReader.ReadState;
import com.drasatia.mylinx.bluetooth.services.NotifyReadService;
import com.drasatia.mylinx.bluetooth.services.NotifyReadServiceMonitor;
import com.drasatia.mylinx.bluetooth.services.StatisticsService;
import com.drasatia.mylinx.bluetooth.services.StatisticsServiceMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The frames of a time-series read, decoded by native-lib. */
@RunWith(RobolectricTestRunner.class)
public class TimeSeriesReaderTest {

    /** A frame as src/main/cpp/native-lib.c lays it out: length, end anchor, body. */
    private static byte[] frame(int slot, int endIndex, byte... body) {
        // Little-endian: a 2-byte total length that counts the 8-byte header, a 4-byte slot, a
        // 2-byte end index, then the body. For example, frame(7, 2, 1, 2) is the 10 bytes 10, 0,
        // 7, 0, 0, 0, 2, 0, 1, 2.
        return ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) (8 + body.length)).putInt(slot).putShort((short) endIndex).put(body).array();
    }

    @Test
    public void sectionsStopAtTheFirstFrameThatDoesNotDecode() {
        Application app = RuntimeEnvironment.getApplication();
        BleController ble = new BleController(app);
        TimeSeriesReader reader = new TimeSeriesReader(app, new NotifyReadServiceMonitor(new NotifyReadService(ble)),
                new StatisticsServiceMonitor(new StatisticsService(ble)));
        // Well formed and continuing slot 7; each bad case is cut from it or built like it.
        byte[] third = frame(7, 6, (byte) 5, (byte) 6);
        List<byte[]> badFrames = List.of(
                Arrays.copyOf(third, 7),                    // shorter than a header
                Arrays.copyOf(third, 9),                    // cut short of its length
                frame(7, 6),                                // a header without a body
                Arrays.copyOf(third, third.length + 1));    // longer than its length
        for (byte[] bad : badFrames) {
            // The byte list is reused, so it is cleared before each case.
            reader.getBytesRead().clear();
            // Two good frames, the bad one, then the good third frame. The third must be dropped
            // even though it decodes.
            reader.getBytesRead().addAll(List.of(frame(7, 2, (byte) 1, (byte) 2), frame(7, 4, (byte) 3, (byte) 4), bad, third));
            reader.readFinished(true);

            List<Section> sections = reader.getTimeSeriesData();
            // A single section of slot 7 from the first two frames: start 1, end 4 and their four
            // body bytes.
            assertEquals(1, sections.size());
            assertEquals(7, sections.get(0).slot);
            assertEquals(1, sections.get(0).start);
            assertEquals(4, sections.get(0).end);
            assertArrayEquals(new byte[]{1, 2, 3, 4}, sections.get(0).packetData);
            // Slot 7 as four little-endian bytes, then end index 4 as two.
            assertArrayEquals(new byte[]{7, 0, 0, 0, 4, 0}, reader.getLastGoodReadAnchor());
        }
    }

    @Test
    public void aReadWhoseDataNotificationIsRefusedFails() {
        Application app = RuntimeEnvironment.getApplication();
        BleController ble = new BleController(app);
        // An idle module that switches on readStatus notifications but refuses readData ones.
        NotifyReadServiceMonitor monitor = new NotifyReadServiceMonitor(new NotifyReadService(ble)) {
            // Read control answers at once with one fixed byte.
            @Override public void readReadControl(ReadCallback callback) { callback.onCharacteristicRead(null, true, new byte[]{(byte) 0xff}); }
            @Override public void setCharacteristicNotification(UUID uuid, boolean enabled, ChangedCallback changed, SetNotificationResultCallback result) {
                // Reports success for every characteristic except readData.
                if (result != null) result.onSetNotificationResult(uuid.toString(), !uuid.equals(UUIDs.NotifyReadService.Characteristics.readData));
            }
        };
        TimeSeriesReader reader = new TimeSeriesReader(app, monitor, new StatisticsServiceMonitor(new StatisticsService(ble)));
        monitor.onServiceReadyStateChanged(true);

        // No clock is advanced, so the failure is reached within this call.
        reader.readDataIfNotBusy(new byte[10]);
        assertEquals(ReadState.READ_FAILED, reader.getReadState());
    }
}
