package com.drasatia.mylinx.activities;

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
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.display.DisplayableStatistics;
import com.drasatia.mylinx.display.GraphBulletView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class StatisticsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void saveStatistics() {
        DisplayableStatistics saved = new DisplayableStatistics();
        saved.chargeCycles.set(12.5, false, true);
        saved.averageBatteryVoltage.set(24.3, false, true);
        saved.highBatteryEvents.set(3L, false, true);
        saved.lowBatteryEvents.set(4L, false, true);
        saved.deepDischargeWarnings.set(1L, false, true);
        saved.stateOfChargePercent.set(80.0, false, true);
        saved.band1IndicatorSeconds.set(7200L, false, true);
        saved.band2IndicatorSeconds.set(3600L, false, true);
        saved.band3IndicatorSeconds.set(600L, false, true);
        saved.band4IndicatorSeconds.set(60L, false, true);
        saved.band5IndicatorSeconds.set(5L, false, true);
        saved.driveSeconds.set(5400L, false, true);
        saved.poweredUpSeconds.set(21600L, false, true);
        saved.nearMaximumCurrentSeconds.set(90L, false, true);
        saved.setUpdateComplete();
        saved.save(app);
    }

    @After
    public void tearDown() {
        ForegroundBluetoothSingleton.getInstance(app).destroy();
    }

    private static RecyclerView list(StatisticsBaseActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) screen.mStatsFragment.getView();
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void batteryChargeListsItsStatisticsAndOpensTheirExplanations() {
        BatteryChargeActivity screen = Robolectric.buildActivity(BatteryChargeActivity.class).setup().get();
        RecyclerView list = list(screen);

        assertEquals(6, list.getChildCount());
        assertEquals("80%", text(list, 0, R.id.graph_value));
        assertEquals("Charge cycles", text(list, 1, R.id.id));
        assertEquals("12.5", text(list, 1, R.id.content));
        assertEquals("24.3 V", text(list, 2, R.id.content));
        assertEquals("1", text(list, 5, R.id.content));
        assertTrue(screen.mLastUpdated.getText().toString().startsWith("Last updated: "));

        list.getChildAt(5).performClick();
        TipsAndHintsTest.assertExplanationShows(shadowOf(screen).getNextStartedActivity(), "Deep discharge warnings");
    }

    @Test
    public void batteryUsageListsBandsWhichOpenNothingAndItsHeaderExplainsUsage() {
        BatteryUsageActivity screen = Robolectric.buildActivity(BatteryUsageActivity.class).setup().get();
        RecyclerView list = list(screen);

        assertEquals(11, list.getChildCount());
        assertTrue(list.getChildAt(0).findViewById(R.id.graph) instanceof GraphBulletView);
        assertEquals("Time in band 1 (highest charge)", text(list, 1, R.id.id));
        assertEquals("2 h 0 min", text(list, 1, R.id.content));
        assertEquals("5 s", text(list, 5, R.id.content));

        list.getChildAt(1).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());

        list.getChildAt(0).findViewById(R.id.graph_info).performClick();
        TipsAndHintsTest.assertExplanationShows(shadowOf(screen).getNextStartedActivity(), "Optimal battery usage");
    }

    @Test
    public void driveListsTimesUnderTheirShareOfPoweredUpTime() {
        DriveActivity screen = Robolectric.buildActivity(DriveActivity.class).setup().get();
        RecyclerView list = list(screen);

        assertEquals(4, list.getChildCount());
        assertEquals("25%", text(list, 0, R.id.graph_value));
        assertEquals("1 h 30 min of 6 h 0 min powered up", text(list, 1, R.id.content));
        assertEquals("6 h 0 min", text(list, 2, R.id.content));
        assertEquals("1 min 30 s of 1 h 30 min driving", text(list, 3, R.id.content));

        list.getChildAt(1).performClick();
        TipsAndHintsTest.assertExplanationShows(shadowOf(screen).getNextStartedActivity(), "Drive time");
    }

    @Test
    public void listHidesInvalidValuesAndDimsOldOnes() {
        DisplayableStatistics values = ForegroundBluetoothSingleton.getInstance(app).statisticsReader.displayableValues;
        values.chargeCycles.set(13.0, false, true);
        values.highBatteryEvents.isValid = false;
        BatteryChargeActivity screen = Robolectric.buildActivity(BatteryChargeActivity.class).setup().get();
        RecyclerView list = list(screen);

        View fresh = list.getChildAt(1).findViewById(R.id.content);
        View old = list.getChildAt(2).findViewById(R.id.content);
        View invalid = list.getChildAt(3).findViewById(R.id.content);
        assertEquals(View.VISIBLE, fresh.getVisibility());
        assertEquals(1.0f, fresh.getAlpha(), 0);
        assertEquals(View.VISIBLE, old.getVisibility());
        assertEquals(0.6f, old.getAlpha(), 0);
        assertEquals(View.INVISIBLE, invalid.getVisibility());
    }
}
