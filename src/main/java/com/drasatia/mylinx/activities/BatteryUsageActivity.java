/*
 * Fills the battery usage screen from the statistics reader on each update. It shows the
 * last-updated label, one time row per charge indicator band, the common battery rows and any
 * device error. The info button opens ExplanationWebActivity with a title and a content name.
 */
package com.drasatia.mylinx.activities;

import android.content.Intent;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.display.DisplayFormatter;
import com.drasatia.mylinx.display.DisplayValue;
import com.drasatia.mylinx.display.DisplayableStatistics;

/**
 * Battery usage statistics: the time powered up in each of the five charge indicator bands, drawn
 * as bands in the header (whose info button explains optimal battery usage), then the statistics
 * common to both battery screens.
 */
public class BatteryUsageActivity extends StatisticsBaseActivity {

    @Override
    int getContentView() {
        return R.layout.activity_battery_usage;
    }

    @Override
    protected void showInfo() {
        Intent intent = new Intent(this, ExplanationWebActivity.class);
        // ExplanationWebActivity reads these two extras under exactly these keys; the content name
        // names a raw HTML resource.
        intent.putExtra("EXTRA_TITLE", getString(R.string.info_optimal_battery_usage_title));
        intent.putExtra("EXTRA_CONTENT_NAME", "info_optimal_battery_usage");
        startActivity(intent);
    }

    @Override
    protected void updateWithLatestData() {
        DisplayableStatistics values = mStatisticsReader.displayableValues;
        BatteryChargeActivity.showLastUpdated(mLastUpdated, values, this);

        // Each band's seconds go through setBand, with bands 1 to 5 paired with their own titles.
        setBand(values.band1IndicatorSeconds, R.string.battery_usage_band_1_title);
        setBand(values.band2IndicatorSeconds, R.string.battery_usage_band_2_title);
        setBand(values.band3IndicatorSeconds, R.string.battery_usage_band_3_title);
        setBand(values.band4IndicatorSeconds, R.string.battery_usage_band_4_title);
        setBand(values.band5IndicatorSeconds, R.string.battery_usage_band_5_title);
        BatteryChargeActivity.setBatteryCommonStatistics(mStatsFragment, values, this);

        displayErrorIfNeeded(values.errorCode, values.errorSubcode);
    }

    private void setBand(DisplayValue<Long> band, int titleResId) {
        // The seconds are formatted as a time interval, and band rows pass false as the final
        // argument.
        mStatsFragment.setStatistic(band.id, getString(titleResId), DisplayFormatter.formatTimeInterval(band.value, this), band.isOld, band.isValid, false);
    }
}
