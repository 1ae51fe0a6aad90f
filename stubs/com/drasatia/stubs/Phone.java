package com.drasatia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.persistence.PersistenceSingleton;
import com.drasatia.mylinx.privacyPolicy.PolicyVersionsKt;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the phone around the app: a user who has granted the permissions MainActivity
 * asks for, Bluetooth switched on (location is on in Robolectric), and the activity manager,
 * which starts the activities the app asks for in one task, ends those that finish and hands a
 * result back to the activity that asked for it. Intents for other apps (the Bluetooth switch,
 * the browser) are kept in {@link #external}.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> external = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> task = new ArrayDeque<>();
    private final Map<Activity, ShadowActivity.IntentForResult> startedBy = new HashMap<>();
    private final Map<Activity, Activity> caller = new HashMap<>();
    private Activity last;

    /** A phone with the app installed and no process of it running yet. */
    public Phone() {
        startProcess();
        // The tests run with native graphics (robolectric.properties): the screen is drawn frame by
        // frame, so view animations (the pull-to-refresh spinner, which starts the refresh when it
        // settles) run their course.
        ShadowView.setUseRealDrawTraversals(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /** A user who has already picked the region and agreed to its privacy policy. */
    public void consentGiven(String region) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_region), region)
                .putInt(app.getString(R.string.pref_key_privacy_policy_agreed_version), PolicyVersionsKt.PRIVACY_POLICY_VERSION)
                .commit();
    }

    /** Switches Bluetooth on or off, as from the phone's quick settings. */
    public void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        settle();
    }

    /** Ends the app's process, as Android does when it reclaims it: activities, bound services and static state go. */
    public void kill() {
        // Unlike Android, which stops a reclaimed process without calling onDestroy and keeps its
        // task and saved state to recreate it, this destroys every activity and empties the task,
        // so the next launch starts afresh.
        close();
        ShadowPausedLooper.resetLoopers();
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) app.unbindService(connection);
        shadowOf(Looper.getMainLooper()).idle();
        startProcess();
    }

    /** A new process starts with the app's process-wide holders empty. */
    private static void startProcess() {
        ReflectionHelpers.setStaticField(ForegroundBluetoothSingleton.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PersistenceSingleton.class, "mInstance", null);
    }

    /** Opens the app as the launcher does and returns the activity that shows. */
    public Activity launch() {
        open(new ShadowActivity.IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null));
        return settle();
    }

    /** The activity that shows, or null when the app is closed. */
    public Activity top() {
        return task.isEmpty() ? null : task.peek().get();
    }

    /** Taps the view showing this text as a finger does: its list row, or the nearest clickable view around it. */
    public Activity tap(String text) {
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No view shows \"" + text + "\" in " + texts());
        for (; !view.isClickable() && !(view.getParent() instanceof AdapterView); view = (View) view.getParent()) { }
        if (view.isClickable()) {
            // performClick skips touch dispatch, so touch listeners and the pressed state that a
            // real finger reaches are not exercised.
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        return settle();
    }

    /** Taps the view with this id. */
    public Activity tap(int id) {
        top().findViewById(id).performClick();
        return settle();
    }

    /** Pulls the view with this id (needs native graphics) down by a third of the screen, as a finger pulls to refresh. */
    public Activity pull(int id) {
        View view = top().findViewById(id);
        float x = view.getWidth() / 2f, distance = view.getRootView().getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 10 + distance * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 10 + distance, 0));
        return pass(1000);
    }

    /** Picks an item of the screen's menu. */
    public Activity tapMenu(int id) {
        shadowOf(top()).clickMenuItem(id);
        return settle();
    }

    /** Lets ms of time pass. */
    public Activity pass(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        }
        return top();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Presses back on the activity that shows. */
    public Activity back() {
        top().onBackPressed();
        return settle();
    }

    /** Closes every activity of the app, as swiping it away does. */
    public void close() {
        while (!task.isEmpty()) end(task.pop(), task.size() == 0);
    }

    /** Runs what the app posted, starting and ending activities as it asks, until nothing changes. */
    public Activity settle() {
        while (true) {
            if (openStarted() || endFinished()) continue;
            boolean idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                idle &= shadowOf(looper).isIdle();
                shadowOf(looper).idle();
            }
            if (idle && !openStarted() && !endFinished()) return top();
        }
    }

    private boolean openStarted() {
        ShadowActivity.IntentForResult started = last == null ? null : shadowOf(last).getNextStartedActivityForResult();
        if (started == null) return false;
        shadowOf(app).getNextStartedActivity();
        open(started);
        return true;
    }

    /** Ends the first activity that is finishing; a result goes back to the activity under it that asked for it. */
    private boolean endFinished() {
        for (ActivityController<? extends Activity> c : task) {
            if (!c.get().isFinishing()) continue;
            boolean wasTop = c == task.peek();
            task.remove(c);
            end(c, wasTop);
            Activity back = caller.remove(c.get());
            ShadowActivity.IntentForResult request = startedBy.remove(c.get());
            if (wasTop && top() != null) {
                if (back == top() && request.requestCode >= 0) {
                    shadowOf(back).receiveResult(request.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                }
                task.peek().restart().resume().visible();
            }
            return true;
        }
        return false;
    }

    private void open(ShadowActivity.IntentForResult started) {
        Intent intent = started.intent;
        // Only an explicit component in this app's package is started; Android would also resolve
        // an implicit intent through intent filters, even to the app's own activities.
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            external.add(intent);
            return;
        }
        Activity from = top();
        // Of the launch flags only FLAG_ACTIVITY_CLEAR_TASK is honoured; other flags and manifest
        // launch modes are ignored, so every start pushes a new instance where Android may reuse
        // one.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) close();
        else if (from != null) task.peek().pause().stop();
        try {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            task.push(c);
            last = c.get();
            startedBy.put(last, started);
            if (from != null && task.size() > 1) caller.put(last, from);
            c.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void end(ActivityController<? extends Activity> c, boolean shown) {
        if (shown) c.pause().stop();
        c.destroy();
    }

    /** The texts the screen shows: every visible text view, and the HTML of each web view without its tags. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(top().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            texts.add(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Saves what the screen shows as a PNG (needs Robolectric's native graphics). */
    public void screenshot(String path) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
