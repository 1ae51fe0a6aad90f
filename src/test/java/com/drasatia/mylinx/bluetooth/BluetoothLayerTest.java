package com.drasatia.mylinx.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.libs.bluetooth.background.BLEWrapper;
import com.drasatia.libs.bluetooth.background.BleCommandUsher;
import com.drasatia.libs.bluetooth.background.BleCommandUsher.ConnectionState;
import com.drasatia.libs.bluetooth.background.BleControllerService;
import com.drasatia.stubs.BleModuleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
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
    private static final String STATISTICS = UUIDs.StatisticsService.uuid.toString();

    /** The command usher as BleSendHandler makes it, on the main looper; its read results. */
    private BleCommandUsher usher;
    private final List<Boolean> reads = new ArrayList<>();
    private final Handler readRecorder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            if (m.what == BleCommandUsher.WHAT_CALLBACK_CHARACTERISTIC_READ) reads.add(m.getData().getBoolean("success"));
        }
    };

    @Before
    public void setUp() {
        BleTestRig.setUp();
    }

    @After
    public void tearDown() {
        if (usher != null) usher.unregisterBleWrapperStateReceiver();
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

    /**
     * A disconnect while the connect command still holds the queue (for its second), then a
     * reconnect and a read: the read waits for the new connect command to end and is answered.
     */
    @Test
    public void aReadAfterADisconnectAndReconnectWaitsForTheNewConnect() {
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        usher().connect(module.address);
        idle(100);
        assertEquals(ConnectionState.CONNECTED, usher.getConnectionState());
        usher.disconnectOrCancelConnecting();
        idle(100);
        assertEquals(ConnectionState.UNCONNECTED, usher.getConnectionState());

        usher.connect(module.address);
        usher.readCharacteristic(STATISTICS, DRIVE_TIME.toString());
        // The old connect command's delayed end falls in the new one's second: it must not end it.
        idle(900);
        assertEquals(List.of(), reads);
        idle(200);
        assertEquals(List.of(true), reads);
    }

    /** Bluetooth off and on while connecting, or while a cancelled connect waits: the next connect connects. */
    @Test
    public void bluetoothOffWhileConnectingOrCancellingLeavesTheQueueToTheNextConnect() {
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        usher().connect(module.address);
        runUntil(ConnectionState.RECONNECTING);
        BleTestRig.switchBluetoothOff();
        switchBluetoothOn();
        usher.connect(module.address);
        idle(1100);
        assertEquals(ConnectionState.CONNECTED, usher.getConnectionState());

        usher.disconnectOrCancelConnecting();
        idle(100);
        usher.connect(module.address);
        runUntil(ConnectionState.RECONNECTING);
        usher.disconnectOrCancelConnecting();
        BleTestRig.switchBluetoothOff();
        switchBluetoothOn();
        usher.connect(module.address);
        idle(100);
        assertEquals(ConnectionState.CONNECTED, usher.getConnectionState());
    }

    /** Bluetooth off and on while the connect command holds the queue: a later read still waits its turn. */
    @Test
    public void bluetoothOffAndOnRightAfterConnectingKeepsTheCommandsInTurn() {
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        usher().connect(module.address);
        idle(100);
        BleTestRig.switchBluetoothOff();
        switchBluetoothOn();
        usher.connect(module.address);
        usher.readCharacteristic(STATISTICS, DRIVE_TIME.toString());
        // The first connect command's delayed end comes in the new connect's second: it must not end it.
        idle(700);
        assertEquals(List.of(), reads);
        idle(400);
        assertEquals(List.of(true), reads);
    }

    /** The service's background thread does not outlive the service. */
    @Test
    public void theServiceThreadEndsWithTheService() throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<BleControllerService> service = Robolectric.buildService(BleControllerService.class).create();
        Thread thread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().equals("ServiceStartArguments")).findFirst().get();
        service.destroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    private BleCommandUsher usher() {
        usher = new BleCommandUsher(new BLEWrapper(RuntimeEnvironment.getApplication()));
        usher.addCallbackHandler(readRecorder);
        return usher;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper a task at a time until the usher reaches the state. */
    private void runUntil(ConnectionState state) {
        for (int i = 0; i < 20 && usher.getConnectionState() != state; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(state, usher.getConnectionState());
    }

    private static void switchBluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        BleTestRig.run(100);
    }
}
