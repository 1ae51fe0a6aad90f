/*
 * Runs the background Bluetooth read end to end under Robolectric. The conductor job schedules the
 * read job, the read job talks to a BleModuleStandIn through the Bluetooth shadows, and the result
 * is checked as a row in the upload staging table. Timer threads drive the reader's states, so the
 * helpers repeatedly idle every looper and advance the main looper's clock until a job reports it
 * has finished. Any exception thrown on any thread is collected instead of ending the run, and
 * every read job must finish without one. Each test starts from a fresh database holder, and the
 * same remembered module is saved before each test.
 */
package com.drasatia.mylinx.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.os.Looper;
import android.util.Base64;

import com.drasatia.libs.bluetooth.ConnectedDevicePrefs;
import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.readers.BackgroundReader;
import com.drasatia.mylinx.bluetooth.values.NodeInfo;
import com.drasatia.mylinx.persistence.DbUploadStagingHelper;
import com.drasatia.mylinx.persistence.LastGoodReadDbHelper;
import com.drasatia.mylinx.persistence.PersistenceSingleton;
import com.drasatia.stubs.BleModuleStandIn;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The background read: the conductor job, then the read job, as JobScheduler runs them. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDataReadJobServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:01";

    /**
     * Robolectric gives each test a new Application, so the scheduler and the preferences below
     * start empty every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    /** What the timer threads throw: on a phone, each would end the app. */
    private final List<Throwable> crashes = new ArrayList<>();

    @Before
    public void setUp() {
        // The database holder is process-wide; each test has a fresh app and database.
        ReflectionHelpers.setStaticField(PersistenceSingleton.class, "mInstance", null);
        // The default adapter is switched on so the read job finds Bluetooth enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The module the read job goes looking for; the tests with no BleModuleStandIn leave this
        // module unanswered.
        ConnectedDevicePrefs.INSTANCE.save(app, "myLinx 1", ADDRESS);
        // Replaces the process-wide handler so an exception on any thread lands in crashes;
        // runReadJob then requires the list to be empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void tearDown() {
        // Restores the default, so exceptions after this test are not added to this instance's
        // list.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Runs the loopers, with the clock, until the condition holds; the reader's states step on timer threads. */
    private static void runUntil(BooleanSupplier condition, Duration clock) throws InterruptedException {
        // The limit is wall-clock time, not the looper clock: with a 10 s step, the 5-minute stall
        // in the silent-module test takes about 30 passes. The 5 ms sleep gives the timer threads
        // time to post their next step.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what is due on every looper first, then moves the main looper's clock on by
            // clock, which lets delayed tasks such as the module's 100 ms time answer come due;
            // Duration.ZERO runs only tasks already due.
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idleFor(clock);
        }
    }

    private ShadowJobService runReadJob(Duration clock) throws InterruptedException {
        // Null parameters are passed straight to onStartJob; true means the work goes on
        // asynchronously and the job ends only through jobFinished, which getIsJobFinished
        // observes.
        BluetoothDataReadJobService job = Robolectric.buildService(BluetoothDataReadJobService.class).create().get();
        assertTrue(job.onStartJob(null));
        ShadowJobService shadow = shadowOf(job);
        runUntil(shadow::getIsJobFinished, clock);
        // The finishing thread goes on to hand the reader's state to the job's state machine.
        Thread.sleep(100);
        assertEquals(List.of(), crashes);
        return shadow;
    }

    /**
     * Returns the earliest staged row, or null when the queue is empty, and pairs the open with a
     * close on the shared holder.
     */
    private DbUploadStagingHelper.StagingData stagedRow() {
        DbUploadStagingHelper.StagingData row = DbUploadStagingHelper.getEarliestJson(PersistenceSingleton.getInstance(app).openDatabase());
        PersistenceSingleton.getInstance(app).closeDatabase();
        return row;
    }

    /**
     * Values run from, from + 1, and so on; anything past 127 wraps when cast, which does no harm
     * because the arrays are compared byte for byte.
     */
    private static byte[] bytes(int from, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) b[i] = (byte) (from + i);
        return b;
    }

    /**
     * start and end count a slot's bytes from 1, both ends included: data indexes 0 to 19 of a
     * slot are start 1 and end 20.
     */
    private static void assertSection(JSONObject section, long slot, int start, int end, byte[] data) throws Exception {
        assertEquals(slot, section.getLong("slot"));
        assertEquals(start, section.getInt("start"));
        assertEquals(end, section.getInt("end"));
        assertArrayEquals(data, Base64.decode(section.getString("section"), Base64.DEFAULT));
    }

    @Test
    public void readJobStagesTheModulesDataAndNextStartsFromTheSavedAnchor() throws Exception {
        BleModuleStandIn module = new BleModuleStandIn("myLinx 1", ADDRESS);
        module.statistics.put(UUIDs.StatisticsService.Characteristics.chargeCycles, 42L);
        module.systemName = "Chair \"A\"";
        for (int type : new int[]{0, 2}) {
            NodeInfo node = new NodeInfo();
            node.moduleType = type;
            node.serialNumber = "SN-" + type;
            module.nodes.add(node);
        }
        // BleModuleStandIn sends event data in packets of at most 20 bytes, so the 30-byte log of
        // type 1 arrives as 20 + 10 bytes and must be joined back into one log.
        module.readData.put(1, bytes(100, 30));
        module.readData.put(2, bytes(50, 5));
        // An empty log is read and listed like the others.
        module.readData.put(3, new byte[0]);
        // Slot 7 goes in two frames, slot 8 in one.
        module.timeSeries.put(7L, bytes(1, 20));
        module.timeSeries.put(8L, bytes(21, 10));

        ConductorStarterJobService conductor = Robolectric.buildService(ConductorStarterJobService.class).create().get();
        conductor.onStartJob(null);
        runUntil(() -> shadowOf(conductor).getIsJobFinished(), Duration.ZERO);
        // The conductor job has to leave the read job pending for the rest of the test to mean
        // anything.
        assertNotNull(scheduler.getPendingJob(JobServiceIdCollectionKt.BT_DATA_READ_JOB_ID));
        // JobScheduler has run the upload job, which had nothing to send yet.
        scheduler.cancel(JobServiceIdCollectionKt.DATA_UPLOAD_JOB_ID);

        // The clock moves in 10 ms steps, fine enough for the module's delayed answers. false
        // means the read succeeded and no retry was asked for.
        assertFalse(runReadJob(Duration.ofMillis(10)).getIsRescheduleNeeded());
        // The finished job's reader no longer listens to the readers' broadcasts.
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
        // Identifies the reader's receivers as instances of classes nested in BackgroundReader.
        assertTrue(receivers.keySet().stream().noneMatch(r -> r.getClass().getEnclosingClass() == BackgroundReader.class));
        DbUploadStagingHelper.StagingData row = stagedRow();
        // The device id is the serial number of node 0.
        assertEquals("SN-0", row.deviceId);
        // The anchor is six little-endian bytes, a 4-byte slot then a 2-byte data index: slot 8,
        // index 10, which is the end of the last frame read and the module's tail anchor.
        assertArrayEquals(new byte[]{8, 0, 0, 0, 10, 0}, row.lastGoodReadAnchor);
        JSONObject json = new JSONObject(row.json);
        assertEquals(42, json.getJSONObject("stats").getInt("chargeCycles"));
        assertEquals("Chair \"A\"", json.getJSONObject("stats").getString("systemName"));
        JSONArray nodes = json.getJSONArray("nodes");
        assertEquals(2, nodes.length());
        assertEquals("SN-2", nodes.getJSONObject(1).getString("serialNumber"));
        JSONArray events = json.getJSONArray("events");
        // The empty log of type 3 still appears, in type order after types 1 and 2.
        assertEquals(3, events.length());
        for (int type = 1; type <= 3; type++) {
            assertEquals(type, events.getJSONObject(type - 1).getInt("type"));
            assertArrayEquals(module.readData.get(type), Base64.decode(events.getJSONObject(type - 1).getString("log"), Base64.DEFAULT));
        }
        JSONArray sections = json.getJSONArray("timeSeries");
        assertEquals(2, sections.length());
        // The two frames of slot 7 are merged into one section covering bytes 1 to 20.
        assertSection(sections.getJSONObject(0), 7, 1, 20, bytes(1, 20));
        assertSection(sections.getJSONObject(1), 8, 1, 10, bytes(21, 10));
        // Staging a row is what leaves an upload job pending.
        assertNotNull(scheduler.getPendingJob(JobServiceIdCollectionKt.DATA_UPLOAD_JOB_ID));

        // The upload sends the row and saves its anchor; the module records more of slot 8.
        LastGoodReadDbHelper.saveAnchor(PersistenceSingleton.getInstance(app).openDatabase(), row.deviceId, row.lastGoodReadAnchor);
        DbUploadStagingHelper.delete(PersistenceSingleton.getInstance(app).openDatabase(), row.id);
        PersistenceSingleton.getInstance(app).closeDatabase();
        // The first 10 bytes stay the same and five more are added, values 31 to 35.
        module.timeSeries.put(8L, bytes(21, 15));

        // With the saved anchor at slot 8, index 10, the module skips slot 7 entirely and starts
        // slot 8 at index 10, sending one frame of the five new bytes.
        assertFalse(runReadJob(Duration.ofMillis(10)).getIsRescheduleNeeded());
        sections = new JSONObject(stagedRow().json).getJSONArray("timeSeries");
        assertEquals(1, sections.length());
        // Only the new bytes are staged: start 11 and end 15 are data indexes 10 to 14 counted
        // from 1.
        assertSection(sections.getJSONObject(0), 8, 11, 15, bytes(31, 5));
    }

    /** The conductor job unbinds when it finishes, and a read job stopped before the connection does too. */
    @Test
    public void jobsReleaseTheConductorWhenTheyFinishOrAreStoppedEarly() throws Exception {
        ConductorStarterJobService conductor = Robolectric.buildService(ConductorStarterJobService.class).create().get();
        conductor.onStartJob(null);
        runUntil(() -> shadowOf(conductor).getIsJobFinished(), Duration.ZERO);
        // No connection stays bound once the conductor job has called jobFinished.
        assertEquals(List.of(), shadowOf(app).getBoundServiceConnections());

        BluetoothDataReadJobService job = Robolectric.buildService(BluetoothDataReadJobService.class).create().get();
        assertTrue(job.onStartJob(null));
        // Under the JobService contract, true from onStopJob asks JobScheduler to run the job
        // again.
        assertTrue(job.onStopJob(null));
        // Lets any unbind posted to the main looper run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), shadowOf(app).getBoundServiceConnections());
        // A stopped job does not call jobFinished itself; the stop is what ends it.
        assertFalse(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void silentModuleStagesNothingAndTheJobAsksToBeRescheduled() throws Exception {
        // The remembered module does not answer: the read stalls and is given up after 5 minutes.
        assertTrue(runReadJob(Duration.ofSeconds(10)).getIsRescheduleNeeded());
        // With no BleModuleStandIn created, nothing answers the scan, nothing is staged and no
        // upload is scheduled.
        assertNull(stagedRow());
        assertNull(scheduler.getPendingJob(JobServiceIdCollectionKt.DATA_UPLOAD_JOB_ID));
    }
}
