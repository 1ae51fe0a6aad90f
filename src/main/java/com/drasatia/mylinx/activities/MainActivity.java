/*
 * Runs the app's dashboard screen for one Bluetooth LE device: it shows the connection state, a
 * last-updated label and three graphs (state of charge, drive time share and battery usage split
 * into five bands), and routes taps to detail, scan and diagnostics screens.
 * ForegroundBluetoothSingleton is the shared state; its controller reports connection changes
 * through a callback, and its readers report read progress through local broadcasts. Both paths
 * end in updateWithConnectionState or updateUIBasedOnStatisticsReadState, and the second always
 * redraws through updateWithLatestData. onStart registers the callback and receivers and onStop
 * removes them. onStart also sends the user to region selection or a policy screen until those are
 * settled.
 */
package com.drasatia.mylinx.activities;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.libs.bluetooth.ConnectedDevicePrefs;
import com.drasatia.libs.bluetooth.background.BleCommandUsher;
import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.readers.ForegroundReader;
import com.drasatia.mylinx.bluetooth.readers.LinxReader;
import com.drasatia.mylinx.data.MylinxApi;
import com.drasatia.mylinx.display.DisplayErrors;
import com.drasatia.mylinx.display.DisplayHelper;
import com.drasatia.mylinx.display.DisplayValue;
import com.drasatia.mylinx.display.DisplayableStatistics;
import com.drasatia.mylinx.display.ErrorSnack;
import com.drasatia.mylinx.display.GraphBulletView;
import com.drasatia.mylinx.display.GraphView;
import com.drasatia.mylinx.fragments.DashboardFragment;
import com.drasatia.mylinx.fragments.RelativeTestFragment;
import com.drasatia.mylinx.privacyPolicy.GdprKt;
import com.drasatia.mylinx.services.ConductorStarterJobService;
import com.drasatia.mylinx.services.JobServiceIdCollectionKt;
import com.drasatia.mylinx.utilities.Util;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * The two fragment interfaces are met by an empty onFragmentInteraction; the swipe listener makes
 * a pull-down gesture call onRefresh, which the toolbar refresh item also calls.
 */
