/*
 * Builds, once per process, the Bluetooth stack for the foreground app and holds it for shared
 * use. The constructor starts BleControllerService, then wires objects in dependency order:
 * controller, then the three services on it, then a monitor per service, then readers that consume
 * the monitors. The readers and controller are public fields that callers use directly once they
 * have the instance. clearData and clearSavedData wipe what the readers stored, and destroy drops
 * every reference so the next getInstance call rebuilds everything.
 */
package com.drasatia.mylinx.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drasatia.libs.bluetooth.BleController;
import com.drasatia.libs.bluetooth.background.BleCommandUsher;
import com.drasatia.libs.bluetooth.background.BleControllerService;
import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.readers.ForegroundReader;
import com.drasatia.mylinx.bluetooth.readers.NodeInfoReader;
import com.drasatia.mylinx.bluetooth.readers.StatisticsReader;
import com.drasatia.mylinx.bluetooth.readers.TimeSyncer;
import com.drasatia.mylinx.bluetooth.services.NodeInfoService;
import com.drasatia.mylinx.bluetooth.services.NodeInfoServiceMonitor;
import com.drasatia.mylinx.bluetooth.services.StatisticsService;
import com.drasatia.mylinx.bluetooth.services.StatisticsServiceMonitor;
import com.drasatia.mylinx.bluetooth.services.TimeSyncService;
import com.drasatia.mylinx.bluetooth.services.TimeSyncServiceMonitor;
import com.drasatia.mylinx.display.DisplayableStatistics;

import timber.log.Timber;

/**
 * Singleton to hold bluetooth objects and services.
 */
public class ForegroundBluetoothSingleton  {
    /**
     * Created lazily by getInstance and reset to null by destroy, which is what lets a later
     * getInstance build a fresh stack.
     */
    private static ForegroundBluetoothSingleton mInstance;

    /**
     * The one controller shared by the node-info, statistics and time-sync services built in the
     * constructor.
     */
    public BleController mBleController;
    private NodeInfoService mNodeInfoService;
    private StatisticsService mStatisticsService;
    private TimeSyncService mTimeSyncService;

    NodeInfoServiceMonitor mNodeInfoMonitor;
    StatisticsServiceMonitor mStatisticsMonitor;
    TimeSyncServiceMonitor mTimeSyncMonitor;

    public DisplayableStatistics mDisplayableData;
    public NodeInfoReader nodeInfoReader;
    public StatisticsReader statisticsReader;
    public ForegroundReader foregroundReader;
    public TimeSyncer timeSyncer;

    /**
     * The order matters because each stage takes the previous one as a constructor argument;
     * foregroundReader in particular needs statisticsReader and nodeInfoReader to exist already.
     * The controller and service Intent get the application context, while the readers get the
     * caller's context as passed.
     */
    private ForegroundBluetoothSingleton(Context context) {
        Context appContext = context.getApplicationContext();

        // start background service
        Intent intent = new Intent(appContext, BleControllerService.class);
        appContext.startService(intent);

        mBleController = new BleController(appContext);

        mNodeInfoService = new NodeInfoService(mBleController);
        mStatisticsService = new StatisticsService(mBleController);
        mTimeSyncService = new TimeSyncService(mBleController);

        mNodeInfoMonitor = new NodeInfoServiceMonitor(mNodeInfoService);
        mStatisticsMonitor = new StatisticsServiceMonitor(mStatisticsService);
        mTimeSyncMonitor = new TimeSyncServiceMonitor(mTimeSyncService);

        mDisplayableData = new DisplayableStatistics();

        // The node-info reader is given the foreground lock id from BleCommandUsher, and the
        // statistics reader writes into mDisplayableData.
        nodeInfoReader = new NodeInfoReader(context, BleCommandUsher.NODE_INFO_LOCK_ID_FOREGROUND, mNodeInfoMonitor);
        statisticsReader = new StatisticsReader(context, mDisplayableData, mStatisticsMonitor);
        foregroundReader = new ForegroundReader(context, statisticsReader, nodeInfoReader);
        timeSyncer = new TimeSyncer(context, mTimeSyncMonitor);

        // Runs only after every reader and monitor is in place.
        mBleController.getDiscoveredServices();

        Timber.d("ForegroundBluetoothSingleton created");
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * the argument until destroy clears it.
     */
    public static ForegroundBluetoothSingleton getInstance(Context context){
        if (mInstance == null) {
            mInstance = new ForegroundBluetoothSingleton(context);
        }
        return mInstance;
    }

    /**
     * Clears only what the two readers saved, unlike clearSavedData, which also removes the two
     * preference entries.
     */
    public void clearData(Context context) {
        nodeInfoReader.clearSavedData(context);
        statisticsReader.clearSavedData(context);
    }

    public void clearSavedData(Context context) {
        statisticsReader.clearSavedData(context);
        nodeInfoReader.clearSavedData(context);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        // Per the SharedPreferences contract, putting null removes the key, so both stored
        // JSON-style entries disappear rather than becoming empty strings.
        editor.putString(context.getString(R.string.myLinxNodeInfo_preference_key), null);
        editor.putString(context.getString(R.string.myLinxStatistics_preference_key), null);
        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }


    /**
     * foregroundReader is the only member given a shutdown call before being dropped; the rest are
     * just released. Nothing here stops BleControllerService, and anyone still holding the old
     * instance will see null fields.
     */
    public void destroy() {
        mBleController = null;
        mNodeInfoService = null;
        mStatisticsService = null;
        mTimeSyncService = null;

        mNodeInfoMonitor = null;
        mStatisticsMonitor = null;
        mTimeSyncMonitor = null;

        mDisplayableData = null;
        nodeInfoReader = null;
        statisticsReader = null;
        if (null != foregroundReader) {
            foregroundReader.shutdown();
            foregroundReader = null;
        }
        timeSyncer = null;
        mInstance = null;
    }
}
