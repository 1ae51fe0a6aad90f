/*
 * Tests the support screen: the version text, the service email built from the dealer settings and
 * the current diagnostics, the phone call behind its permission, mailing a chosen photo, and the
 * prompt that opens the dealer settings when no email is set. open writes the dealer email and
 * phone into default shared preferences before building the screen. Diagnostics come either from a
 * BleTestRig connection or from values written straight into the Bluetooth singleton, which
 * tearDown destroys after each test. setUp clears the persistence singleton's static instance so
 * no stored data carries over between tests.
 */
package com.drasatia.mylinx.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.bluetooth.BleTestRig;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.bluetooth.values.NodeInfo;
import com.drasatia.mylinx.display.DiagnosticStatistics;
import com.drasatia.mylinx.persistence.PersistenceSingleton;
import com.drasatia.stubs.BleModuleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SupportAndServiceTest {
    private static final String DEALER = "shop@dealer.example";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(PersistenceSingleton.class, "mInstance", null);
    }

    @After
    public void tearDown() {
        ForegroundBluetoothSingleton.getInstance(app).destroy();
    }

    private SupportAndServiceActivity open(String email, String phone) {
        // Passing null to putString removes the key, so open(null, null) leaves no dealer email or
        // phone stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_dealer_email), email)
                .putString(app.getString(R.string.pref_key_dealer_phone), phone).commit();
        return Robolectric.buildActivity(SupportAndServiceActivity.class).setup().get();
    }

    /** Taps the button and returns the mail handed to the send chooser. */
    private static Intent mail(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // The click's work is posted, so the looper is idled before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual mail intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void supportShowsTheAppVersion() {
        // open(null, null) is enough here, since the version text needs no dealer data.
        assertEquals("Version 0.1.0 (1)", open(null, null).<android.widget.TextView>findViewById(R.id.app_version).getText().toString());
    }

    @Test
    public void emailGoesToTheDealerWithTheModulesSerialNumberAndItsCurrentError() {
        BleTestRig.setUp();
        BleModuleStandIn module = new BleModuleStandIn("myLinx 7", "00:11:22:33:44:07");
        NodeInfo node = new NodeInfo();
        node.moduleDescription = "Power module";
        node.serialNumber = "SN-4711";
        node.softwareVersion = "3.2";
        module.nodes.add(node);
        module.errorCode = 2;
        module.errorSubcode = 5;
        // Connected, then the diagnostics read as the dashboard's module box starts it.
        BleTestRig.connect(module).statisticsReader.readDiagnosticStatistics();
        // Lets the diagnostic reads of nodes and error codes finish before the mail is built.
        BleTestRig.run(500);

        Intent send = mail(open(DEALER, null), R.id.email_button);
        // EXTRA_EMAIL is an array holding the one dealer address; the subject names the connected
        // module.
        assertArrayEquals(new String[]{DEALER}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Service request for myLinx 7", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Power module, serial number SN-4711, Firmware version: 3.2"));
        // The body ends with the Status section: the error name line, then the remedy string for
        // code 2, subcode 5.
        assertTrue(body, body.endsWith("Status:\n\nError 2.5\n" + app.getString(R.string.error_code_2_5_remedy)));
    }

    @Test
    public void mailBodySaysOkForNoErrorAndUnknownForWhatWasNotRead() {
        SupportAndServiceActivity screen = open(DEALER, null);
        // With nothing connected or read, the subject says no module and the status says Unknown.
        Intent send = mail(screen, R.id.email_button);
        assertEquals("Service request (no module connected)", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Status:\n\nUnknown\n"));

        DiagnosticStatistics diagnostics = ForegroundBluetoothSingleton.getInstance(app).statisticsReader.diagnosticValues;
        // Codes of 0.0 that are read and valid mean no error, shown as OK; the same screen is
        // reused, so the body is built from the current values at each click.
        diagnostics.errorCode.set(0, false, true);
        diagnostics.errorSubcode.set(0, false, true);
        assertTrue(mail(screen, R.id.email_button).getStringExtra(Intent.EXTRA_TEXT).endsWith("Status:\n\nOK\n"));

        diagnostics.errorCode.set(2, false, true);
        // With a valid code but an invalid subcode the pair cannot be looked up, so both the name
        // line and the remedy line read Unknown.
        diagnostics.errorSubcode.isValid = false;
        assertTrue(mail(screen, R.id.email_button).getStringExtra(Intent.EXTRA_TEXT).endsWith("Status:\n\nUnknown\nUnknown"));
    }

    @Test
    public void callStartsOnceThePermissionIsGranted() {
        SupportAndServiceActivity screen = open(DEALER, "0123 456");
        screen.findViewById(R.id.phone_button).performClick();
        // Without the permission the click only asks for it; Robolectric records the request as a
        // started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);

        // Grants the permission to the app first, so the result is handled in the state a real
        // grant leaves behind.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The stored dealer phone becomes the tel: number as typed, space included.
        assertEquals(Uri.parse("tel:0123 456"), call.getData());
    }

    @Test
    public void photoChosenIsMailedToTheDealer() {
        SupportAndServiceActivity screen = open(DEALER, null);
        screen.findViewById(R.id.photo_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The photo button opens a dialog, and its choose option starts a picker for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_photo).performClick();
        Intent pick = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Uri photo = Uri.parse("content://media/external/images/1");
        // Delivers the chosen picture as the picker's result; idling then lets the screen start
        // its send chooser.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail carries the picture's URI as its attachment stream.
        assertEquals(photo, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withoutDealerEmailTheDialogOpensTheDealerSettings() {
        SupportAndServiceActivity screen = open(null, null);
        screen.findViewById(R.id.email_button).performClick();
        // With no dealer email, the email button shows a dialog instead of a chooser.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(screen).getNextStartedActivity();
        // Builds the settings screen from the exact intent the dialog started, so that intent
        // alone must select the dealer page.
        SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first fragment shown is the dealer preferences page.
        assertTrue(page.getFragmentManager().getFragments().get(0) instanceof SettingsActivity.DealerPreferenceFragment);
    }
}
