/*
 * Runs DataUploadJobService with real JobParameters against ServerStandIn and checks what it
 * leaves in the staging queue and the anchor table. setUp stages two rows, A then B, each with its
 * own JSON and six-byte anchor. Uploads run on AsyncTask threads and post back to the main looper,
 * so the tests idle that looper until the job reports it has finished or a retry has been
 * scheduled. The outcomes covered are a success, a stop before the connection, repeated 5xx
 * answers and a 401 refusal, plus a check that the database helpers close their cursors.
 */
package com.drasatia.mylinx.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.ClipData;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;

import com.drasatia.mylinx.bluetooth.values.Anchor;
import com.drasatia.mylinx.persistence.DbNodesHelper;
import com.drasatia.mylinx.persistence.DbUploadStagingHelper;
import com.drasatia.mylinx.persistence.LastGoodReadDbHelper;
import com.drasatia.mylinx.persistence.PersistenceOpenHelper;
import com.drasatia.mylinx.persistence.PersistenceSingleton;
import com.drasatia.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The upload job, run as JobScheduler runs it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataUploadJobServiceTest {

    /**
     * A new folder for each test, removed afterwards, for the server to write received uploads
     * into.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The path is relative to the working directory of the test run.
     */
    private static final File DEALERS = new File("stubs/dealers.json");
    private static final String JSON_A = "{\"deviceId\":\"A\",\"n\":1}";
    /**
     * uploadsKept decodes what the server stored as UTF-8, so this body comes back equal only if
     * it was sent in that encoding.
     */
    private static final String JSON_B = "{\"deviceId\":\"B\",\"n\":2,\"name\":\"\u0141\u00f3d\u017a \u2713\"}";
    /**
     * ANCHOR_B is ANCHOR_A reversed, so saving either anchor under the wrong device fails the
     * equality checks.
     */
    private static final byte[] ANCHOR_A = {1, 2, 3, 4, 5, 6};
    private static final byte[] ANCHOR_B = {6, 5, 4, 3, 2, 1};

    private Application app;
    private ServerStandIn server;
    private DataUploadJobService job;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The database holder is process-wide; each test has a fresh app and database.
        ReflectionHelpers.setStaticField(PersistenceSingleton.class, "mInstance", null);
        // Both rows are staged before any test runs, A first, so A is the earliest row.
        SQLiteDatabase db = PersistenceSingleton.getInstance(app).getWritableDatabase();
        DbUploadStagingHelper.save(db, "A", JSON_A, ANCHOR_A);
        DbUploadStagingHelper.save(db, "B", JSON_B, ANCHOR_B);
        PersistenceSingleton.getInstance(app).closeDatabase();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private ShadowJobService startJob() {
        // Reflection picks the constructor by these thirteen parameter types, which have to match
        // the platform's JobParameters exactly. Only the job id and the empty extras carry values
        // here.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, JobServiceIdCollectionKt.DATA_UPLOAD_JOB_ID),
                ClassParameter.from(PersistableBundle.class, new PersistableBundle()),
                ClassParameter.from(Bundle.class, Bundle.EMPTY), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        job = Robolectric.buildService(DataUploadJobService.class).create().get();
        // true means the upload goes on after onStartJob returns and ends through jobFinished.
        assertTrue(job.onStartJob(params));
        return shadowOf(job);
    }

    /** Runs the main looper until the condition holds; the uploads run on AsyncTask's threads. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // A 10-second wall-clock limit, so a job that never finishes fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs only main-looper tasks already due; it does not move the clock, so delayed
            // retries wait for idleFor.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private SQLiteDatabase db() {
        return PersistenceSingleton.getInstance(app).openDatabase();
    }

    /**
     * True while any staged row remains, judged by whether an earliest row still exists.
     */
    private boolean rowsLeft() {
        boolean left = DbUploadStagingHelper.getEarliestJson(db()) != null;
        PersistenceSingleton.getInstance(app).closeDatabase();
        return left;
    }

    private Set<String> uploadsKept(File folder) throws Exception {
        Set<String> bodies = new HashSet<>();
        // Each file holds one upload body; the set ignores order, and two identical bodies would
        // count as one.
        for (File f : folder.listFiles()) {
            bodies.add(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
        return bodies;
    }

    @Test
    public void jobPostsBothStagedRowsAndSavesTheirAnchors() throws Exception {
        File uploads = tmp.newFolder("uploads");
        server = ServerStandIn.start(app, DEALERS, uploads);
        ShadowJobService job = startJob();
        idleUntil(job::getIsJobFinished);

        assertFalse(job.getIsRescheduleNeeded());
        // The server kept both bodies exactly as they were staged.
        assertEquals(Set.of(JSON_A, JSON_B), uploadsKept(uploads));
        assertFalse(rowsLeft());
        // An anchor is saved under each row's device id only after that row has been sent.
        assertArrayEquals(ANCHOR_A, LastGoodReadDbHelper.loadLastGoodReadAnchor(db(), "A"));
        assertArrayEquals(ANCHOR_B, LastGoodReadDbHelper.loadLastGoodReadAnchor(db(), "B"));
    }

    /** Stopped before the conductor connects: the binding is released, so no upload starts later. */
    @Test
    public void jobStoppedBeforeTheConnectionReleasesTheBinding() {
        startJob();
        assertTrue(job.onStopJob(null));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper has run, no service connection is left bound.
        assertEquals(List.of(), shadowOf(app).getBoundServiceConnections());
    }

    /** The queue's and the node table's reads close every cursor they open. */
    @Test
    public void stagingAndNodeReadsCloseTheirCursors() {
        List<Cursor> cursors = new ArrayList<>();
        // An in-memory database whose cursor factory records every cursor it creates, so each can
        // be checked afterwards.
        SQLiteDatabase db = SQLiteDatabase.create((d, driver, table, query) -> {
            cursors.add(new SQLiteCursor(driver, table, query));
            return cursors.get(cursors.size() - 1);
        });
        // Builds the schema on this database directly, without going through PersistenceSingleton.
        new PersistenceOpenHelper(app).onCreate(db);
        DbUploadStagingHelper.save(db, "A", JSON_A, ANCHOR_A);
        DbUploadStagingHelper.delete(db, DbUploadStagingHelper.getEarliestJson(db).id);
        DbNodesHelper.loadNodesInfo(db);
        // Four is the total number of cursors the save, the earliest-row query, the delete and the
        // node load open between them.
        assertEquals(4, cursors.size());
        for (Cursor cursor : cursors) assertTrue(cursor.isClosed());
    }

    /** 5xx keeps the row and retries after 10, 20 and 30 s, then asks for the job to be rescheduled. */
    @Test
    public void serverErrorKeepsTheRowAndRetriesThenReschedules() throws Exception {
        // The stand-in answers 500 when it cannot keep an upload.
        server = ServerStandIn.start(app, DEALERS, new File(tmp.getRoot(), "missing"));
        ShadowJobService job = startJob();
        // Three rounds, waiting 10, 20 and 30 seconds; after the third failure there is no further
        // retry.
        for (long delay = 10000; delay <= 30000; delay += 10000) {
            long retryIn = delay;
            // The retry counts as scheduled once the main looper's next task falls exactly delay
            // milliseconds after the current uptime.
            idleUntil(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                    == SystemClock.uptimeMillis() + retryIn);
            assertTrue(rowsLeft());
            assertFalse(job.getIsJobFinished());
            // Moves the clock on by the delay so the retry runs and fails again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        }
        idleUntil(job::getIsJobFinished);
        assertTrue(job.getIsRescheduleNeeded());
        assertTrue(rowsLeft());
    }

    /** A refusal (401) is a 4xx other than 404: the rows are dropped, and no anchor is saved. */
    @Test
    public void refusedHeaderDropsTheRows() throws Exception {
        File uploads = tmp.newFolder("uploads");
        // The server expects a different key from the one the app sends, so it answers 401.
        server = new ServerStandIn(app, "another-key", DEALERS, uploads);
        ShadowJobService job = startJob();
        idleUntil(job::getIsJobFinished);

        assertFalse(job.getIsRescheduleNeeded());
        assertFalse(rowsLeft());
        assertEquals(0, uploads.listFiles().length);
        // A device with no saved anchor reads back as the blank anchor.
        assertArrayEquals(Anchor.rawBlank(), LastGoodReadDbHelper.loadLastGoodReadAnchor(db(), "A"));
    }
}
