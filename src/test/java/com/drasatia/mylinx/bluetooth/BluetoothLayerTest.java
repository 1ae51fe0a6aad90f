package com.drasatia.mylinx.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.libs.bluetooth.background.BleCommandUsher.ConnectionState;
import com.drasatia.stubs.BleModuleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLayerTest {
    private static final UUID DRIVE_TIME = UUIDs.StatisticsService.Characteristics.driveTime;

    @Before
    public void setUp() {
        BleTestRig.setUp();
    }

    @After
    public void tearDown() {
        BleTestRig.tearDown();
    }

    @Test
    public void scanConnectReadAndSwitchBluetoothOff() {
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        new BleModuleStandIn("myLinx 2", "00:11:22:33:44:02");
        module.statistics.put(DRIVE_TIME, 4321L);
        ForegroundBluetoothSingleton singleton = BleTestRig.start();
        BleController ble = singleton.mBleController;

        Map<String, String> found = new HashMap<>();
        ble.setScanCallback((name, address) -> found.put(address, name));
        ble.startScanningIfNotScanning(UUIDs.StatisticsService.uuid.toString());
        BleTestRig.run(100);
        assertEquals(Map.of("00:11:22:33:44:01", "myLinx 1", "00:11:22:33:44:02", "myLinx 2"), found);

        Set<String> services = new HashSet<>();
        ble.setDiscoverabilityCallback(new BleController.DiscoverabilityCallback() {
            @Override public void onServiceDiscovered(String uuid) { services.add(uuid); }
            @Override public void onCharacteristicDiscovered(String uuid) { }
        });
        ble.stopScanningIfScanning();
        ble.connectToDeviceWithAddress(module.address);
        BleTestRig.run(3000);
        assertEquals(ConnectionState.CONNECTED, ble.getConnectionState());
        assertEquals(Set.of(UUIDs.StatisticsService.uuid.toString(), UUIDs.NodeInfoService.uuid.toString(),
                UUIDs.NotifyReadService.uuid.toString(), UUIDs.TimeSyncService.uuid.toString()), services);
        // The foreground reader reads the statistics once connected.
        assertEquals(4321L, (long) singleton.mDisplayableData.driveSeconds.value);

        BleTestRig.switchBluetoothOff();
        assertEquals(ConnectionState.NO_BLUETOOTH, ble.getConnectionState());
    }

    @Test
    public void refusedConnectionReportsConnectFailed() {
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        module.acceptsConnections = false;
        BleController ble = BleTestRig.start().mBleController;
        List<String> reports = new ArrayList<>();
        ble.setDeviceCallback(new BleController.DeviceCallback() {
            @Override public void onDeviceConnected(String name) { reports.add("connected"); }
            @Override public void onDeviceConnectFailed() { reports.add("failed"); }
        });

        ble.connectToDeviceWithAddress(module.address);
        BleTestRig.run(500);
        assertEquals(List.of("failed"), reports);
        assertEquals(ConnectionState.UNCONNECTED, ble.getConnectionState());
    }

    @Test
    public void readOfACharacteristicTheModuleLacksFailsAndTheQueueGoesOn() {
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        module.statistics.put(DRIVE_TIME, 7L);
        ForegroundBluetoothSingleton singleton = BleTestRig.connect(module);
        UUID lacking = UUID.fromString("0001001d-1000-11e5-8000-70b3d5ab9018");
        List<Object> results = new ArrayList<>();

        singleton.mStatisticsMonitor.readCharacteristic(lacking, (uuid, ok, value) -> { results.add(ok); results.add(value); });
        singleton.mStatisticsMonitor.readCharacteristic(DRIVE_TIME, (uuid, ok, value) -> { results.add(ok); results.add(value); });
        BleTestRig.run(200);
        assertEquals(4, results.size());
        assertEquals(false, results.get(0));
        assertNull(results.get(1));
        assertEquals(true, results.get(2));
        assertArrayEquals(new byte[]{(byte) 0x84, 7, 0, 0, 0}, (byte[]) results.get(3));
    }
}
