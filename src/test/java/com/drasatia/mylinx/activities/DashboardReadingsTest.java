/*
 * Drives the dashboard through a Phone against a BleModuleStandIn whose statistics map holds the
 * raw readings that each Bluetooth read returns. The first test connects and checks the charge
 * text, the drive text and the usage graph's band shares. It then changes a reading, adds an
 * error, refreshes, and follows the error notice through dismissal and a relaunch. The second test
 * sends a graph a touch that is then cancelled, and compares the drawn pixels before and after.
 * Both tests start from consentGiven("US"), so launch lands on the dashboard rather than the
 * first-run screens.
 */
package com.drasatia.mylinx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.display.GraphBulletView;
import com.drasatia.stubs.BleModuleStandIn;
import com.drasatia.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DashboardReadingsTest {
    /**
     * Key of the charge reading, which the first test puts twice; the asserted texts are
     * consistent with the raw value taken out of 255, so 194 shows 76% and 204 shows 80%.
     */
    private static final UUID CHARGE = UUIDs.StatisticsService.Characteristics.stateOfCharge;
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    @Test
    public void connectingFillsTheDashboardRefreshReadsAgainAndADismissedErrorStaysDismissed() {
        BleModuleStandIn module = new BleModuleStandIn("myLinx A", "00:11:22:33:44:0A");
        module.statistics.put(CHARGE, 194L);                                  // 76 %
        // Five hours of drive time out of ten hours powered up is what makes the drive graph read
        // 50%.
        module.statistics.put(UUIDs.StatisticsService.Characteristics.driveTime, 5 * 3600L);
        module.statistics.put(UUIDs.StatisticsService.Characteristics.poweredUpTime, 10 * 3600L);
        // The three band times add up to 1000 s, so the graph's shares are 600/1000 = 0.6,
        // 300/1000 = 0.3 and 100/1000 = 0.1.
        module.statistics.put(UUIDs.StatisticsService.Characteristics.band1IndicatorTime, 600L);
        module.statistics.put(UUIDs.StatisticsService.Characteristics.band2IndicatorTime, 300L);
        module.statistics.put(UUIDs.StatisticsService.Characteristics.band3IndicatorTime, 100L);
        phone.consentGiven("US");
        phone.launch();
        // Before any read the timestamp text says never; after the reads it must contain a digit.
        assertEquals("Last updated: never", text(R.id.dashboard_last_updated));

        phone.tap(R.id.dashboard_connected_device);
        phone.tap("myLinx A");
        // Gives the connection and the reads of every statistic time to finish before the texts
        // are checked.
        phone.pass(3000);
        assertEquals("76%", text(R.id.graph_battery_charge_text));
        assertEquals("50%", text(R.id.graph_drive_text));
        GraphBulletView usage = phone.top().findViewById(R.id.graph_battery_usage);
        // The band shares are private fields of the graph, so they are read by reflection; the
        // 1e-6 tolerance absorbs float rounding.
        assertEquals(0.6f, (float) ReflectionHelpers.getField(usage, "mBand1"), 1e-6);
        assertEquals(0.1f, (float) ReflectionHelpers.getField(usage, "mBand3"), 1e-6);
        assertTrue(text(R.id.dashboard_last_updated).matches("Last updated: .*\\d.*"));

        module.statistics.put(CHARGE, 204L);                                  // 80 %
        module.errorCode = 1;
        module.errorSubcode = 10;
        // Pull-to-refresh reads again, picking up both the new charge and error code 1, subcode 10
        // in one pass.
        phone.pull(R.id.swipe_refresh);
        assertEquals("80%", text(R.id.graph_battery_charge_text));
        assertTrue(phone.texts().toString(), phone.texts().contains("Error 1.10: Switch the device off and on again. If the error stays, contact your dealer."));

        phone.tap("Dismiss");
        phone.pass(1000);
        // Once the notice is dismissed, its button is gone from the screen.
        assertFalse(phone.texts().contains("Dismiss"));
        // The dashboard shows again with the same error: no snack.
        phone.close();
        phone.launch();
        phone.pass(1000);
        assertEquals("80%", text(R.id.graph_battery_charge_text));
        assertFalse(phone.texts().contains("Dismiss"));
    }

    @Test
    public void aTouchThatAParentTakesOverLeavesTheGraphDrawnUnpressed() {
        phone.consentGiven("US");
        phone.launch();
        View graph = phone.top().findViewById(R.id.graph_drive);
        Bitmap before = drawn(graph);
        long t = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        // Lets any delayed redraw or pressed-state change run before the second picture is taken.
        phone.pass(100);
        // Pixel-equal pictures mean the cancel undid whatever the down started.
        assertTrue(drawn(graph).sameAs(before));
    }

    /**
     * Draws the view into a bitmap of its current size; the view must already be laid out with
     * non-zero width and height, or createBitmap throws.
     */
    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }
}
