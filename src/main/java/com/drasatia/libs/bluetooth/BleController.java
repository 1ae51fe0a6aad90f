/*
 * Wraps a bound BleControllerService for its callers: requests such as connect, scan,
 * characteristic read, write and notify, and node-info locks go to the service or its inter-thread
 * messenger, and results come back as Messages on a main-looper Handler that fans them out to the
 * registered listener interfaces. The constructor binds asynchronously, so until
 * onServiceConnected runs mBleControllerService is null: scan and service-discovery requests are
 * then queued as flags and replayed in attachToBackground, while the other requests are dropped.
 * The cached connection state and device info change only through setConnectionState, which
 * notifies every connection-state listener and, on UNCONNECTED, asks to reconnect to the saved
 * address. unbindBluetooth ends the binding and clears the single-slot listeners.
 */
package com.drasatia.libs.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.drasatia.libs.R;
import com.drasatia.libs.bluetooth.background.BleCommandUsher;
import com.drasatia.libs.bluetooth.background.BleControllerService;
import com.drasatia.libs.bluetooth.background.ConnectedDeviceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public final class BleController implements ServiceConnection {
    private static final String TAG = BleController.class.getSimpleName();

    // Message codes posted by the background service to the callback handler.
    private static final int WHAT_CALLBACK_CHARACTERISTIC_CHANGED = 360;
    private static final int WHAT_CALLBACK_CHARACTERISTIC_NOTIFY_RESULT = 361;
    private static final int WHAT_CALLBACK_CHARACTERISTIC_READ = 362;
    private static final int WHAT_CALLBACK_CHARACTERISTIC_WRITTEN = 363;
    private static final int WHAT_CALLBACK_DEVICE_CONNECTING = 364;
    private static final int WHAT_CALLBACK_CONNECTION_STATE = 365;
    private static final int WHAT_CALLBACK_DEVICE_CONNECT_FAILED = 366;
    private static final int WHAT_CALLBACK_DEVICE_CONNECTED = 367;
    private static final int WHAT_CALLBACK_DEVICE_DISCONNECTED = 368;
    private static final int WHAT_CALLBACK_DEVICE_DISCOVERED = 369;
    private static final int WHAT_CALLBACK_DEVICE_RECONNECTING = 370;
    private static final int WHAT_CALLBACK_SERVICE_DISCOVERED = 371;
    private static final int WHAT_CALLBACK_CHARACTERISTIC_DISCOVERED = 372;

    /**
     * Java runs all field initializers, including mCallbackHandler and the callback collections,
     * before this body, so they exist before binding starts.
     */
    public BleController(Context context) {
        mContext = context;
        Intent intent = new Intent(mContext, BleControllerService.class);
        // Binding goes through the application context with BIND_AUTO_CREATE, which creates the
        // service if needed. The result arrives later in onServiceConnected, so
        // mBleControllerService stays null when the constructor returns. A false result is only
        // logged, and the controller then stays unbound.
        Boolean bindResult = mContext.getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (bindResult) {
            Timber.d("BleController: constructor bindResult: %s", bindResult);
        } else {
            Timber.e("BleController: constructor bindResult: %s", bindResult);
        }
    }
    //
    // Callbacks.
    //
    private Hashtable<String, ServiceCallback> mServiceCallbacks = new Hashtable<>();
    /**
     * Called on the main thread from mCallbackHandler. The name passed to onDeviceConnected may
     * come from ConnectedDevicePrefs when the service reports none.
     */
    public interface DeviceCallback {
        void onDeviceConnected(String name);
        void onDeviceConnectFailed();
    }

    /**
     * Called for each WHAT_CALLBACK_DEVICE_DISCOVERED message, only while a scan callback is set;
     * otherwise discoveries are only logged.
     */
    public interface ScanCallback {
        void onDeviceDiscovered(String name, String address);
    }

    /**
     * Receives every state passed to setConnectionState, including CONNECTING, SCANNING and
     * RECONNECTING, after the cached state and device info are updated.
     */
    public interface ConnectionStateCallback {
        void onConnectionStateUpdate(BleCommandUsher.ConnectionState connectionState);
    }

    /**
     * Each instance is registered under one service UUID. Read, write, notify-result and changed
     * messages are routed by the service UUID in their bundle, while onDisconnected goes to every
     * registered instance.
     */
    public interface ServiceCallback {
        void onCharacteristicRead(String uuid, boolean success, byte[] value);
        void onCharacteristicWritten(String uuid, boolean success);
        void onCharacteristicChanged(String uuid, byte[] value);
        void onCharacteristicNotificationResult(String uuid, boolean success);
        void onDiscovered();
        void onDisconnected();
    }

    /**
     * A single optional listener that receives every discovered service and characteristic UUID,
     * whether or not a ServiceCallback is registered for it.
     */
    public interface DiscoverabilityCallback {
        void onServiceDiscovered(String uuid);
        void onCharacteristicDiscovered(String uuid);
    }

    /**
     * Duplicates are detected by reference (==), so the same instance is kept once. Two equal but
     * distinct instances are both kept.
     */
    public void addConnectionStateCallback(ConnectionStateCallback connectionStateCallback) {
        Boolean alreadyExists = false;
        for (ConnectionStateCallback callback : mConnectionStateCallbacks) {
            if (callback == connectionStateCallback) {
                alreadyExists = true;
                break;
            }
        }
        if (!alreadyExists) {
            mConnectionStateCallbacks.add(connectionStateCallback);
        }
    }

    /**
     * Reads the saved address from default shared preferences. A missing value returns early, and
     * when unbound connectToDeviceWithAddress ignores the request.
     */
    public void reconnectToLastDeviceIfSaved() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String lastAddress = sharedPreferences.getString(mContext.getString(R.string.pref_key_last_connected_remote_address), null);
        if (null == lastAddress) {
            // No saved address, so we cannot reconnect.
            Timber.d("connectToLastDeviceIfSaved: no saved remote address.");
            return;
        }
        connectToDeviceWithAddress(lastAddress);
    }
    //
    // Listeners.
    //
    public void setScanCallback(final ScanCallback scanCallback) {
        // Only one scan listener is held; setting a new one replaces the previous one.
        mScanCallback = scanCallback;
        Timber.d("setScanCallback: mScanCallback is now: " + mScanCallback);
    }
    public void clearScanCallback() {
        mScanCallback = null;
    }

    public void setDeviceCallback(final DeviceCallback deviceCallback) {
        mDeviceCallback = deviceCallback;
        Timber.d("setDeviceCallback: mDeviceCallback is now: " + mDeviceCallback);
    }
    public void clearDeviceCallback() {
        mDeviceCallback = null;
    }

    /**
     * Keyed by uuid.toString(), so it matches only when the bundle's service UUID uses the same
     * string form. A second callback for the same UUID replaces the first. Hashtable rejects null,
     * so a null callback or uuid throws NullPointerException.
     */
    public void addServiceCallback(final ServiceCallback serviceCallback, UUID uuid) {
        mServiceCallbacks.put(uuid.toString(), serviceCallback);
    }
    /**
     * Removes the callbacks for all services at once; no call removes a single UUID.
     */
    public void clearServiceCallback() {
        mServiceCallbacks.clear();
    }

    public void setDiscoverabilityCallback(final DiscoverabilityCallback discoverabilityCallback) {
        mDiscoverabilityCallback = discoverabilityCallback;
        Timber.d("setDiscoverabilityCallback: mDiscoverabilityCallback is now: " + mDiscoverabilityCallback);
    }
    public void clearDiscoverabilityCallback() {
        mDiscoverabilityCallback = null;
    }

    /**
     * Set in onServiceConnected and reset to null in unbindBluetooth. Every public request checks
     * it first.
     */
    private BleControllerService mBleControllerService = null;
    /**
     * Holds name and address only while the state is CONNECTED; any other state passed to
     * setConnectionState clears it.
     */
    private ConnectedDeviceInfo mConnectedDevice = new ConnectedDeviceInfo(null, null);
    
    /**
     * Starts as NO_BLUETOOTH until the first report or state change reaches setConnectionState.
     */
    private BleCommandUsher.ConnectionState mConnectionState = BleCommandUsher.ConnectionState.NO_BLUETOOTH;
    private DeviceCallback mDeviceCallback;
    private ScanCallback mScanCallback;
    /**
     * The listeners are iterated directly in setConnectionState, so adding or removing one from
     * inside onConnectionStateUpdate would make the ArrayList iterator throw
     * ConcurrentModificationException.
     */
    private List<ConnectionStateCallback> mConnectionStateCallbacks = new ArrayList<>();
    private DiscoverabilityCallback mDiscoverabilityCallback;

    /**
     * These pending requests are recorded while unbound and consumed once in attachToBackground.
     * mScanUUID keeps only the most recent scan UUID.
     */
    private Boolean mScanWhenAttached = false;
    private String mScanUUID;
    private Boolean mReportServicesWhenAttached = false;
    /**
     * Runs after every successful bind. The handler is registered before the deferred requests are
     * replayed and before the state request, so their replies reach this controller.
     */
    private void attachToBackground() {
        Timber.d("attachToBackground: ");
        if (null != mBleControllerService) {
            mBleControllerService.addCallbackHandler(mCallbackHandler);
            // Each flag is cleared before its request is replayed, so a later re-attach does not
            // repeat it.
            if (mScanWhenAttached) {
                mScanWhenAttached = false;
                startScanning(mScanUUID);
            }
            if (mReportServicesWhenAttached) {
                mReportServicesWhenAttached = false;
                getDiscoveredServices();
            }
            // Asks for the current state last, so the cached mConnectionState is refreshed after
            // the deferred work is queued.
            mBleControllerService.getBleInterThreadMessenger().requestConnectionState();
        } else {
            Timber.e("attachToBackground: mBleControllerService is null.");
        }
    }

    /**
     * Only removes the handler. The binding and mBleControllerService stay in place, so requests
     * can still be sent but reports are no longer dispatched here.
     */
    public void detachFromControllerService() {
        if (mBleControllerService != null) {
            Timber.d("detachFromControllerService: ");
            mBleControllerService.removeCallbackHandler(mCallbackHandler);
        }
    }

    /**
     * Unlike scanning, a connect request made while unbound is neither deferred nor logged; it is
     * dropped.
     */
    public void connectToDeviceWithAddress(String address) {
        if (mBleControllerService != null) {
            Timber.d("connect: ");
            mBleControllerService.getBleInterThreadMessenger().connectToDeviceWithAddress(address);
        }
    }

    /**
     * Also dropped silently while unbound.
     */
    public void disconnectOrCancelConnecting() {
        if (mBleControllerService != null) {
            mBleControllerService.getBleInterThreadMessenger().disconnectOrCancelConnecting();
        }
    }

    /**
     * Returns the name stored with the last CONNECTED state. Any other state clears
     * mConnectedDevice, so the value depends on ConnectedDeviceInfo.clear().
     */
    public String getConnectedDeviceName() {
        return mConnectedDevice.getName();
    }

    /**
     * Cached copy, updated only from handler messages, service disconnection and scan start. Call
     * refreshConnectionState to ask the service for a fresh report.
     */
    public BleCommandUsher.ConnectionState getConnectionState() {
        return mConnectionState;
    }

    public void getDiscoveredServices() {
        Timber.d("getDiscoveredServices: ");
        if (mBleControllerService != null) {
            mBleControllerService.getBleInterThreadMessenger().getDiscoveredServices();
        } else {
            // Deferred until attachToBackground, which then issues the request once.
            mReportServicesWhenAttached = true;
        }
    }

    //
    // Handling reports - Called on the UI thread.
    //
    @SuppressWarnings("HandlerLeak")
    private Handler mCallbackHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so every listener call below happens on the UI thread. Unknown
        // codes fall through to the default case and are only logged.
        @Override
        public void handleMessage(Message message) {
            Timber.d("handleMessage: ");
            switch (message.what) {
                case WHAT_CALLBACK_CONNECTION_STATE: {
                    // arg1 carries the state as an int, which fromInt maps to the enum. The name
                    // and address from the bundle are stored only if the state is CONNECTED.
                    int newConnectionState = message.arg1;
                    Bundle bundle = message.getData();
                    String name = bundle.getString(BleCommandUsher.DATA_DEVICE_NAME);
                    String address = bundle.getString(BleCommandUsher.DATA_DEVICE_ADDRESS);
                    BleCommandUsher.ConnectionState connectionState = BleCommandUsher.ConnectionState.Companion.fromInt(newConnectionState);
                    Timber.d("handleMessage: WHAT_CALLBACK_CONNECTION_STATE: " + connectionState);
                    // Losing Bluetooth tells every service callback it is disconnected before
                    // listeners see the new state.
                    if (connectionState == BleCommandUsher.ConnectionState.NO_BLUETOOTH) {
                        for (ServiceCallback serviceCallback : mServiceCallbacks.values()) {
                            serviceCallback.onDisconnected();
                        }
                    }
                    setConnectionState(connectionState, name, address);
                    break;
                }
                case WHAT_CALLBACK_DEVICE_CONNECT_FAILED: {
                    Timber.d("handleMessage: WHAT_CALLBACK_DEVICE_CONNECT_FAILED");
                    if (null != mDeviceCallback) {
                        mDeviceCallback.onDeviceConnectFailed();
                    }
                    break;
                }
                case WHAT_CALLBACK_DEVICE_CONNECTED: {
                    Bundle bundle = message.getData();
                    // When the bundle has an empty name and the address matches the saved info,
                    // the saved name is used. For example, an empty name with the saved address
                    // yields the stored name, while a different address leaves the name empty.
                    String deviceAddress = bundle.getString(BleCommandUsher.DATA_DEVICE_ADDRESS, null);
                    String deviceName = bundle.getString(BleCommandUsher.DATA_DEVICE_NAME, null);
                    // If no device name is provided we use the stored version.
                    if ((TextUtils.isEmpty(deviceName))
                    && (ConnectedDevicePrefs.INSTANCE.savedInfoMatches(mContext, deviceAddress))) {
                        Timber.d("handleMessage: Retrieved connected device name from preferences.");
                        deviceName = ConnectedDevicePrefs.INSTANCE.getName(mContext);
                    }

                    Timber.d("handleMessage: Device connected: " + deviceName + ", " + deviceAddress);

                    // Save the connection info.
                    ConnectedDevicePrefs.INSTANCE.save(mContext, deviceName, deviceAddress);
                    // State listeners are told about CONNECTED before
                    // mDeviceCallback.onDeviceConnected runs, after the connection info has been
                    // persisted.
                    setConnectionState(BleCommandUsher.ConnectionState.CONNECTED, deviceName, deviceAddress);

                    if (null != mDeviceCallback) {
                        mDeviceCallback.onDeviceConnected(deviceName);
                    }
                    break;
                }
                case WHAT_CALLBACK_DEVICE_DISCONNECTED: {
                    Timber.d("handleMessage: Device disconnected.");
                    // UNCONNECTED makes setConnectionState request a reconnect to the saved
                    // address before the service callbacks hear onDisconnected.
                    setConnectionState(BleCommandUsher.ConnectionState.UNCONNECTED, null, null);

                    for (ServiceCallback serviceCallback : mServiceCallbacks.values()) {
                        serviceCallback.onDisconnected();
                    }
                    break;
                }
                case WHAT_CALLBACK_DEVICE_DISCOVERED: {
                    Bundle bundle = message.getData();
                    String address = bundle.getString(BleCommandUsher.DATA_DEVICE_ADDRESS, null);
                    String name = bundle.getString(BleCommandUsher.DATA_DEVICE_NAME, null);
                    Timber.d("handleMessage: Device discovered: " + name + " Address: " + address);
                    if (mScanCallback != null) {
                        Timber.d("handleMessage: Calling onDeviceDiscovered on callback.");
                        mScanCallback.onDeviceDiscovered(name, address);
                    } else {
                        Timber.d("handleMessage: mDeviceCallback was null.");
                    }
                    break;
                }
                case WHAT_CALLBACK_DEVICE_RECONNECTING: {
                    Bundle bundle = message.getData();
                    String deviceAddress = bundle.getString(BleCommandUsher.DATA_DEVICE_ADDRESS, null);
                    // The name is taken from preferences only when the reported address matches
                    // the saved one; otherwise it is null.
                    String deviceName = ConnectedDevicePrefs.INSTANCE.savedInfoMatches(mContext, deviceAddress) ? ConnectedDevicePrefs.INSTANCE.getName(mContext)
                            : null;
                    setConnectionState(BleCommandUsher.ConnectionState.RECONNECTING, deviceName, deviceAddress);
                    break;
                }
                case WHAT_CALLBACK_SERVICE_DISCOVERED: {
                    // For discovery messages the UUID string comes in message.obj, not in the
                    // bundle.
                    String uuid = (String)message.obj;
                    Timber.d("handleMessage: Service discovered:      " + uuid);
                    // The lookup is exact on the string, so the service callback fires only if it
                    // was registered under the same UUID text.
                    ServiceCallback serviceCallback = mServiceCallbacks.get(uuid);
                    if (serviceCallback != null) {
                        Timber.d("handleMessage: Service callback about to be called.");
                        serviceCallback.onDiscovered();
                    } else {
                        Timber.d("handleMessage: No service callback.");
                    }
                    if (mDiscoverabilityCallback != null) {
                        mDiscoverabilityCallback.onServiceDiscovered(uuid);
                    }
                    break;
                }
                case WHAT_CALLBACK_CHARACTERISTIC_DISCOVERED: {
                    String uuid = (String)message.obj;
                    Timber.d("handleMessage: Characteristic discovered:      " + uuid);
                    if (mDiscoverabilityCallback != null) {
                        mDiscoverabilityCallback.onCharacteristicDiscovered(uuid);
                    }
                    break;
                }
                case WHAT_CALLBACK_CHARACTERISTIC_READ: {
                    Timber.d("handleMessage: WHAT_CALLBACK_CHARACTERISTIC_READ");
                    // Get the service and path.
                    Bundle bundle = message.getData();

                    String serviceUuid = bundle.getString(BleCommandUsher.DATA_SERVICE_UUID);
                    String characteristicUuid = bundle.getString(BleCommandUsher.DATA_CHARACTERISTIC_UUID);
                    // Bundle.getBoolean returns false when the key is missing, so a read without a
                    // success flag is reported as failed.
                    Boolean status = bundle.getBoolean(BleCommandUsher.DATA_SUCCESS);
                    byte [] value = bundle.getByteArray(BleCommandUsher.DATA_CHARACTERISTIC_VALUE);
                    // Process result.
                    ServiceCallback serviceCallback = mServiceCallbacks.get(serviceUuid);
                    if (serviceCallback != null) {
                        serviceCallback.onCharacteristicRead(characteristicUuid, status, value);
                    } else {
                        Timber.d("handleMessage: No service callback for read characteristic " + characteristicUuid);
                    }

                    break;
                }
                case WHAT_CALLBACK_CHARACTERISTIC_WRITTEN: {
                    Timber.d("handleMessage: WHAT_CALLBACK_CHARACTERISTIC_WRITTEN");

                    // Get the service and path.
                    Bundle bundle = message.getData();

                    String serviceUuid = bundle.getString(BleCommandUsher.DATA_SERVICE_UUID);
                    String characteristicUuid = bundle.getString(BleCommandUsher.DATA_CHARACTERISTIC_UUID);
                    Boolean status = bundle.getBoolean(BleCommandUsher.DATA_SUCCESS);

                    ServiceCallback serviceCallback = mServiceCallbacks.get(serviceUuid);
                    if (serviceCallback != null) {
                        serviceCallback.onCharacteristicWritten(characteristicUuid, status);
                    } else {
                        Timber.d("handleMessage: No service callback for written characteristic " + characteristicUuid);
                    }
                    break;
                }
                case WHAT_CALLBACK_CHARACTERISTIC_NOTIFY_RESULT: {
                    Timber.d("handleMessage: WHAT_CALLBACK_CHARACTERISTIC_NOTIFY_RESULT");

                    // Get the service and path.
                    Bundle bundle = message.getData();

                    String serviceUuid = bundle.getString(BleCommandUsher.DATA_SERVICE_UUID);
                    String characteristicUuid = bundle.getString(BleCommandUsher.DATA_CHARACTERISTIC_UUID);
                    // Unlike read and write, the notify result comes in arg1: 0 means failure and
                    // any other value, such as 1, means success.
                    Boolean status = message.arg1 != 0;

                    ServiceCallback serviceCallback = mServiceCallbacks.get(serviceUuid);
                    if (serviceCallback != null) {
                        serviceCallback.onCharacteristicNotificationResult(characteristicUuid, status);
                    } else {
                        Timber.d("handleMessage: No service callback for characteristic notify result for " + characteristicUuid);
                    }
                    break;
                }
                case WHAT_CALLBACK_CHARACTERISTIC_CHANGED: {
                    Timber.d("handleMessage: WHAT_CALLBACK_CHARACTERISTIC_CHANGED");

                    // Get the service and path.
                    Bundle bundle = message.getData();

                    String serviceUuid = bundle.getString(BleCommandUsher.DATA_SERVICE_UUID);
                    String characteristicUuid = bundle.getString(BleCommandUsher.DATA_CHARACTERISTIC_UUID);
                    byte [] value = bundle.getByteArray(BleCommandUsher.DATA_CHARACTERISTIC_VALUE);

                    ServiceCallback serviceCallback = mServiceCallbacks.get(serviceUuid);
                    if (serviceCallback != null) {
                        serviceCallback.onCharacteristicChanged(characteristicUuid, value);
                    } else {
                        Timber.d("handleMessage: No service callback for changed characteristic " + characteristicUuid);
                    }
                    break;
                }
                case WHAT_CALLBACK_DEVICE_CONNECTING: {
                    // Connecting carries no device data, so the cached device info is cleared
                    // while listeners see CONNECTING.
                    setConnectionState(BleCommandUsher.ConnectionState.CONNECTING, null, null);
                    break;
                }

                default: {
                    Timber.d("handleMessage: What not recognised: " + message.what);
                    break;
                }

            }
        }
    };

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
        Timber.d("BleController bound to service");

        // We've bound to BleControllerService, cast the IBinder and get BleControllerService instance.
        // This is the other side of the IBinder communication to the server that was created by
        // the BleControllerService's onBind.
        BleControllerService.BleControllerServiceBinder binder = (BleControllerService.BleControllerServiceBinder)iBinder;
        // The cast requires the binder to be the service's local BleControllerServiceBinder,
        // meaning the service runs in this process. If the binder is null, mBleControllerService
        // stays null and attachToBackground only logs.
        if (null != binder) {
            mBleControllerService = binder.getBleControllerService();
        }
        attachToBackground();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the bound service is lost. Because mBleControllerService is
        // still set here, the UNCONNECTED transition can still send a reconnect request before
        // unbinding.
        setConnectionState(BleCommandUsher.ConnectionState.UNCONNECTED, null, null);
        for (ServiceCallback serviceCallback : mServiceCallbacks.values()) {
            serviceCallback.onDisconnected();
        }
        // Unbinding clears mBleControllerService and the listener slots, so later requests are
        // dropped until a new BleController binds.
        unbindBluetooth();
    }

    //
    // Passthrough methods.
    //
    public void readCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        // Results come back as WHAT_CALLBACK_CHARACTERISTIC_READ and reach only a ServiceCallback
        // registered for serviceUUID.
        if (mBleControllerService != null) {
            mBleControllerService.getBleInterThreadMessenger().readCharacteristic(serviceUUID, characteristicUUID);
        } else {
            Timber.e("readCharacteristic: no hosted Bluetooth.");
        }
    }

    public void writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte [] data) {
        // The data array goes to the messenger as is. The outcome arrives as
        // WHAT_CALLBACK_CHARACTERISTIC_WRITTEN, routed by service UUID.
        if (null != mBleControllerService) {
            mBleControllerService.getBleInterThreadMessenger().writeCharacteristic(serviceUUID, characteristicUUID, data);
        } else {
            Timber.e("writeCharacteristic: no hosted bluetooth.");
        }
    }

    public void refreshConnectionState() {
        if(null != mBleControllerService) {
            // The reply arrives as WHAT_CALLBACK_CONNECTION_STATE and updates the cache through
            // setConnectionState.
            mBleControllerService.getBleInterThreadMessenger().requestConnectionState();
        } else {
            Timber.e("refreshConnectionState: no hosted Bluetooth.");
        }
    }

    public void removeConnectionStateCallback(ConnectionStateCallback connectionStateCallback) {
        // List.remove uses equals and removes only the first match; an unregistered listener is
        // ignored.
        mConnectionStateCallbacks.remove(connectionStateCallback);
    }

    public void setNotifyValueForCharacteristic(UUID serviceUUID, UUID characteristicUUID, boolean enable) {
        // Enabling or disabling is confirmed through WHAT_CALLBACK_CHARACTERISTIC_NOTIFY_RESULT;
        // later value updates arrive as WHAT_CALLBACK_CHARACTERISTIC_CHANGED.
        if (null != mBleControllerService) {
            mBleControllerService.getBleInterThreadMessenger().setCharacteristicNotification(serviceUUID, characteristicUUID, enable);
        } else {
            Timber.e("setNotifyValueForCharacteristic: no hosted Bluetooth.");
        }
    }

    //
    // Helper methods.
    //
    private void setConnectionState(BleCommandUsher.ConnectionState connectionState, String name, String address) {
        // The single place where the cached state changes. Listeners are notified last, so they
        // can read consistent state and device info.
        mConnectionState = connectionState;

        // Set name.
        if (mConnectionState == BleCommandUsher.ConnectionState.CONNECTED) {
            // Name and address are kept only for CONNECTED. The arguments passed with any other
            // state are ignored.
            mConnectedDevice.setAddress(address);
            mConnectedDevice.setName(name);
        } else {
            mConnectedDevice.clear();

            // If we have been unexpectedly disconnected reconnect if we can.
            if (mConnectionState == BleCommandUsher.ConnectionState.UNCONNECTED) {
                // Entering UNCONNECTED, through a disconnect report, a state report or service
                // loss, starts a reconnect attempt whenever a saved address exists.
                reconnectToLastDeviceIfSaved();
            }
        }

        // Every registered listener receives the state, even when it equals the previous one.
        for (ConnectionStateCallback connectionStateCallback : mConnectionStateCallbacks) {
            connectionStateCallback.onConnectionStateUpdate(mConnectionState);

        }
    }

    private void startScanning(String scanUUID) {
        // Requires mBleControllerService to be non-null; both callers check this first. SCANNING
        // is published before the scan request is sent.
        setConnectionState(BleCommandUsher.ConnectionState.SCANNING, null, null);
        mBleControllerService.getBleInterThreadMessenger().startScan(scanUUID);
    }

    //
    // Scanning.
    //
    public void startScanningIfNotScanning(String scanUUID) {
        // Starts a scan whenever bound, without checking the current state. When unbound it
        // remembers scanUUID, and attachToBackground starts the scan after binding.
        if (mBleControllerService != null) {
            mScanWhenAttached = false;
            startScanning(scanUUID);
        } else {
            Timber.e("startScanning: background BLE not available.");
            // A later call while still unbound overwrites mScanUUID, so only the last requested
            // UUID is scanned.
            mScanWhenAttached = true;
            mScanUUID = scanUUID;
        }
    }

    public void stopScanningIfScanning() {
        // Clearing the flag first cancels a deferred scan even when unbound. mConnectionState is
        // not changed here.
        mScanWhenAttached = false;
        if (mBleControllerService != null) {
            Timber.d("stopScanningIfScanning: calling passthrough to stop scan.");
            mBleControllerService.getBleInterThreadMessenger().stopScan();
        } else {
            Timber.d("stopScanningIfScanning: background BLE not available.");
        }
    }

    //
    // Locking.
    //
    public boolean tryLock(int nodeInfoId) {
        // Returns false when unbound, the same value a caller would see if the service refuses the
        // lock.
        if (mBleControllerService != null) {
            return mBleControllerService.tryNodeInfoLock(nodeInfoId);
        } else {
            Timber.e("tryLock: no host to pass message to.");
            return false;
        }
    }

    public void unlock(int nodeInfoId) {
        if (mBleControllerService != null) {
            // A false result from the service is only logged; the caller is not told.
            if (!mBleControllerService.unlockNodeInfo(nodeInfoId)) {
                Timber.e("unlock failed.");
            }
        } else {
            Timber.e("unlock: mBleControllerService was null.");
        }
    }

    /**
     * Used for preferences, string resources and binding. Binding and unbinding both go through
     * getApplicationContext so the same ServiceConnection is matched.
     */
    private Context mContext;
    public void unbindBluetooth() {
        // The bound branch detaches the handler before dropping the service reference, so no
        // further reports are dispatched to this controller.
        if (null != mBleControllerService) {
            Timber.d("unbindBluetooth: calling unbind service.");
            detachFromControllerService();
            // The reference is cleared before unbinding, so requests made during or after
            // unbinding are dropped or deferred.
            mBleControllerService = null;
            try {
                mContext.getApplicationContext().unbindService(this);
            } catch (IllegalArgumentException e) {
                // Thrown when the service is no longer bound.
                Timber.d("unbindBluetooth: IllegalArgumentException Service has already been unregistered");
                // On this exception the method returns here, leaving the device, scan and service
                // callbacks and the device info in place.
                return;
            }
        } else {
            Timber.d("unbindBluetooth: mBleControllerService was null.");
            // Not bound yet: the binding from the constructor is dropped too, so that a later
            // onServiceConnected does not attach the handler.
            try {
                mContext.getApplicationContext().unbindService(this);
            } catch (IllegalArgumentException e) {
                Timber.d("unbindBluetooth: IllegalArgumentException Service has already been unregistered");
            }
        }
        // The single-slot callbacks and all service callbacks are cleared. Connection-state
        // listeners and the discoverability callback stay registered.
        clearDeviceCallback();
        clearScanCallback();
        clearServiceCallback();
        mConnectedDevice.clear();
    }
}
