package com.drasatia.mylinx.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.drasatia.stubs.BleModuleStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Plays the phone's part around the app's Bluetooth layer in a test: the Bluetooth switch and the
 * passing of time (the pom has Robolectric bind the app's services for real).
 */
public final class BleTestRig {
    /**
     * Held so tearDown can destroy whatever start made; null when the test never started one.
     */
    private static ForegroundBluetoothSingleton singleton;

    public static void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public static void tearDown() {
        if (singleton != null) singleton.destroy();
        // Cleared so a second tearDown, or one after a test that never called start, does nothing.
        singleton = null;
    }

    /** The app's Bluetooth objects, made as the app makes them, bound to BleControllerService. */
    static ForegroundBluetoothSingleton start() {
        singleton = ForegroundBluetoothSingleton.getInstance(RuntimeEnvironment.getApplication());
        // Lets the binding to BleControllerService go through before the caller uses
        // mBleController.
        run(100);
        return singleton;
    }

    /** Connects to the module and waits until the services have been read and used. */
    public static ForegroundBluetoothSingleton connect(BleModuleStandIn module) {
        start().mBleController.connectToDeviceWithAddress(module.address);
        // Covers the connect, the service discovery and the first reads of the services.
        run(3000);
        return singleton;
    }

    static void switchBluetoothOff() {
        switchBluetooth(false);
    }

    static void switchBluetoothOn() {
        switchBluetooth(true);
    }

    private static void switchBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        // setEnabled alone notifies no one; the app's receivers react only to this broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        run(100);
    }

    /** Runs the main and background loopers through ms of the clock. */
    public static void run(long ms) {
        // Steps of 50 ms, ends included: run(100) takes three steps and moves the main clock 150
        // ms.
        for (long t = 0; t <= ms; t += 50) {
            // Three passes, because a task run on one looper can post to another; each pass drains
            // what the last one posted.
            for (int i = 0; i < 3; i++) {
                for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
