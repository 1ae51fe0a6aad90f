/*
 * Lets the user pick a nearby Bluetooth LE device and returns its name and address to the caller
 * as an activity result. onCreate asks the system to enable Bluetooth when the adapter is missing
 * or switched off. onStart borrows the shared controller from the foreground singleton, attaches a
 * callback that feeds each discovered device into the list fragment tagged "theList", and starts a
 * scan filtered by the statistics service. Picking an entry stops the scan, packs the result
 * extras and finishes. onStop detaches the callback and drops the controller reference, so the
 * controller is only used between onStart and onStop.
 */
package com.drasatia.mylinx.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.fragments.ScannedDeviceFragment;

import timber.log.Timber;

/**
 * This allows the user to scan for devices.
 * If a device is selected, its name and address are returned as the activity result,
 * so a connection can be made to it.
 */
public class ScanActivity extends AppCompatActivity implements ScannedDeviceFragment.OnListFragmentInteractionListener {
    private static final String TAG = "LiNX ScanActivity";

    // Request code for the enable Bluetooth request
    private static final int REQUEST_ENABLE_BT = 1;
    // Extra keys of the result intent.
    public static final String EXTRA_DEVICE_NAME = "com.drasatia.linxcompanion.activities.extras.DEVICE_NAME";
    /**
     * Callers read the picked device from these two keys when the result is RESULT_OK.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "com.drasatia.linxcompanion.activities.extras.EXTRA_DEVICE_ADDRESS";

    private ProgressBar mProgressBar;

    // Countdown of the scan period
    private CountDownTimer mScanCountdown;

    /**
     * Borrowed from the singleton in onStart and set back to null in onStop; this activity does
     * not create it.
     */
    private BleController mBleController;

    // Callback invoked when a device is found
    private BleController.ScanCallback mBleControllerScanCallback = new BleController.ScanCallback() {
        @Override
        public void onDeviceDiscovered(String name, String address) {
            // The fragment is looked up on every discovery rather than cached; if it is not
            // attached under that tag, the device is dropped.
            ScannedDeviceFragment scannedDeviceFragment = (ScannedDeviceFragment)getSupportFragmentManager().findFragmentByTag("theList");
            if(scannedDeviceFragment != null)
                scannedDeviceFragment.addDevice(name, address);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d("onCreate: ");

        setContentView(R.layout.activity_scan);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar may return null; the catch logs that case instead of crashing, and
        // the up arrow is simply not shown.
        try {
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
        catch(NullPointerException npe){
            Timber.e("onCreate: setDisplayHomeAsUpEnabled. " + npe.toString());
        }

        mProgressBar = this.findViewById(R.id.progressbar_scanning);

        BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // A device with no adapter gets the same enable request as one whose Bluetooth is switched
        // off.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        Timber.d("onActivityResult: ");

        if (requestCode == REQUEST_ENABLE_BT) {
            // A refusal is only logged; the activity does not close itself.
            if (resultCode != RESULT_OK) {
                Timber.d("onActivityResult: Failed to enable Bluetooth.");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onListFragmentInteraction(String name, String address){
        Timber.d("onListFragmentInteraction: item has been selected: " + name);

        // Open a connection with this device.
        stopScanningIfScanning();
        // The scan is stopped before the result is built, so it does not keep running once the
        // list has closed.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_DEVICE_NAME, name);
        returnIntent.putExtra(EXTRA_DEVICE_ADDRESS, address);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves as back, which finishes without calling setResult, so the
                // caller receives the default cancelled result.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();

        Timber.d("onStart: ");

        // Get the shared BLE controller
        mBleController = ForegroundBluetoothSingleton.getInstance(this).mBleController;

        mBleController.setScanCallback(mBleControllerScanCallback);
        // Scan for only devices with the Statistics Service, as the dashboard does before opening
        // this list; the scan stops when a device is picked here or the list is cancelled.
        mBleController.startScanningIfNotScanning(UUIDs.StatisticsService.uuid.toString());
    }

    @Override
    protected void onStop(){
        super.onStop();

        Timber.d("onStop: ");

        // Clearing the callback before dropping the reference keeps discoveries from reaching a
        // list that is no longer visible; the scan itself is not stopped here.
        mBleController.clearScanCallback();
        mBleController = null;
    }

    private void stopScanningIfScanning(){
        Timber.d("stopScanningIfScanning:");

        // Hides the scanning indicator first; a running countdown is cancelled and cleared so it
        // cannot fire later.
        mProgressBar.setVisibility(View.INVISIBLE);

        if(mScanCountdown != null){
            mScanCountdown.cancel();
            mScanCountdown = null;
        }
        mBleController.stopScanningIfScanning();
    }
}
