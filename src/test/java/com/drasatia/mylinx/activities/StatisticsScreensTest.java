/*
 * Checks the battery charge, battery usage and drive statistics screens and the statistics store
 * behind them. setUp clears the persistence singleton, prepares BleTestRig and fills a
 * BleModuleStandIn's raw readings. Most tests connect the module, build a screen, idle the main
 * looper and read the rows of its RecyclerView by child index, checking formatted values and which
 * explanation a click opens. The last two tests cover loading statistics back from the database,
 * and how the list shows values that are fresh, only loaded, or never read.
 */
package com.drasatia.mylinx.activities;

import static com.drasatia.mylinx.bluetooth.UUIDs.StatisticsService.Characteristics.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.BleTestRig;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.display.DisplayableStatistics;
import com.drasatia.mylinx.display.GraphBulletView;
import com.drasatia.mylinx.persistence.PersistenceSingleton;
import com.drasatia.stubs.BleModuleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class StatisticsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private BleModuleStandIn module;

    @Before
    public void setUp() {
        // The persistence singleton lives in a static field, so without this reset a test would
        // reuse the previous test's instance and its data.
        ReflectionHelpers.setStaticField(PersistenceSingleton.class, "mInstance", null);
        BleTestRig.setUp();
        module = new BleModuleStandIn("myLinx 1", "00:11:22:33:44:01");
        Map<UUID, Long> read = module.statistics;
        // The screen shows this as "12.5", one hundred-thousandth of the raw value.
        read.put(chargeCycles, 1250000L);
        // A 16.16 fixed-point value: 24 in the upper 16 bits and 1 << 15, half of 1 << 16, in the
        // lower, giving "24.5 V".
        read.put(averageBatteryVoltage, 24L << 16 | 1 << 15);
        read.put(highBatteryEvents, 3L);
        read.put(lowBatteryEvents, 4L);
        read.put(deepDischargeWarnings, 1L);
        // 128 shows as 50% on the charge graph, consistent with a raw value taken out of 255.
        read.put(stateOfCharge, 128L);
        // Band times are in seconds: 7200 s shows as "2 h 0 min" and 5 s as "5 s".
        read.put(band1IndicatorTime, 7200L);
        read.put(band2IndicatorTime, 3600L);
        read.put(band3IndicatorTime, 600L);
        read.put(band4IndicatorTime, 60L);
        read.put(band5IndicatorTime, 5L);
        // 5400 s of driving out of 21600 s powered up is the drive graph's 25%; the 90 s near
        // maximum current is the "1 min 30 s" row.
        read.put(driveTime, 5400L);
        read.put(poweredUpTime, 21600L);
        read.put(timeNearMaximumCurrent, 90L);
    }

    @After
    public void tearDown() {
        ForegroundBluetoothSingleton.getInstance(app).destroy();
    }

    private static RecyclerView list(StatisticsBaseActivity screen) {
        // Runs the posted work that creates the fragment's view and binds its rows; the fragment's
        // root view is the list itself.
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) screen.mStatsFragment.getView();
    }

    private static String text(RecyclerView list, int row, int id) {
        // row is a child index, which matches the adapter position only because every row is laid
        // out and the list is not scrolled.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void batteryChargeListsItsStatisticsAndOpensTheirExplanations() {
        BleTestRig.connect(module);
        BatteryChargeActivity screen = Robolectric.buildActivity(BatteryChargeActivity.class).setup().get();
        RecyclerView list = list(screen);

        // The graph header plus five statistic rows; row 5 is the deep discharge warnings count of
        // 1.
        assertEquals(6, list.getChildCount());
        assertEquals("50%", text(list, 0, R.id.graph_value));
        assertEquals("Charge cycles", text(list, 1, R.id.id));
        assertEquals("12.5", text(list, 1, R.id.content));
        assertEquals("24.5 V", text(list, 2, R.id.content));
        assertEquals("1", text(list, 5, R.id.content));
        assertTrue(screen.mLastUpdated.getText().toString().startsWith("Last updated: "));

        // A statistic row opens its explanation, and TipsAndHintsTest checks that the started
        // activity shows the named topic.
        list.getChildAt(5).performClick();
        TipsAndHintsTest.assertExplanationShows(shadowOf(screen).getNextStartedActivity(), "Deep discharge warnings");
    }

    @Test
    public void batteryUsageListsBandsWhichOpenNothingAndItsHeaderExplainsUsage() {
        BleTestRig.connect(module);
        BatteryUsageActivity screen = Robolectric.buildActivity(BatteryUsageActivity.class).setup().get();
        RecyclerView list = list(screen);

        // The header with the graph, then band rows from row 1 down, 11 children in all.
        assertEquals(11, list.getChildCount());
        assertTrue(list.getChildAt(0).findViewById(R.id.graph) instanceof GraphBulletView);
        assertEquals("Time in band 1 (highest charge)", text(list, 1, R.id.id));
        assertEquals("2 h 0 min", text(list, 1, R.id.content));
        assertEquals("5 s", text(list, 5, R.id.content));

        // Band rows start nothing; only the header's info button opens an explanation.
        list.getChildAt(1).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());

        list.getChildAt(0).findViewById(R.id.graph_info).performClick();
        TipsAndHintsTest.assertExplanationShows(shadowOf(screen).getNextStartedActivity(), "Optimal battery usage");
    }

    @Test
    public void driveListsTimesUnderTheirShareOfPoweredUpTimeAndRefreshReadsAgain() {
        BleTestRig.connect(module);
        DriveActivity screen = Robolectric.buildActivity(DriveActivity.class).setup().get();
        RecyclerView list = list(screen);

        assertEquals(4, list.getChildCount());
        assertEquals("25%", text(list, 0, R.id.graph_value));
        // Drive time is shown against the powered-up time it is a share of.
        assertEquals("1 h 30 min of 6 h 0 min powered up", text(list, 1, R.id.content));
        assertEquals("6 h 0 min", text(list, 2, R.id.content));
        assertEquals("1 min 30 s of 1 h 30 min driving", text(list, 3, R.id.content));

        list.getChildAt(1).performClick();
        TipsAndHintsTest.assertExplanationShows(shadowOf(screen).getNextStartedActivity(), "Drive time");

        // Halving powered-up time to 10800 s makes the same drive time 50% of 3 h after the
        // refresh reads again. BleTestRig.run(2000) gives the reads time to finish, and the same
        // list object is updated in place.
        module.statistics.put(poweredUpTime, 10800L);
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        BleTestRig.run(2000);
        assertEquals("1 h 30 min of 3 h 0 min powered up", text(list, 1, R.id.content));
        assertEquals("50%", text(list, 0, R.id.graph_value));
    }

    @Test
    public void readStatisticsLoadBackWholeFromTheDatabase() {
        // Motor currents use the same 16.16 form, so 40 << 16 is 40.0; their times are plain
        // seconds.
        module.statistics.put(maxLeftMotorCurrent, 40L << 16);
        module.statistics.put(maxLeftMotorCurrentTime, 12L);
        module.statistics.put(maxRightMotorCurrent, 41L << 16);
        module.statistics.put(maxRightMotorCurrentTime, 13L);
        BleTestRig.connect(module);
        DisplayableStatistics loaded = new DisplayableStatistics();
        // A new object loaded from the database holds what the connection's reads stored, with all
        // four values intact.
        loaded.load(app);

        assertEquals(40.0, loaded.maxLeftMotorCurrent.value, 0);
        assertEquals(12L, (long) loaded.maxLeftMotorCurrentSeconds.value);
        assertEquals(41.0, loaded.maxRightMotorCurrent.value, 0);
        assertEquals(13L, (long) loaded.maxRightMotorCurrentSeconds.value);
    }

    @Test
    public void listHidesInvalidValuesAndDimsOldOnes() {
        DisplayableStatistics saved = new DisplayableStatistics();
        saved.chargeCycles.set(12.0, false, true);
        saved.averageBatteryVoltage.set(24.0, false, true);
        // Saves both values to the database, so a screen that loads them sees them as valid but
        // old.
        saved.save(app);
        // Loaded from the database: valid and old; then one value read afresh; the third never read.
        ForegroundBluetoothSingleton.getInstance(app).statisticsReader.displayableValues.chargeCycles.set(13.0, false, true);
        BatteryChargeActivity screen = Robolectric.buildActivity(BatteryChargeActivity.class).setup().get();
        RecyclerView list = list(screen);

        // Row 1 is charge cycles, row 2 average voltage, and row 3 the next statistic, which was
        // in neither the save nor a read.
        View fresh = list.getChildAt(1).findViewById(R.id.content);
        View old = list.getChildAt(2).findViewById(R.id.content);
        View invalid = list.getChildAt(3).findViewById(R.id.content);
        assertEquals(View.VISIBLE, fresh.getVisibility());
        // A fresh value is fully opaque, an old one is drawn at 0.6, and an invalid one is hidden
        // while keeping its space (INVISIBLE, not GONE).
        assertEquals(1.0f, fresh.getAlpha(), 0);
        assertEquals(View.VISIBLE, old.getVisibility());
        assertEquals(0.6f, old.getAlpha(), 0);
        assertEquals(View.INVISIBLE, invalid.getVisibility());
    }
}
