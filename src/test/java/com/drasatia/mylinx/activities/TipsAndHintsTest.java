/*
 * Clicks each tip on the tips screen and checks that it starts the explanation page with the tip's
 * title and an HTML body. The helper takes the intent the click started, builds that activity from
 * it, and reads back what its web view loaded.
 */
package com.drasatia.mylinx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.drasatia.mylinx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TipsAndHintsTest {

    /** Opens the explanation screen the intent names and checks its title and page. */
    static void assertExplanationShows(Intent intent, String title) {
        // Fails here, before any activity is built, when the intent targets another screen.
        assertEquals(ExplanationWebActivity.class.getName(), intent.getComponent().getClassName());
        ExplanationWebActivity page = Robolectric.buildActivity(ExplanationWebActivity.class, intent).setup().get();
        assertEquals(title, page.getSupportActionBar().getTitle().toString());
        // Robolectric's shadow keeps the data last passed to loadDataWithBaseURL. The html itself
        // is the failure message, so a page without a heading is printed.
        String html = shadowOf((WebView) page.findViewById(R.id.explanation_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h3>"));
    }

    @Test
    public void eachTipOpensItsPageWithItsTitle() {
        TipsAndHintsActivity tips = Robolectric.buildActivity(TipsAndHintsActivity.class).setup().get();
        // Each row pairs a tip's view id with the string id of the title its page must show.
        int[][] tipViewsAndTitles = {
                {R.id.tips_and_hints_battery_charge_cycle, R.string.tips_and_hints_battery_charge_cycle},
                {R.id.tips_and_hints_perfecting_battery_charging, R.string.tips_and_hints_perfecting_battery_charging},
                {R.id.tips_and_hints_battery_warnings, R.string.tips_and_hints_battery_warnings},
                {R.id.tips_and_hints_regenerative_braking, R.string.tips_and_hints_regenerative_braking},
                {R.id.tips_and_hints_connection_troubleshooting, R.string.tips_and_hints_connection_troubleshooting}};
        for (int[] tip : tipViewsAndTitles) {
            // getNextStartedActivity takes each started intent off the queue, so every pass checks
            // only its own click. A click that starts nothing gives null and fails at
            // getComponent.
            tips.findViewById(tip[0]).performClick();
            assertExplanationShows(shadowOf(tips).getNextStartedActivity(), tips.getString(tip[1]));
        }
    }
}
