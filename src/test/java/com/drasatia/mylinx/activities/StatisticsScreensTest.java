package com.drasatia.mylinx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.display.DisplayableStatistics;

import org.junit.After;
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

    @After
    public void tearDown() {
        ForegroundBluetoothSingleton.getInstance(app).destroy();
    }

    @Test
    public void batteryChargeListsSavedStatistics() {
        DisplayableStatistics saved = new DisplayableStatistics();
        saved.chargeCycles.set(12.5, false, true);
        saved.averageBatteryVoltage.set(24.3, false, true);
        saved.highBatteryEvents.set(3L, false, true);
        saved.stateOfChargePercent.set(80.0, false, true);
        saved.setUpdateComplete();
        saved.save(app);

        BatteryChargeActivity activity = Robolectric.buildActivity(BatteryChargeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.mStatsFragment.getView();
        assertEquals(6, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Charge cycles", ((TextView) row.findViewById(R.id.id)).getText().toString());
        assertEquals("12.5", ((TextView) row.findViewById(R.id.content)).getText().toString());
        row.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Charging cycles", intent.getStringExtra("EXTRA_TITLE"));
    }
}
