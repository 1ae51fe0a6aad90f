/*
 * Base for the statistics screens that show values read over Bluetooth from the connected device
 * and explain them on demand. Subclasses supply the layout and decide how to draw the latest data.
 * This class wires the toolbar, swipe-to-refresh and the refresh menu item, and maps a fixed set
 * of statistic characteristic UUIDs to explanation pages. Between onStart and onStop it holds the
 * shared foreground and statistics readers and listens for local read-state broadcasts; each
 * broadcast re-syncs the refresh controls and then asks the subclass to redraw. A refresh checks
 * the connection, marks values as stale and starts a read, and displayErrorIfNeeded shows device
 * errors as a snackbar unless they were dismissed before.
 */
package com.drasatia.mylinx.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drasatia.libs.bluetooth.background.BleCommandUsher;
import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.readers.ForegroundReader;
import com.drasatia.mylinx.bluetooth.readers.StatisticsReader;
import com.drasatia.mylinx.display.DisplayErrors;
import com.drasatia.mylinx.display.DisplayValue;
import com.drasatia.mylinx.display.ErrorSnack;
import com.drasatia.mylinx.display.InfoItem;
import com.drasatia.mylinx.fragments.StatisticFragment;
import com.drasatia.mylinx.fragments.content.StatisticsContent;
import com.drasatia.mylinx.utilities.Util;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public abstract class StatisticsBaseActivity extends AppCompatActivity implements StatisticFragment.OnListFragmentInteractionListener, SwipeRefreshLayout.OnRefreshListener {
    protected TextView mLastUpdated;
    protected View mRootCoordinator;
    protected MenuItem mRefreshButton;

    private static final String TAG = "StatisticsBaseActivity";

    /**
     * Keyed by characteristic UUID string; tapping a statistic whose UUID is not a key opens
     * nothing.
     */
    private Map<String, InfoItem> mExplanations = new HashMap<>();
    private SwipeRefreshLayout mSwipeRefresh;

    protected ForegroundReader mForegroundReader = null;
    protected StatisticFragment mStatsFragment = null;
    protected StatisticsReader mStatisticsReader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout a subclass returns must contain the toolbar, root_coordinator,
        // dashboard_last_updated and swipe_refresh views, because they are looked up right after
        // this call.
        setContentView(getContentView());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mRootCoordinator = findViewById(R.id.root_coordinator);
        mLastUpdated = findViewById(R.id.dashboard_last_updated);
        // Null when the layout holds no fragment tagged "list".
        mStatsFragment = (StatisticFragment)getSupportFragmentManager().findFragmentByTag("list");

        mSwipeRefresh = findViewById(R.id.swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(this);
        // The spinner cycles through these three colours while refreshing.
        mSwipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);

        mExplanations.put(UUIDs.StatisticsService.Characteristics.chargeCycles.toString(),                    new InfoItem(R.string.info_charging_cycles_title,                   "info_battery_charging_cycles"));
        mExplanations.put(UUIDs.StatisticsService.Characteristics.deepDischargeWarnings.toString(),           new InfoItem(R.string.info_deep_discharge_warnings_title,           "info_deep_discharge_warnings"));
        mExplanations.put(UUIDs.StatisticsService.Characteristics.highBatteryEvents.toString(),               new InfoItem(R.string.info_high_battery_events_title,               "info_high_battery_events"));
        mExplanations.put(UUIDs.StatisticsService.Characteristics.lowBatteryEvents.toString(),                new InfoItem(R.string.info_low_battery_events_title,                "info_low_battery_events"));
        mExplanations.put(UUIDs.StatisticsService.Characteristics.averageBatteryVoltage.toString(),           new InfoItem(R.string.info_average_battery_voltage_title,           "info_average_voltage"));

        mExplanations.put(UUIDs.StatisticsService.Characteristics.driveTime.toString(),                       new InfoItem(R.string.drive_time_title,                             "info_total_drive_time"));
        mExplanations.put(UUIDs.StatisticsService.Characteristics.poweredUpTime.toString(),                   new InfoItem(R.string.info_total_powered_up_time_title,             "info_total_powered_up_time"));
        mExplanations.put(UUIDs.StatisticsService.Characteristics.timeNearMaximumCurrent.toString(),          new InfoItem(R.string.info_driving_at_max_power_title,              "info_driving_at_max_power"));
    }

    /**
     * Each subclass returns its layout resource id; it is called once, from onCreate.
     */
    abstract int getContentView();


    private BroadcastReceiver mForegroundReadStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("onReceive: mForegroundReadStateReceiver");
            // Runs on each read-state change broadcast; the receiver is registered only from
            // onStart to onStop.
            updateUIBasedOnStatisticsReadState();
        }
    };

    /**
     * Does nothing by default; it is called when the info button on the list header is tapped.
     */
    protected void showInfo(){
        // Override me.
    }

    private void updateUIBasedOnStatisticsReadState(){
        Timber.d("updateUIBasedOnStatisticsReadState: ");

        // Update the refresh button if there is one, dependent on foreground read state.
        switch(mForegroundReader.retrieveReadState()){
            case READING:
                mSwipeRefresh.setRefreshing(true);
                // The menu item exists only after onCreateOptionsMenu, which can run after the
                // first call from onStart, hence the null check.
                if(mRefreshButton != null) {
                    mRefreshButton.setEnabled(false);
                    mRefreshButton.getIcon().setAlpha(130);
                }
                break;

            case UNINITIALIZED:
            case READY:
            case READ_SUCCEEDED:
            case READ_FAILED:
                mSwipeRefresh.setRefreshing(false);
                if(mRefreshButton != null) {
                    mRefreshButton.setEnabled(true);
                    mRefreshButton.getIcon().setAlpha(250);
                }
                break;
        }

        // The subclass is asked to redraw on every state, including failures, not only after a
        // successful read.
        updateWithLatestData();
    }

    protected abstract void updateWithLatestData();

    /**
     * Shows a snackbar only when both codes are valid and the main code is positive, for example
     * error 3 with sub-error 0. A zero code, or an invalid reading in either code, instead clears
     * the saved dismissed error, so the same error can be shown again later.
     */
    protected void displayErrorIfNeeded(DisplayValue<Integer> errorCode, DisplayValue<Integer> subErrorCode){
        boolean isErrorCodeValid = errorCode.isValid && subErrorCode.isValid;
        if(isErrorCodeValid && (errorCode.value > 0)){
            // Is this error one that the user needs to see?
            if(ErrorSnack.shouldShowSnackbarForError(errorCode, subErrorCode, this)){
                View view = findViewById(R.id.root_coordinator);
                Timber.d("displayErrorIfNeeded: snackbar parent: " + view);

                // The snackbar is anchored to the root coordinator, and the message joins both
                // codes into one line.
                Snackbar snackbar = Util.makeSnackbar(this, view, DisplayErrors.asSingleLine(errorCode.value, subErrorCode.value, this));

                // Note the error code when the Snackbar is dismissed so as not to display it again automatically.
                ErrorSnack.saveDismissedCodeWhenDismissed(snackbar, errorCode.value, subErrorCode.value, this);
                snackbar.show();
            }
        }
        else{
            ErrorSnack.clearDismissedError(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_statistics_all, menu);
        // Kept so the read-state handler can enable or dim it.
        mRefreshButton = menu.findItem(R.id.action_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_refresh:
                // The menu refresh takes the same path as a swipe; the method returns super's
                // result for both items rather than true.
                onRefresh();
                break;

            case android.R.id.home:
                // home is the last case, so its missing break lets nothing fall through.
                onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Bind to a reader object. Most of the work of communication is there.
        mForegroundReader = ForegroundBluetoothSingleton.getInstance(this).foregroundReader;
        mStatisticsReader = ForegroundBluetoothSingleton.getInstance(this).statisticsReader;

        // The controls are synced to the current state before subscribing, so a change that
        // happened while the activity was stopped shows up at once.
        updateUIBasedOnStatisticsReadState();

        // Subscribe to a broadcast message regarding changes in the reader state.
        LocalBroadcastManager.getInstance(this).registerReceiver(mForegroundReadStateReceiver, new IntentFilter(ForegroundReader.BROADCAST_READ_STATE_CHANGED));
    }

    @Override
    public void onListFragmentInteraction(StatisticsContent.StatisticsItem item){
        Timber.d("onListFragmentInteraction: ");
        if(item == null){
            // The item was the item header. The info button was pressed.
            showInfo();
        }
        else{
            // item.uuid is matched against the UUID keys built in onCreate.
            InfoItem infoItem = mExplanations.get(item.uuid);

            if(infoItem != null) {
                Intent intent = new Intent(this, ExplanationWebActivity.class);
                // The title is resolved to text here, while the body is passed as a file name for
                // the explanation screen to load.
                intent.putExtra("EXTRA_TITLE", getString(infoItem.titleResId));
                intent.putExtra("EXTRA_CONTENT_NAME", infoItem.bodyFilename);

                startActivity(intent);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // release resources
        mStatisticsReader = null;
        mForegroundReader = null;
        // Pairs with the registration in onStart, so no broadcast reaches this activity while it
        // is stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mForegroundReadStateReceiver);
    }

    @Override
    public void onRefresh() {
        // Refresh was requested. Attempt to read current data from the BLE peripheral device.
        ForegroundBluetoothSingleton bluetoothSingleton = ForegroundBluetoothSingleton.getInstance(this);

        // Without a live connection a snackbar explains the failure, and the spinner turned on by
        // the swipe gesture is stopped.
        if (bluetoothSingleton.mBleController.getConnectionState() != BleCommandUsher.ConnectionState.CONNECTED) {
            Util.makeSnackbar(this, findViewById(R.id.root_coordinator), R.string.common_refresh_failed_no_connection).show();
            mSwipeRefresh.setRefreshing(false);
            return;
        }
        // If the reader is not ready, the request is ignored and the spinner is left as it is.
        if (bluetoothSingleton.foregroundReader.isReadyToRead()) {
            // The values displayed should indicate they are currently updating
            bluetoothSingleton.statisticsReader.displayableValues.setOld();

            // Always show errors on manual refresh whether they were dismissed before or not
            ErrorSnack.clearDismissedError(this);

            // A false return is treated as the read not starting, so the spinner is stopped here.
            if (!bluetoothSingleton.foregroundReader.readDisplayableStatistics()) {
                mSwipeRefresh.setRefreshing(false);
            }
        }
    }
}
