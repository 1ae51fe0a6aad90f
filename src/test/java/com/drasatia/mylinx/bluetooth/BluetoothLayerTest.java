/*
 * Drives the app's Bluetooth layer against BleModuleStandIn modules under Robolectric: scanning,
 * connecting, reading, a refused connection, and Bluetooth being switched off and on. Most tests
 * go through BleTestRig, which makes the app's ForegroundBluetoothSingleton and steps every
 * looper. The queue tests instead build a bare BleCommandUsher on the main looper, step only that
 * looper with idle or runUntil, and record read results through readRecorder. One test swaps in a
 * node-info monitor whose confirm reads are held by the test, so they can be answered after the
 * reader's wait has run out. Time is only the Robolectric clock, so each wait is a clock advance
 * rather than a sleep.
 */
package com.drasatia.mylinx.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.libs.bluetooth.background.BLEWrapper;
import com.drasatia.libs.bluetooth.background.BleCommandUsher;
import com.drasatia.libs.bluetooth.background.BleCommandUsher.ConnectionState;
import com.drasatia.libs.bluetooth.background.BleControllerService;
import com.drasatia.mylinx.bluetooth.readers.ForegroundReader;
import com.drasatia.mylinx.bluetooth.readers.LinxReader.ReadState;
import com.drasatia.mylinx.bluetooth.readers.NodeInfoReader;
import com.drasatia.mylinx.bluetooth.services.NodeInfoService;
import com.drasatia.mylinx.bluetooth.services.NodeInfoServiceMonitor;
import com.drasatia.mylinx.bluetooth.services.ServiceMonitor;
import com.drasatia.mylinx.bluetooth.values.BTValueTimestamp4Byte;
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
    /**
     * Success flags of characteristic-read callbacks in arrival order; the queue tests check it at
     * set points of clock time.
     */
    private final List<Boolean> reads = new ArrayList<>();
    /**
     * Posts to the main looper, so results land only when idle advances it; other message kinds
     * are ignored.
     */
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
        // usher is set only by usher(), so only tests that built a bare usher have a receiver to
        // unregister.
        if (usher != null) usher.unregisterBleWrapperStateReceiver();
        BleTestRig.tearDown();
    }

    @Test
    public void scanConnectReadAndSwitchBluetoothOff() {
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        // Never used again; it exists so the scan must report two devices.
        new BleModuleStandIn("myLinx 2", "00:11:22:33:44:02");
        module.statistics.put(DRIVE_TIME, 4321L);
        ForegroundBluetoothSingleton singleton = BleTestRig.start();
        BleController ble = singleton.mBleController;

        Map<String, String> found = new HashMap<>();
        // Keyed by address, so a device reported more than once counts once.
        ble.setScanCallback((name, address) -> found.put(address, name));
        ble.startScanningIfNotScanning(UUIDs.StatisticsService.uuid.toString());
        // BleTestRig.run steps every looper, so scan results from background loopers reach the
        // callback.
        BleTestRig.run(100);
        assertEquals(Map.of("00:11:22:33:44:01", "myLinx 1", "00:11:22:33:44:02", "myLinx 2"), found);

        Set<String> services = new HashSet<>();
        // Registered before connecting so discovery during the connect is seen; the set keeps each
        // service once.
        ble.setDiscoverabilityCallback(new BleController.DiscoverabilityCallback() {
            @Override public void onServiceDiscovered(String uuid) { services.add(uuid); }
            @Override public void onCharacteristicDiscovered(String uuid) { }
        });
        ble.stopScanningIfScanning();
        ble.connectToDeviceWithAddress(module.address);
        // 3000 ms lets the connect, discovery and the foreground reader's reads finish, as
        // BleTestRig.connect also allows.
        BleTestRig.run(3000);
        assertEquals(ConnectionState.CONNECTED, ble.getConnectionState());
        assertEquals(Set.of(UUIDs.StatisticsService.uuid.toString(), UUIDs.NodeInfoService.uuid.toString(),
                UUIDs.NotifyReadService.uuid.toString(), UUIDs.TimeSyncService.uuid.toString()), services);
        // The foreground reader reads the statistics once connected.
        assertEquals(4321L, (long) singleton.mDisplayableData.driveSeconds.value);

        // The layer learns of the switch only through the state-change broadcast that BleTestRig
        // sends.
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
        // With connections refused, 500 ms must yield exactly one failed report and no connected
        // one.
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

        // Both reads are queued before any clock runs, so the second waits behind the first.
        singleton.mStatisticsMonitor.readCharacteristic(lacking, (uuid, ok, value) -> { results.add(ok); results.add(value); });
        singleton.mStatisticsMonitor.readCharacteristic(DRIVE_TIME, (uuid, ok, value) -> { results.add(ok); results.add(value); });
        BleTestRig.run(200);
        // Two entries per callback, in queue order. The lacking read's false and null come first,
        // then the drive time's true and its raw bytes.
        assertEquals(4, results.size());
        assertEquals(false, results.get(0));
        assertNull(results.get(1));
        assertEquals(true, results.get(2));
        // Compared as raw bytes for the stored 7, not as a decoded value.
        assertArrayEquals(new byte[]{(byte) 0x84, 7, 0, 0, 0}, (byte[]) results.get(3));
    }

    @Test
    public void theDeviceInformationUuidsAreTheStandardShortCodes() {
        assertEquals(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), UUIDs.DeviceInfoService.uuid);
        // The top 32 bits of a UUID built on the Bluetooth base hold its short code: shifting the
        // most significant bits of 00002a24-... right by 32 leaves 0x2a24.
        assertEquals(0x2a24L, UUIDs.DeviceInfoService.Characteristics.modelNumber.getMostSignificantBits() >>> 32);
        assertEquals(0x2a29L, UUIDs.DeviceInfoService.Characteristics.manufacturerName.getMostSignificantBits() >>> 32);
    }

    @Test
    public void aReadTriedAgainWhenTheLinkDropsIsKept() {
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        ForegroundBluetoothSingleton singleton = BleTestRig.connect(module);
        ServiceMonitor monitor = singleton.mStatisticsMonitor;
        List<Boolean> results = new ArrayList<>();

        // The callback queues a fresh read from inside a failure, as a retrying caller would.
        monitor.readCharacteristic(DRIVE_TIME, (uuid, ok, value) -> {
            results.add(ok);
            if (!ok) monitor.readCharacteristic(DRIVE_TIME, (uuid2, ok2, value2) -> results.add(ok2));
        });
        BleTestRig.switchBluetoothOff();
        // Switching off fails the first read. The retry queued in its callback reports nothing, so
        // the list holds only the one false.
        assertEquals(List.of(false), results);
    }

    @Test
    public void theLastChargeTimeReadTwiceIsTheSame() {
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        // Valid, one hour after 2010-01-01.
        module.statistics.put(UUIDs.StatisticsService.Characteristics.lastChargeTimestamp, 0x80000000L | 3600);
        ForegroundBluetoothSingleton singleton = BleTestRig.connect(module);
        // Fetched once, so each pass checks that this same reference shows the time after a later
        // read.
        BTValueTimestamp4Byte lastCharge = singleton.statisticsReader.uploadableValues.lastChargeTimestamp.value;

        // Two reads in a row must give the same time; a read that shifted it would fail on the
        // second pass.
        for (int read = 0; read < 2; read++) {
            singleton.statisticsReader.readUploadableStatistics();
            BleTestRig.run(500);
            assertEquals(1262304000000L + 3600_000L, lastCharge.getTime().getTime());
        }
    }

    @Test
    public void aForegroundReaderShutDownNoLongerFollowsItsReaders() {
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        ForegroundBluetoothSingleton singleton = BleTestRig.connect(module);
        ForegroundReader reader = singleton.foregroundReader;
        // After connect the foreground reader has succeeded. Destroying the singleton must keep
        // Bluetooth going off from changing that state.
        assertEquals(ReadState.READ_SUCCEEDED, reader.retrieveReadState());

        singleton.destroy();
        BleTestRig.switchBluetoothOff();
        assertEquals(ReadState.READ_SUCCEEDED, reader.retrieveReadState());
    }

    @Test
    public void aNodeIndexConfirmAnsweredAfterItsWaitIsLetGo() {
        Application app = RuntimeEnvironment.getApplication();
        // A module of one node whose confirm reads are answered only by the test.
        List<ServiceMonitor.ReadCallback> confirms = new ArrayList<>();
        // Locks are always granted, the node count is decoded from fixed bytes and writes are
        // acknowledged at once. That leaves only the confirm read waiting, and the test keeps its
        // callback.
        NodeInfoServiceMonitor monitor = new NodeInfoServiceMonitor(new NodeInfoService(new BleController(app))) {
            @Override public boolean tryLock(int serviceId) { return true; }
            @Override public void unLock(int serviceId) { }
            @Override public void readNodeCount(ReadCallback callback) {
                getNodeCount().decode(new byte[]{(byte) 0x81, 1});
                callback.onCharacteristicRead(null, true, null);
            }
            @Override public void writeNodeIndexRequest(byte index, WriteCallback callback) { callback.onCharacteristicWritten(null, true); }
            @Override public void readNodeIndexConfirm(ReadCallback callback) { confirms.add(callback); }
        };
        NodeInfoReader reader = new NodeInfoReader(app, 1, monitor);
        monitor.onServiceReadyStateChanged(true);
        reader.readNodeInfo();
        // 2100 ms runs past the reader's wait, failing the read with the first confirm still
        // unanswered.
        BleTestRig.run(2100);
        assertEquals(ReadState.READ_FAILED, reader.getReadState());

        // The confirm of node 0 comes after the wait has failed the read; the next read asks again.
        monitor.getNodeIndexConfirm().decode(new byte[]{(byte) 0x81, 0});
        // Answering the stale callback must not serve the next read; that read sends its own
        // confirm request, so two callbacks are held.
        confirms.get(0).onCharacteristicRead(null, true, null);
        reader.readNodeInfo();
        BleTestRig.run(300);
        assertEquals(2, confirms.size());
    }

    /**
     * A disconnect while the connect command still holds the queue (for its second), then a
     * reconnect and a read: the read waits for the new connect command to end and is answered.
     */
    @Test
    public void aReadAfterADisconnectAndReconnectWaitsForTheNewConnect() {
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        // idle advances only the main looper, where this usher lives, unlike BleTestRig.run.
        usher().connect(module.address);
        idle(100);
        assertEquals(ConnectionState.CONNECTED, usher.getConnectionState());
        usher.disconnectOrCancelConnecting();
        idle(100);
        assertEquals(ConnectionState.UNCONNECTED, usher.getConnectionState());

        usher.connect(module.address);
        // Queued right behind the new connect, so it can run only once that command ends.
        usher.readCharacteristic(STATISTICS, DRIVE_TIME.toString());
        // The old connect command's delayed end falls in the new one's second: it must not end it.
        idle(900);
        // At 900 ms the new connect still holds the queue; by 1100 ms it has ended and the read
        // reports success.
        assertEquals(List.of(), reads);
        idle(200);
        assertEquals(List.of(true), reads);
    }

    /** Bluetooth off and on while connecting, or while a cancelled connect waits: the next connect connects. */
    @Test
    public void bluetoothOffWhileConnectingOrCancellingLeavesTheQueueToTheNextConnect() {
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        usher().connect(module.address);
        // Stops at the first RECONNECTING so the Bluetooth toggle lands mid-connect.
        runUntil(ConnectionState.RECONNECTING);
        BleTestRig.switchBluetoothOff();
        BleTestRig.switchBluetoothOn();
        usher.connect(module.address);
        // 1100 ms covers the new connect's hold on the queue, after which the state must be
        // CONNECTED.
        idle(1100);
        assertEquals(ConnectionState.CONNECTED, usher.getConnectionState());

        usher.disconnectOrCancelConnecting();
        idle(100);
        usher.connect(module.address);
        runUntil(ConnectionState.RECONNECTING);
        // Cancelling mid-connect and then toggling Bluetooth leaves a cancelled connect waiting;
        // 100 ms after the next connect it must already be connected.
        usher.disconnectOrCancelConnecting();
        BleTestRig.switchBluetoothOff();
        BleTestRig.switchBluetoothOn();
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
        // The toggle comes 100 ms into the first connect, while its command still holds the queue.
        BleTestRig.switchBluetoothOff();
        BleTestRig.switchBluetoothOn();
        usher.connect(module.address);
        usher.readCharacteristic(STATISTICS, DRIVE_TIME.toString());
        // The first connect command's delayed end comes in the new connect's second: it must not end it.
        idle(700);
        // No answer at 700 ms into the new connect; one success by 1100 ms.
        assertEquals(List.of(), reads);
        idle(400);
        assertEquals(List.of(true), reads);
    }

    /** The service's background thread does not outlive the service. */
    @Test
    public void theServiceThreadEndsWithTheService() throws InterruptedException {
        // Snapshot of live threads, so only a thread started by create is picked up.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<BleControllerService> service = Robolectric.buildService(BleControllerService.class).create();
        // get() throws when create started no thread of that name, failing the test there.
        Thread thread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().equals("ServiceStartArguments")).findFirst().get();
        service.destroy();
        // Waits at most 5000 ms, so a thread still alive fails the assertion instead of hanging
        // the test.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    /**
     * Storing the usher in the field lets tearDown unregister it; readRecorder receives its
     * callbacks.
     */
    private BleCommandUsher usher() {
        usher = new BleCommandUsher(new BLEWrapper(RuntimeEnvironment.getApplication()));
        usher.addCallbackHandler(readRecorder);
        return usher;
    }

    /**
     * Runs every main-looper task due within ms of clock.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper a task at a time until the usher reaches the state. */
    private void runUntil(ConnectionState state) {
        // At most 20 tasks, so a state never reached fails the assertion instead of looping
        // forever.
        for (int i = 0; i < 20 && usher.getConnectionState() != state; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(state, usher.getConnectionState());
    }
}
