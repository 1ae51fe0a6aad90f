package com.drasatia.mylinx.activities;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.display.DisplayFormatter;
import com.drasatia.mylinx.display.DisplayableStatistics;

/**
 * Drive statistics: the roundel of drive time out of powered up time, then drive time, powered up
 * time and time driving at maximum power.
 */
public class DriveActivity extends StatisticsBaseActivity {

    @Override
    int getContentView() {
        return R.layout.activity_drive;
    }

    @Override
    protected void updateWithLatestData() {
        DisplayableStatistics values = mStatisticsReader.displayableValues;
        BatteryChargeActivity.showLastUpdated(mLastUpdated, values, this);

        // Each duration is formatted once; the drive time appears in both the first and last rows.
        String drive = DisplayFormatter.formatTimeInterval(values.driveSeconds.value, this);
        String poweredUp = DisplayFormatter.formatTimeInterval(values.poweredUpSeconds.value, this);
        String nearMaximum = DisplayFormatter.formatTimeInterval(values.nearMaximumCurrentSeconds.value, this);

        // Each row that quotes a second value is as old, and as valid, as the worse of the two.
        mStatsFragment.setStatistic(values.driveSeconds.id, getString(R.string.drive_time_title),
                String.format(getString(R.string.drive_time_total_drive_time_out_of_powered_up_time_value), drive, poweredUp),
                values.driveSeconds.isOld || values.poweredUpSeconds.isOld, values.driveSeconds.isValid && values.poweredUpSeconds.isValid, false);
        // The powered up row quotes only its own value, so it keeps its own flags.
        mStatsFragment.setStatistic(values.poweredUpSeconds.id, getString(R.string.drive_time_powered_up_time_title), poweredUp,
                values.poweredUpSeconds.isOld, values.poweredUpSeconds.isValid, false);
        // The last row passes true as the final argument; the arguments follow the string's
        // placeholders, maximum power time then drive time.
        mStatsFragment.setStatistic(values.nearMaximumCurrentSeconds.id, getString(R.string.drive_time_driving_at_maximum_power_title),
                String.format(getString(R.string.drive_time_driving_at_maximum_power_value), nearMaximum, drive),
                values.nearMaximumCurrentSeconds.isOld || values.driveSeconds.isOld, values.nearMaximumCurrentSeconds.isValid && values.driveSeconds.isValid, true);

        displayErrorIfNeeded(values.errorCode, values.errorSubcode);
    }
}
