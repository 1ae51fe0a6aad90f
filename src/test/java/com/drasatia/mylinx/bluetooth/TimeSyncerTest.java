/*
 * Checks how TimeSyncer treats a BleModuleStandIn's clock during connect: a clock an hour off is
 * set, while a minute off or service version 0x0200 is left alone. The last test uses a monitor
 * whose Request Current Time reads are held by the test. It shows that a poll answered after the
 * sync's wait has failed does not satisfy the next sync.
 */
package com.drasatia.mylinx.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.mylinx.bluetooth.readers.LinxReader.ReadState;
import com.drasatia.mylinx.bluetooth.readers.TimeSyncer;
import com.drasatia.mylinx.bluetooth.services.ServiceMonitor;
import com.drasatia.mylinx.bluetooth.services.TimeSyncService;
import com.drasatia.mylinx.bluetooth.services.TimeSyncServiceMonitor;
import com.drasatia.stubs.BleModuleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncerTest {
    /**
     * JUnit builds a fresh instance per test, so each test sets its own module's offset before
     * connecting.
     */
    private final BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");

    @Before
    public void setUp() {
        BleTestRig.setUp();
    }

    @After
    public void tearDown() {
        BleTestRig.tearDown();
    }

    @Test
    public void connectingSetsAClockAnHourBehindToThePhonesTime() {
        module.clockOffsetMs = -3_600_000;
        ForegroundBluetoothSingleton singleton = BleTestRig.connect(module);
        assertEquals(ReadState.READ_SUCCEEDED, singleton.timeSyncer.getReadState());
        // Within 5000 ms of zero rather than exactly zero; the failure message prints the
        // remaining offset.
        assertTrue("offset " + module.clockOffsetMs, Math.abs(module.clockOffsetMs) < 5000);
    }

    @Test
    public void aClockSixtySecondsOffIsLeftAlone() {
        module.clockOffsetMs = -60_000;
        ForegroundBluetoothSingleton singleton = BleTestRig.connect(module);
        assertEquals(ReadState.READ_SUCCEEDED, singleton.timeSyncer.getReadState());
        // Still -60_000, so a minute's drift is kept while an hour's is set.
        assertEquals(-60_000, module.clockOffsetMs);
    }

    @Test
    public void theClockOfServiceVersion2IsLeftAlone() {
        module.clockOffsetMs = -3_600_000;
        module.timeSyncVersion = 0x0200;
        ForegroundBluetoothSingleton singleton = BleTestRig.connect(module);
        assertEquals(ReadState.READ_SUCCEEDED, singleton.timeSyncer.getReadState());
        // Version 0x0200 keeps even the hour's offset.
        assertEquals(-3_600_000, module.clockOffsetMs);
    }

    @Test
    public void aPollAnsweredAfterTheWaitIsLetGoAndTheNextSyncPollsAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // A module whose Request Current Time polls are answered only by the test.
        List<ServiceMonitor.ReadCallback> polls = new ArrayList<>();
        // Writes are acknowledged at once and polls are collected, so the sync waits only on the
        // polls.
        TimeSyncServiceMonitor monitor = new TimeSyncServiceMonitor(new TimeSyncService(new BleController(app))) {
            @Override public void writeRequestCurrentTime(byte value, WriteCallback callback) { callback.onCharacteristicWritten(null, true); }
            @Override public void readRequestCurrentTime(ReadCallback callback) { polls.add(callback); }
        };
        TimeSyncer syncer = new TimeSyncer(app, monitor);
        monitor.onServiceReadyStateChanged(true);
        // 2100 ms runs past the sync's wait, failing it with the first poll unanswered.
        BleTestRig.run(2100);
        assertEquals(ReadState.READ_FAILED, syncer.getReadState());

        // The first poll comes back reset after the wait has failed the sync.
        monitor.getRequestCurrentTime().decode(new byte[]{0});
        polls.get(0).onCharacteristicRead(null, true, null);
        // The late answer must not end the new sync; a second collected poll shows it asked again.
        syncer.syncTime();
        BleTestRig.run(300);
        assertEquals(2, polls.size());
    }
}
