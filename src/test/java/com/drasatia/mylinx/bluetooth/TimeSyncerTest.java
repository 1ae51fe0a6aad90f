package com.drasatia.mylinx.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drasatia.mylinx.bluetooth.readers.LinxReader.ReadState;
import com.drasatia.stubs.BleModuleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncerTest {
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
        assertTrue("offset " + module.clockOffsetMs, Math.abs(module.clockOffsetMs) < 5000);
    }

    @Test
    public void aClockSixtySecondsOffIsLeftAlone() {
        module.clockOffsetMs = -60_000;
        ForegroundBluetoothSingleton singleton = BleTestRig.connect(module);
        assertEquals(ReadState.READ_SUCCEEDED, singleton.timeSyncer.getReadState());
        assertEquals(-60_000, module.clockOffsetMs);
    }

    @Test
    public void theClockOfServiceVersion2IsLeftAlone() {
        module.clockOffsetMs = -3_600_000;
        module.timeSyncVersion = 0x0200;
        ForegroundBluetoothSingleton singleton = BleTestRig.connect(module);
        assertEquals(ReadState.READ_SUCCEEDED, singleton.timeSyncer.getReadState());
        assertEquals(-3_600_000, module.clockOffsetMs);
    }
}