public class MainActivity
        extends AppCompatActivity
        implements DashboardFragment.OnFragmentInteractionListener,
                   RelativeTestFragment.OnFragmentInteractionListener,
                   SwipeRefreshLayout.OnRefreshListener
{
    private String TAG = MainActivity.class.getSimpleName();
    /**
     * Intent extra key set to true only when a policy screen is opened from the overflow menu; the
     * forced launches from onStart leave it out.
     */
    public static final String LAUNCHED_FROM_OVERFLOW_MENU = "launched_from_menu";

    private ProgressBar mProgressBar;
    private View mRootCoordinator;

    private TextView mConnectedDeviceName;
    private ImageView mConnectionIcon;

    /**
     * Each graph and its surrounding area share one click listener, so a tap on either opens the
     * same detail screen; the text view beside each graph holds the formatted percentage.
     */
    private GraphView mGraphBatteryCharge;
    private TextView mGraphBatteryChargeText;
    private View mBatteryChargeArea;

    private GraphBulletView mGraphBatteryUsage;
    private TextView mGraphBatteryUsageText;
    private View mBatteryUsageArea;

    private GraphView mGraphDrive;
    private TextView mGraphDriveText;
    private View mDriveArea;

    private TextView mLastUpdated;

    /**
     * The swipe spinner also serves as the busy indicator for scanning, connecting, disconnecting
     * and statistics reads, driven by onBackgroundProcessStarted and onBackgroundProcessDone.
     */
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null, and busy-state
     * changes made before the menu exists are not applied to it.
     */
    private MenuItem mRefreshButton;

    // Request codes
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * The request codes are distinct so the switch in onActivityResult can tell which request a
     * result belongs to.
     */
    private static final int REQUEST_PERMISSIONS_LOCATION = 2;
    private static final int REQUEST_SELECT_DEVICE = 3;
    /**
     * Passed with both Bluetooth runtime permissions in requestBluetoothPermissions.
     */
    private static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 4;

    /**
     * 15 * 60 * 1000 = 900,000 ms, the shortest period JobScheduler accepts for a periodic job.
     */
    private static final int FIFTEEN_MINUTES_IN_MILLI_SECONDS = 15 * 60 * 1000;

    static {
        // Runs once when the class is loaded; a failure is only logged, so the activity still
        // starts, but calling stringFromJNI after a failed load would throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("native-lib");
        }
        catch (UnsatisfiedLinkError e) {
            Timber.e("loadLibrary" + e);
        }
    }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native String stringFromJNI();

    /**
     * Binds views and click handlers, schedules the periodic starter job once, asks for at most
     * one permission group, creates the Bluetooth singleton and normalises the stored region
     * before onStart reads it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mProgressBar = findViewById(R.id.progressbar);
        // The swipe spinner, not this bar, shows busy states later.
        mProgressBar.setVisibility(View.INVISIBLE);
        mRootCoordinator = findViewById(R.id.root_coordinator);

        mLastUpdated = findViewById(R.id.dashboard_last_updated);

        mSwipeRefresh = findViewById(R.id.swipe_refresh);
        // Routes the pull-down gesture to onRefresh, which must clear the spinner itself on every
        // early exit.
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setColorSchemeResources( R.color.refresh_progress_1
                                             , R.color.refresh_progress_2
                                             , R.color.refresh_progress_3
                                             );

        // First graphic is a circle showing how much is your battery charged?
        // Launch detailed battery charge stats activity
        View.OnClickListener batteryChargeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(MainActivity.this, BatteryChargeActivity.class));
            }
        };

        // The battery charge graph is drawn as an arc whose fill is set from a 0..1 ratio in
        // updateWithLatestData.
        mGraphBatteryCharge = findViewById(R.id.graph_battery_charge);
        mGraphBatteryCharge.setOnClickListener(batteryChargeClickListener);

        mBatteryChargeArea = findViewById(R.id.battery_charge_area);
        mBatteryChargeArea.setOnClickListener(batteryChargeClickListener);

        mGraphBatteryChargeText = findViewById(R.id.graph_battery_charge_text);

        // Second graphic is a circle with sections of color showing "battery usage by current".
        // Launch detailed battery usage stats activity
        View.OnClickListener batteryUsageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Timber.d("onClick: Battery Usage.");
                startActivity(new Intent(MainActivity.this, BatteryUsageActivity.class));
            }
        };

        // The usage graph takes five band fractions instead of a single arc value.
        mGraphBatteryUsage = findViewById(R.id.graph_battery_usage);
        mGraphBatteryUsage.setOnClickListener(batteryUsageClickListener);

        mBatteryUsageArea = findViewById(R.id.battery_usage_area);
        mBatteryUsageArea.setOnClickListener(batteryUsageClickListener);

        // Third graphic is a circle showing drive statistics
        // Launch detailed drive stats activity
        View.OnClickListener driveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("onClick: Drive area.");
                startActivity(new Intent(MainActivity.this, DriveActivity.class));
            }
        };

        mGraphDrive = findViewById(R.id.graph_drive);
        mGraphDrive.setOnClickListener(driveClickListener);

        mDriveArea = findViewById(R.id.drive_area);
        mDriveArea.setOnClickListener(driveClickListener);

        mGraphDriveText = findViewById(R.id.graph_drive_text);

        // Connected device box
        // If not connected show a list of devices
        // If connected to a device, show diagnostics/service activity.
        findViewById(R.id.dashboard_connected_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Timber.d("onClick: Connected Device.");

                // Location permission is needed before doing anything.
                if (!hasLocationPermission()){
                    requestLocationPermission();
                    return;
                }

                ForegroundBluetoothSingleton foregroundBluetooth = ForegroundBluetoothSingleton.getInstance(MainActivity.this);
                // The current state picks one of three actions; states with no case here
                // (scanning, connecting and the rest) fall out of the switch, so the tap does
                // nothing.
                BleCommandUsher.ConnectionState connectionState = foregroundBluetooth.mBleController.getConnectionState();

                switch (connectionState) {
                    case NO_BLUETOOTH:
                        if (!hasLocationPermission()){
                            requestLocationPermission();
                            return;
                        }
                        // Prompts only when the adapter exists and is turned off.
                        checkBluetoothIsEnabled();
                        return;

                    case UNCONNECTED:{

                        Intent newIntent = new Intent(MainActivity.this, ScanActivity.class);

                        // The intent is built first but not started; on API 31 and up scanning and
                        // the scan screen wait until both Bluetooth permissions are granted.
                        if (bluetoothPermissionsRequired()) {
                            requestBluetoothPermissions();
                            return;
                        }

                        // Scan for only devices with the Statistics Service, we don't want to list or
                        // connect to every BLE device in the area.
                        foregroundBluetooth.mBleController.startScanningIfNotScanning(UUIDs.StatisticsService.uuid.toString());
                        // The chosen device comes back in onActivityResult under
                        // REQUEST_SELECT_DEVICE, which either connects to it or stops the scan
                        // started just above.
                        startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
                        return;
                    }

                    case CONNECTED: {
                        // Both reads start before the diagnostics screen opens, so its data begins
                        // arriving while it appears.
                        foregroundBluetooth.statisticsReader.readDiagnosticStatistics();
                        foregroundBluetooth.nodeInfoReader.readNodeInfo();

                        Timber.d("Started DiagnosticsActivity.");
                        startActivity(new Intent(MainActivity.this, DiagnosticsActivity.class));
                        return;
                    }
                }
            }
        });

        // getSystemService can return null, in which case no job is scheduled at all.
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {

            // Scheduling again with the same id would replace the existing job and restart its
            // period, so the job is only scheduled when none is running or queued.
            if (!Util.isJobRunningOrQueued(this, JobServiceIdCollectionKt.CONDUCTOR_STARTER_JOB_ID)) {
                Timber.d("MainActivity: setting up periodic schedule for conductor starter ");

                JobInfo conductorStarterInfo =
                    new JobInfo.Builder( JobServiceIdCollectionKt.CONDUCTOR_STARTER_JOB_ID
                                       , new ComponentName(this, ConductorStarterJobService.class)
                                       )
                        .setPeriodic(FIFTEEN_MINUTES_IN_MILLI_SECONDS)
                        .setPersisted(true)
                        .build();

                scheduler.schedule(conductorStarterInfo);
            }
        }

        Timber.d("Locale.getDefault().toString(): " + Locale.getDefault().toString());

        mConnectedDeviceName = findViewById(R.id.dashboard_connected_device_name);
        mConnectionIcon = findViewById(R.id.dashboard_connected_device_icon);

        // Only one permission dialog is raised here: location first, and Bluetooth only once
        // location is already granted.
        if (!hasLocationPermission()){
            requestLocationPermission();
        } else if (bluetoothPermissionsRequired()) {
            requestBluetoothPermissions();
        }

        // Only makes sure the singleton exists before onStart asks it for the controller.
        startBleControllerService();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String regionPrefKey = getString(R.string.pref_key_region);
        // A null default keeps "never chosen" distinguishable; whatever fixCountryCode returns is
        // written back, so onStart and the menu read the normalised value.
        String regionSelection = preferences.getString(regionPrefKey, null);

        // Normalise the stored region code.
        String countryCode = MylinxApi.fixCountryCode(regionSelection);
        preferences.edit().putString(regionPrefKey, countryCode).apply();
    }

    private boolean hasLocationPermission(){
        // Checks fine location only; the coarse permission does not satisfy this test.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermission(){
        ActivityCompat.requestPermissions( this
                                         , new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }
                                         , REQUEST_PERMISSIONS_LOCATION
                                         );
    }

    /**
     * If the adapter is null the device has no Bluetooth and the method does nothing; if Bluetooth
     * is already on it also does nothing.
     */
    private void checkBluetoothIsEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()){

                // On API 31 and up the enable request needs BLUETOOTH_CONNECT, so permissions are
                // asked for first and the user must tap again to get the enable prompt.
                if (bluetoothPermissionsRequired()) {
                    requestBluetoothPermissions();
                    return;
                }
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The outcome is only logged under REQUEST_ENABLE_BT; the connection callback
                // reports the new state separately.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    /**
     * True only on API 31 (S) and higher when BLUETOOTH_SCAN or BLUETOOTH_CONNECT is missing;
     * below S these runtime permissions do not exist, so the result is always false.
     */
    private boolean bluetoothPermissionsRequired(){
        boolean needsBTPermissions = false;

        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.S) {
            int hasBTScan = ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_SCAN);
            int hasBTConnect = ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_CONNECT);
            if(hasBTConnect == PackageManager.PERMISSION_GRANTED && hasBTScan == PackageManager.PERMISSION_GRANTED) {
                needsBTPermissions = false;
            }else {
                needsBTPermissions = true;
            }
        }
        return needsBTPermissions;
    }

    private void requestBluetoothPermissions(){
        // Both permissions are requested together, since bluetoothPermissionsRequired reports true
        // while either one is missing.
        ActivityCompat.requestPermissions(this,new String[]{ Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN },BLUETOOTH_PERMISSION_REQUEST_CODE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // if resuming app and bluetooth permissions not granted, disconnect and cancel.
        if (bluetoothPermissionsRequired()) {
            ForegroundBluetoothSingleton foregroundBluetooth = ForegroundBluetoothSingleton.getInstance(this);
            // Disconnects or cancels a pending connection and then clears the singleton's saved
            // data, in that order, so a revoked permission leaves no live link behind.
            foregroundBluetooth.mBleController.disconnectOrCancelConnecting();
            foregroundBluetooth.clearSavedData(this);
        }

        // check if the location is enabled on the device
        if(!isLocationEnabled(this)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(getResources().getString(R.string.dashboard_location_service_not_enabled));
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.dashboard_open_settings),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            paramDialogInterface.dismiss();
                        }
                    });

            alertDialogBuilder.show();
        }

        // Whenever the activity starts or resumes we want to update our last updated label,
        // between starting and resuming our last updated time may have changed, even though
        // we didn't have a chance to refresh the data.
        updateUIBasedOnStatisticsReadState();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so the busy-state methods can disable and dim the refresh action.
        mRefreshButton = menu.findItem(R.id.action_refresh);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        Timber.d("onActivityResult: ");
        // Every handled case returns, so only unrecognised request codes reach the superclass call
        // at the end.
        switch (requestCode) {
            // The enable-Bluetooth, location and Bluetooth permission cases only log the outcome
            // and take no further action.
            case REQUEST_ENABLE_BT: {
                if (Activity.RESULT_OK == resultCode) {
                    Timber.d("onActivityResult: BT enabled.");
                    return;
                } else {
                    Timber.d("onActivityResult: User denied BT enable.");
                    return;
                }
            }

            case REQUEST_PERMISSIONS_LOCATION: {
                if (Activity.RESULT_OK == resultCode) {
                    Timber.d("onActivityResult: Location permissions were granted.");
                    return;
                }
                else {
                    Timber.d("onActivityResult: Location permissions denied.");
                    return;
                }
            }

            case REQUEST_SELECT_DEVICE: {
                if (resultCode == Activity.RESULT_OK) {
                    Timber.d("Returned from requesting the device.");
                    // A successful result without an intent is treated as no selection.
                    if (data == null) {
                        Timber.d("Data returned from activity was null.");
                        return;
                    }

                    String deviceName = data.getStringExtra(ScanActivity.EXTRA_DEVICE_NAME);
                    String deviceAddress = data.getStringExtra(ScanActivity.EXTRA_DEVICE_ADDRESS);

                    // Connecting depends on the name extra being present; the address extra is
                    // passed to the controller as received.
                    if (deviceName != null) {
                        Timber.d("Selected device has name: " + deviceName + ".");

                        ForegroundBluetoothSingleton foregroundBluetooth = ForegroundBluetoothSingleton.getInstance(this);

                        // A one-shot callback: both outcomes clear it from the controller, so
                        // later connections made elsewhere do not raise this screen's snackbar.
                        BleController.DeviceCallback deviceCallback = new BleController.DeviceCallback() {
                            @Override
                            public void onDeviceConnected(String deviceName) {

                                ForegroundBluetoothSingleton foregroundBluetooth = ForegroundBluetoothSingleton.getInstance(MainActivity.this);
                                foregroundBluetooth.mBleController.clearDeviceCallback();
                            }

                            @Override
                            public void onDeviceConnectFailed() {

                                // The failure snackbar is anchored on the root coordinator view,
                                // the same anchor used by the other snackbars.
                                Snackbar snackbarConnectFailed = Util.makeSnackbar(MainActivity.this
                                                                                  , findViewById(R.id.root_coordinator)
                                                                                  , R.string.dashboard_snackbar_connect_failed
                                                                                  );
                                snackbarConnectFailed.show();

                                ForegroundBluetoothSingleton foregroundBluetooth = ForegroundBluetoothSingleton.getInstance(MainActivity.this);
                                foregroundBluetooth.mBleController.clearDeviceCallback();
                            }
                        };

                        // Set before the connect call so a fast success or failure cannot arrive
                        // before the callback is in place.
                        foregroundBluetooth.mBleController.setDeviceCallback(deviceCallback);
                        foregroundBluetooth.mBleController.connectToDeviceWithAddress(deviceAddress);
                        return;
                    } else {
                        Timber.d("No device selected.");
                        return;
                    }
                } else {
                    // Any result other than RESULT_OK, including back navigation, stops the scan
                    // that the connected-device tap started; otherwise scanning would keep
                    // running.
                    Timber.d("Activity was cancelled so no device selected.");

                    ForegroundBluetoothSingleton foregroundBluetooth = ForegroundBluetoothSingleton.getInstance(MainActivity.this);
                    foregroundBluetooth.mBleController.stopScanningIfScanning();
                    return;
                }
            }
            case BLUETOOTH_PERMISSION_REQUEST_CODE: {
                if (Activity.RESULT_OK == resultCode) {
                    Timber.d("onActivityResult: Bluetooth permissions were granted.");
                    return;
                }
                else {
                    Timber.d("onActivityResult: Bluetooth permissions denied.");
                    return;
                }
            }
        }

        // Reached only by request codes none of the cases matches.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        // Read once here for the two items that need the stored region.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        switch (item.getItemId()) {

            case R.id.action_settings: {
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            }

            case R.id.action_refresh: {
                onRefresh();
                return true;
            }

            case R.id.action_visit_invacare: {

                String regionPreferenceKey = getString(R.string.pref_key_region);
                // Falls back to "US" when no region is stored; defaultString turns a null into an
                // empty string, so the switch in getWebsiteLinkForCountry never receives null,
                // which would throw NullPointerException.
                String region = StringUtils.defaultString(preferences.getString(regionPreferenceKey, "US"));

                startActivity(getWebsiteLinkForCountry(region));
                return true;
            }

            case R.id.action_support_service: {
                intent = new Intent(this, SupportAndServiceActivity.class);
                startActivity(intent);
                return true;
            }

            case R.id.action_tips_and_hints: {
                intent = new Intent(this, TipsAndHintsActivity.class);
                startActivity(intent);
                return true;
            }

            case R.id.action_terms_and_conditions: {

                String regionPreferenceKey = getString(R.string.pref_key_region);
                String region = StringUtils.defaultString(preferences.getString(regionPreferenceKey, "US"));

                // GDPR regions get the GDPR policy screen and all others the plain privacy policy,
                // matching the choice onStart makes.
                Boolean requiresCompliance = GdprKt.requiresCompliance(region);

                if (requiresCompliance) {
                    intent = new Intent(this, GdprPolicyActivity.class);
                }
                else {
                    intent = new Intent(this, PrivacyPolicyActivity.class);
                }

                // Set flag that we have launched this activity from the overflow menu.
                intent.putExtra(MainActivity.LAUNCHED_FROM_OVERFLOW_MENU, true);

                startActivity(intent);
                return true;
            }
        }

        // Items this switch does not handle, such as the home button, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // Each start registers the connection callback and both receivers (undone in onStop),
        // redraws from cached data, applies the current connection state, then checks region and
        // policy consent.
        super.onStart();

        Timber.d("onStart: ");

        // Cleared so no stale name shows; updateWithConnectionState below fills it again.
        mConnectedDeviceName.setText("");

        ForegroundBluetoothSingleton foregroundBluetooth = ForegroundBluetoothSingleton.getInstance(this);
        BleController bleController = foregroundBluetooth.mBleController;

        // Paired with the removal in onStop, so connection changes only reach this screen while it
        // is visible.
        bleController.addConnectionStateCallback(mConnectionStateCallback);


        // Refresh the UI with the data we already have.
        updateUIBasedOnStatisticsReadState();


        // Read-state changes redraw the busy state and data; the finished broadcast adds the
        // failure snackbar.
        LocalBroadcastManager.getInstance(this).registerReceiver(mForegroundReadStateReceiver
                                                                , new IntentFilter(ForegroundReader.BROADCAST_READ_STATE_CHANGED)
                                                                );

        LocalBroadcastManager.getInstance(this).registerReceiver(mForegroundReadFinishedReceiver
                                                                , new IntentFilter(ForegroundReader.BROADCAST_READ_FINISHED)
                                                                );

        // Applies the state as it stands now instead of waiting for the next change to be
        // reported.
        BleCommandUsher.ConnectionState state = bleController.getConnectionState();
        updateWithConnectionState(state);


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String privacyPolicyAgreedVersionKey = getString(R.string.pref_key_privacy_policy_agreed_version);
        // A default of 0 stands for "never agreed"; version numbers start at 1.
        int privacyPolicyAgreedVersion = preferences.getInt(privacyPolicyAgreedVersionKey, 0);
        Timber.d("onStart: privacyPolicyAgreedVersionKey: " + privacyPolicyAgreedVersionKey + ", agreedVersion: " + privacyPolicyAgreedVersion);

        String gdprPolicyAgreedVersionKey = getString(R.string.pref_key_gdpr_policy_agreed_version);
        int gdprPolicyAgreedVersion = preferences.getInt(gdprPolicyAgreedVersionKey, 0);
        Timber.d("onStart: gdprPolicyAgreedVersionKey: " + gdprPolicyAgreedVersionKey + ", agreedVersion: " + gdprPolicyAgreedVersion);

        String regionPreferenceKey = getString(R.string.pref_key_region);
        String region = preferences.getString(regionPreferenceKey, null);
        // No stored region sends the user to region selection; NEW_TASK with CLEAR_TASK clears the
        // current task, so back cannot return to the dashboard.
        if (region == null) {

            Intent intent = new Intent(this, RegionSelectionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else {

            // In a GDPR region, privacy version exactly 1 or any GDPR version of 1 or more passes;
            // for example privacy 2 with GDPR 0 opens the GDPR screen. Elsewhere any privacy
            // version of 1 or more passes.
            boolean requiresCompliance = GdprKt.requiresCompliance(region);

            if (requiresCompliance) {

                if (privacyPolicyAgreedVersion == 1) {

                    // Pass, they agreed to the gdpr policy for the privacy policy.
                }
                else if (gdprPolicyAgreedVersion >= 1) {

                    // Pass, they agreed to the gdpr policy.
                }
                else {

                    // Same task-clearing flags as the region case, so the dashboard cannot be
                    // reached by going back.
                    Intent intent = new Intent(this, GdprPolicyActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
            else if (privacyPolicyAgreedVersion < 1) {

                Intent intent = new Intent(this, PrivacyPolicyActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: the callback and both receivers are removed so nothing updates views
        // while the screen is stopped.
        super.onStop();

        Timber.d("onStop: ");

        ForegroundBluetoothSingleton foregroundBluetooth = ForegroundBluetoothSingleton.getInstance(this);
        foregroundBluetooth.mBleController.removeConnectionStateCallback(mConnectionStateCallback);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mForegroundReadFinishedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mForegroundReadStateReceiver);
    }

    // Updates the UI whenever the Bluetooth connection state changes.
    private BleController.ConnectionStateCallback mConnectionStateCallback = new BleController.ConnectionStateCallback() {
        @Override
        public void onConnectionStateUpdate(BleCommandUsher.ConnectionState state) {

            Timber.d("onConnectionStateUpdate: " + state);
            updateWithConnectionState(state);
        }
    };

    /**
     * The only effect is creating the singleton if needed; no service is started in this method.
     */
    protected void startBleControllerService() {

        Timber.d("startBleControllerService: ");

        ForegroundBluetoothSingleton.getInstance(this);
    }

    /**
     * Shows the spinner and disables the refresh action, dimming its icon to alpha 130 out of 255,
     * so no second read can be started while busy.
     */
    private void onBackgroundProcessStarted() {

        mSwipeRefresh.setRefreshing(true);

        if (mRefreshButton != null) {
            mRefreshButton.setEnabled(false);
            mRefreshButton.getIcon().setAlpha(130);
        }
    }

    /**
     * A true result restores the action at full alpha 255; false leaves it disabled and dimmed,
     * which is how the no-Bluetooth, unconnected and reconnecting states block refresh.
     */
    private void onBackgroundProcessDone(boolean success){
        mSwipeRefresh.setRefreshing(false);

        if (mRefreshButton != null) {
            mRefreshButton.setEnabled(success);
            mRefreshButton.getIcon().setAlpha(success ? 255 : 130);
        }
    }

    /**
     * Maps each connection state to a busy indicator, a status text and a chair icon; the two
     * unconnected states also wipe the cached statistics.
     */
    private void updateWithConnectionState(BleCommandUsher.ConnectionState connectionState) {
        Timber.d("updateConnectionState: " + connectionState);

        // Every listed case assigns a drawable; a state without a case would leave it null and
        // clear the icon on the last line.
        Drawable drawable = null;
        switch (connectionState) {

            case NO_BLUETOOTH: {
                onBackgroundProcessDone( false );

                mConnectedDeviceName.setText(R.string.dashboard_connection_no_bluetooth);
                drawable = getResources().getDrawable(R.drawable.icon_chair_not_connected);

                // We can not connect because bluetooth is off.
                // Clear the items out so they display appropriately if bluetooth is turned on at a later time.
                ForegroundBluetoothSingleton foregroundBluetooth = ForegroundBluetoothSingleton.getInstance(this);
                // Cleared before the redraw so the graphs show empty values now and do not carry
                // old numbers over if Bluetooth comes back.
                foregroundBluetooth.statisticsReader.clearData();
                updateWithLatestData();

                // Clear out any pending device callbacks.
                foregroundBluetooth.mBleController.clearDeviceCallback();
                break;
            }

            case UNCONNECTED: {
                onBackgroundProcessDone( false );
                mConnectedDeviceName.setText(R.string.dashboard_connection_unconnected);
                drawable = getResources().getDrawable(R.drawable.icon_chair_not_connected);


                // We are not connected,
                // Clear the items out so they display blank until we connect again.
                ForegroundBluetoothSingleton foregroundBluetooth = ForegroundBluetoothSingleton.getInstance(this);
                // Same wipe as with no Bluetooth, so the graphs stay blank until a device connects
                // again.
                foregroundBluetooth.statisticsReader.clearData();
                updateWithLatestData();

                break;
            }

            case SCANNING: {
                onBackgroundProcessStarted();
                mConnectedDeviceName.setText(R.string.dashboard_connection_scanning);
                drawable = getResources().getDrawable(R.drawable.icon_chair_not_connected);
                break;
            }

            case CONNECTING: {
                onBackgroundProcessStarted();
                mConnectedDeviceName.setText(R.string.dashboard_connection_connecting);
                drawable = getResources().getDrawable(R.drawable.icon_chair_not_connected);
                break;
            }

            case CONNECTED: {
                onBackgroundProcessDone(true);

                // Name lookup falls back in order: the controller's live name, then the last saved
                // name in preferences, then a generic "connected" label.
                String deviceName = ForegroundBluetoothSingleton.getInstance(this).mBleController.getConnectedDeviceName();
                if (deviceName != null) {
                    mConnectedDeviceName.setText(deviceName);
                }
                else {
                    // Fall back to the last saved device name.
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    String deviceNameKey = getString(com.drasatia.libs.R.string.pref_key_last_connected_remote_name);
                    String deviceNameString = defaultSharedPreferences.getString(deviceNameKey, null);

                    if (deviceNameString != null) {
                        mConnectedDeviceName.setText(deviceNameString);
                    } else {
                        mConnectedDeviceName.setText(R.string.dashboard_connection_connected);
                    }
                }

                drawable = getResources().getDrawable(R.drawable.icon_chair_connected);
                break;
            }

            case DISCONNECTING: {
                onBackgroundProcessStarted();
                mConnectedDeviceName.setText(R.string.dashboard_connection_disconnecting);
                drawable = getResources().getDrawable(R.drawable.icon_chair_not_connected);
                mConnectionIcon.setImageDrawable(drawable);
                break;
            }

            case RECONNECTING: {
                onBackgroundProcessDone(false);

                // TextUtils.isEmpty covers both null and "", so a missing saved name shows the
                // connecting label instead.
                String lastKnownName = ConnectedDevicePrefs.INSTANCE.getName(this);
                if (TextUtils.isEmpty(lastKnownName)) {
                    lastKnownName = getString(R.string.dashboard_connection_connecting);
                }

                mConnectedDeviceName.setText(lastKnownName);
                drawable = getResources().getDrawable(R.drawable.icon_chair_not_connected);
                mConnectionIcon.setImageDrawable(drawable);
                break;
            }
        }

        // Applies the icon chosen by the case above.
        mConnectionIcon.setImageDrawable(drawable);
    }

    private BroadcastReceiver mForegroundReadStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Timber.d("onReceive: mForegroundReadStateReceiver");
            updateUIBasedOnStatisticsReadState();
        }
    };

    private BroadcastReceiver mForegroundReadFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Timber.d("onReceive: mForegroundReadFinishedReceiver");
            // Broadcasts without a kind extra are treated as default reads and so update the
            // dashboard; other kinds, such as diagnostics reads, are ignored here.
            int readKind = intent.getIntExtra(LinxReader.EXTRA_READ_KIND, LinxReader.READ_KIND_DEFAULT);

            // Only reads of kind 0 update the dashboard.
            if (readKind == LinxReader.READ_KIND_DEFAULT) {
                // A missing success extra counts as a failure and shows the snackbar.
                boolean success = intent.getBooleanExtra(LinxReader.EXTRA_SUCCESS, false);

                if (success) {
                    updateUIBasedOnStatisticsReadState();
                } else {
                    View anchorViewForSnackbar = findViewById(R.id.root_coordinator);
                    Snackbar snackbarReadFailed = Util.makeSnackbar(MainActivity.this, anchorViewForSnackbar, R.string.dashboard_snackbar_read_failed);
                    snackbarReadFailed.show();
                }
            }
        }
    };

    /**
     * Whenever the state of the foreground statistics reader changes we update the UI based on that state.
     */
    private void updateUIBasedOnStatisticsReadState() {

        Timber.d("updateUIBasedOnStatisticsReadState: ");
        ForegroundBluetoothSingleton foregroundBluetooth = ForegroundBluetoothSingleton.getInstance(this);

        // Only READING shows as busy; every other state ends busy with success=true, so refresh is
        // re-enabled even after a failed read, which is reported by the finished receiver instead.
        switch(foregroundBluetooth.foregroundReader.retrieveReadState()) {

            case UNINITIALIZED: {
                onBackgroundProcessDone(true);
                break;
            }

            case READY: {
                onBackgroundProcessDone(true);
                break;
            }

            case READING: {
                onBackgroundProcessStarted();
                break;
            }

            case READ_SUCCEEDED: {
                onBackgroundProcessDone(true);
                break;
            }

            case READ_FAILED: {
                onBackgroundProcessDone(true);
                break;
            }
        }

        // Runs for every state, so the graphs also redraw when the state only moved to READING.
        updateWithLatestData();
    }

    /**
     * Redraws the label, the three graphs and the error snackbar from the reader's cached
     * displayable values; it performs no Bluetooth reads.
     */
    private void updateWithLatestData(){

        Timber.d("updateWithLatestData: ");
        ForegroundBluetoothSingleton foregroundBluetooth = ForegroundBluetoothSingleton.getInstance(this);

        // -------------------------------------------------------------------------------------------
        // Update last_updated label.
        DisplayableStatistics displayableValues = foregroundBluetooth.statisticsReader.displayableValues;

        DisplayValue<Date> displayLastUpdatedTime = displayableValues.getLastUpdatedTime();
        Date lastUpdatedDate = displayLastUpdatedTime.value;
        // Uses the default locale's date-time style and is computed even when the value is
        // invalid.
        String lastUpdatedDateString = SimpleDateFormat.getDateTimeInstance().format(lastUpdatedDate);

        // An invalid timestamp shows the "never" caption after the label instead of a date.
        String lastUpdatedString = displayLastUpdatedTime.isValid
                ? getString(R.string.dashboard_last_updated) + " " + lastUpdatedDateString
                : getString(R.string.dashboard_last_updated) + " " + getString(R.string.never_caption);

        mLastUpdated.setText(lastUpdatedString);


        // -------------------------------------------------------------------------------------------
        // Show users charge level with the filled amount of the circle.
        float batteryRatio;
        if (displayableValues.stateOfChargePercent.isValid) {
            // Takes the percentage only when it is valid; otherwise 0 is used.
            batteryRatio = displayableValues.stateOfChargePercent.value.floatValue();
        }
        else {
            batteryRatio = 0.0f;
        }

        // Percent becomes a 0..1 arc ratio, for example 75 becomes 0.75 of the circle.
        batteryRatio *= 0.01f;
        mGraphBatteryCharge.setValueArc(batteryRatio);

        // The text formats the stored value even when it is invalid; the visibility call below
        // decides whether it shows.
        mGraphBatteryChargeText.setText(String.format(getString(R.string.statistics_format_percent_value_android), displayableValues.stateOfChargePercent.value));

        // Dim the graph out if its current state_of_charge_percent is old,
        // Dim to show its lack of data if it has never been updated.
        DisplayHelper.setAlphaFromAgeAndValidity(mGraphBatteryCharge, displayableValues.stateOfChargePercent.isOld, displayableValues.stateOfChargePercent.isValid);
        DisplayHelper.setAlphaAndVisibilityFromAgeAndValidity(mGraphBatteryChargeText, displayableValues.stateOfChargePercent.isOld, displayableValues.stateOfChargePercent.isValid);

        // -------------------------------------------------------------------------------------------
        // Show drive time as a share of powered up time.
        DisplayValue<Double> driveTimePercentDisplayValue = displayableValues.getDriveTimeOfPoweredUpTimePercent();
        // Invalid data becomes 0, which draws an empty arc and 0 in the text; for example 40
        // percent fills 0.4 of the circle.
        float drivePercent = driveTimePercentDisplayValue.isValid? driveTimePercentDisplayValue.value.floatValue() : 0;
        mGraphDrive.setValueArc(drivePercent * 0.01f);
        mGraphDriveText.setText(String.format(getString(R.string.statistics_format_percent_value_android), drivePercent));

        // Dim the graph out if its drive time percent is old,
        // Dim to show its lack of data if it has never been updated.
        DisplayHelper.setAlphaFromAgeAndValidity(mGraphDrive, driveTimePercentDisplayValue.isOld, driveTimePercentDisplayValue.isValid);
        DisplayHelper.setAlphaAndVisibilityFromAgeAndValidity(mGraphDriveText, driveTimePercentDisplayValue.isOld, driveTimePercentDisplayValue.isValid);

        // -------------------------------------------------------------------------------------------
        // Convert battery usage statistics time spent in each state to a percentage.
        Boolean allValid    = true;
        Boolean allOld      = true;

        allValid &= displayableValues.band1IndicatorSeconds.isValid;
        allValid &= displayableValues.band2IndicatorSeconds.isValid;
        allValid &= displayableValues.band3IndicatorSeconds.isValid;
        allValid &= displayableValues.band4IndicatorSeconds.isValid;
        allValid &= displayableValues.band5IndicatorSeconds.isValid;

        allOld   &= displayableValues.band1IndicatorSeconds.isOld;
        allOld   &= displayableValues.band2IndicatorSeconds.isOld;
        allOld   &= displayableValues.band3IndicatorSeconds.isOld;
        allOld   &= displayableValues.band4IndicatorSeconds.isOld;
        allOld   &= displayableValues.band5IndicatorSeconds.isOld;

        // Band 1
        long band1Seconds = 0;
        // Every band reads 0 when any band is invalid, so a partial set is never drawn.
        if (allValid) {
           band1Seconds = displayableValues.band1IndicatorSeconds.value.longValue();
        }

        // Band 2
        long band2Seconds = 0;
        if (allValid) {
           band2Seconds = displayableValues.band2IndicatorSeconds.value.longValue();
        }

        // Band 3
        long band3Seconds = 0;
        if (allValid) {
           band3Seconds = displayableValues.band3IndicatorSeconds.value.longValue();
        }

        // Band 4
        long band4Seconds = 0;
        if (allValid) {
           band4Seconds = displayableValues.band4IndicatorSeconds.value.longValue();
        }

        // Band 5
        long band5Seconds = 0;
        if (allValid) {
           band5Seconds = displayableValues.band5IndicatorSeconds.value.longValue();
        }

        // The total is the denominator for the band fractions.
        long totalSeconds = band1Seconds +
                            band2Seconds +
                            band3Seconds +
                            band4Seconds +
                            band5Seconds;

        // Show users current battery usage by current with the filled amount of the circle.
        // We can't calculate a usage ratio if anything is invalid, if total seconds is 0, we will divide by 0.
        float band1Percent = 0f;
        float band2Percent = 0f;
        float band3Percent = 0f;
        float band4Percent = 0f;
        float band5Percent = 0f;

        // A zero total would divide by zero; for example 30, 30, 20, 10 and 10 seconds total 100
        // and give fractions 0.3, 0.3, 0.2, 0.1 and 0.1, which always sum to 1.
        boolean shouldShowUsage = allValid && totalSeconds > 0;
        if (shouldShowUsage) {
           band1Percent = band1Seconds / (float) totalSeconds;
           band2Percent = band2Seconds / (float) totalSeconds;
           band3Percent = band3Seconds / (float) totalSeconds;
           band4Percent = band4Seconds / (float) totalSeconds;
           band5Percent = band5Seconds / (float) totalSeconds;
        }

        // All five bands are set on each pass, so zeros clear an earlier drawing when usage cannot
        // be shown.
        mGraphBatteryUsage.setBand1(band1Percent);
        mGraphBatteryUsage.setBand2(band2Percent);
        mGraphBatteryUsage.setBand3(band3Percent);
        mGraphBatteryUsage.setBand4(band4Percent);
        mGraphBatteryUsage.setBand5(band5Percent);

        DisplayHelper.setAlphaFromAgeAndValidity(mGraphBatteryUsage, allOld, allValid);

        // Now check for errors
        if (displayableValues.errorCode.isValid) {
            int errorCode = displayableValues.errorCode.value.intValue();
            if (errorCode > 0) {
                int subcode = displayableValues.errorSubcode.value.intValue();
                // ErrorSnack decides from the code, subcode and its saved record whether this
                // error should be shown again.
                if (ErrorSnack.shouldShowSnackbarForError(displayableValues.errorCode, displayableValues.errorSubcode, this)) {
                    View anchorView = findViewById(R.id.root_coordinator);

                    String message = DisplayErrors.asSingleLine(errorCode, subcode, this);
                    Snackbar snackbarError = Util.makeSnackbar(this, anchorView, message);
                    // Hooks the dismissal so the code and subcode pair is recorded when the user
                    // dismisses the snackbar, which the check above then consults.
                    ErrorSnack.saveDismissedCodeWhenDismissed(snackbarError, errorCode, subcode, this);
                    snackbarError.show();
                }
            }
            else {
                ErrorSnack.clearDismissedError(this);
            }
        }
        else {
            ErrorSnack.clearDismissedError(this);
        }
    }



    /**
     * Maps a region code to a browser intent: two codes share the first site, three codes have
     * their own, and every other code uses the default site. Matching is exact and case-sensitive,
     * so "us" falls to the default.
     */
    private Intent getWebsiteLinkForCountry(String region) {

        Intent theWebsiteIntent;

        switch (region) {

            case "US":
            case "IL": {
                theWebsiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/"));
                break;
            }

            case "CA": {
                theWebsiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-ca.example"));
                break;
            }

            case "AU": {
                theWebsiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-au.example"));
                break;
            }

            case "NZ": {
                theWebsiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-nz.example"));
                break;
            }

            default: {

                theWebsiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-eu.example/"));
                break;
            }
        }

        return theWebsiteIntent;
    }


    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onRefresh() {

        ForegroundBluetoothSingleton foregroundBluetooth = ForegroundBluetoothSingleton.getInstance(this);

        // SwipeRefreshLayout shows its spinner on a swipe before calling this method, so the
        // no-connection exit must turn it off.
        if (foregroundBluetooth.mBleController.getConnectionState() != BleCommandUsher.ConnectionState.CONNECTED) {

            View rootView = findViewById(R.id.root_coordinator);
            Snackbar snackbar = Util.makeSnackbar(this, rootView, R.string.common_refresh_failed_no_connection);
            snackbar.show();

            mSwipeRefresh.setRefreshing(false);
            return;
        }

        // If the reader is not ready nothing starts; the spinner stays until the next read-state
        // broadcast or connection change updates it.
        if (foregroundBluetooth.foregroundReader.isReadyToRead()) {
            // Values are marked old first so the graphs dim while the new read runs.
            foregroundBluetooth.statisticsReader.displayableValues.setOld();

            // Clearing the dismissed record lets an error the user dismissed earlier show again
            // after a manual refresh.
            ErrorSnack.clearDismissedError(this);
            boolean readStarted = foregroundBluetooth.foregroundReader.readDisplayableStatistics();
            // A read that did not start sends no state broadcast, so the spinner is stopped here.
            if (!readStarted) mSwipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Any mode other than LOCATION_MODE_OFF counts as enabled; a missing setting prints its stack
     * trace and counts as disabled.
     */
    public static boolean isLocationEnabled(Context context)
    {
        int locationMode = 0;

        try
        {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }

        return (locationMode != Settings.Secure.LOCATION_MODE_OFF);
    }
}
