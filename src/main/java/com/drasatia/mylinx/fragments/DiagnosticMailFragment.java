/*
 * Lets the user contact a distributor from a diagnostics screen by email, by phone call, or by
 * email with a photo attached. The address and number come from the hosting activity through
 * DiagnosticMailListener. Each button first checks that the field it needs is non-empty, and
 * otherwise offers to open the dealer settings screen. Emails are built from three sources: the
 * last connected remote name in default shared preferences, the node list, and the statistics held
 * by ForegroundBluetoothSingleton. The finished email goes to a chooser. Calls need the CALL_PHONE
 * runtime permission, which is requested on first use and resumed in onRequestPermissionsResult.
 */
package com.drasatia.mylinx.fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.activities.SettingsActivity;
import com.drasatia.mylinx.bluetooth.ForegroundBluetoothSingleton;
import com.drasatia.mylinx.bluetooth.readers.StatisticsReader;
import com.drasatia.mylinx.display.DisplayErrors;
import com.drasatia.mylinx.display.DisplayNodeInfo;

import java.util.List;

import timber.log.Timber;

public class DiagnosticMailFragment extends Fragment {

    /**
     * Set in onAttach from the hosting context; every button handler and onPhotoReady read the
     * distributor email or phone number through it.
     */
    private DiagnosticMailListener mCallback = null;
    private Context mContext = null;
    /**
     * Request code passed to requestPermissions for CALL_PHONE; onRequestPermissionsResult only
     * acts when this same code comes back.
     */
    private final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;

    /**
     * Implemented by the hosting activity; an empty or null return from either method makes the
     * fragment ask for dealer details instead of acting.
     */
    public interface DiagnosticMailListener {
        String getDistributorEmail();
        String getDistributorPhoneNumber();
    }

    public DiagnosticMailFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Both fields end up holding the same context object; if that context does not implement
        // DiagnosticMailListener the cast fails and the exception is rethrown with a message
        // naming the context.
        try {
            mContext = context;
            mCallback = (DiagnosticMailFragment.DiagnosticMailListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DiagnosticMailListener");
        }
    }

    /**
     * Opens SettingsActivity directly on its dealer preference page with no header list, so the
     * user lands on the page of dealer settings.
     */
    private void startSettings() {
        Intent intent = new Intent(mContext, SettingsActivity.class);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                SettingsActivity.DealerPreferenceFragment.class.getName() );
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true );
        mContext.startActivity(intent);
    }

    /**
     * Shown whenever a needed contact field is empty: the positive button opens the dealer
     * settings, the negative one only closes the dialog.
     */
    private void askDealerContactInformation() {
        // ask if this is ok with the user
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.common_dealer_info_missing)
                .setPositiveButton(R.string.common_dealer_info_missing_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startSettings();
                    }
                })
                .setNegativeButton(R.string.privacy_policy_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // nothing to do
                    }
                });
        builder.create().show();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_diagnostic_mail, container, false);

        // Email needs only the distributor address; the mail carries the diagnostic text but no
        // attachment, since path is null.
        mEmailButton = rootView.findViewById(R.id.email_button);
        mEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mCallback.getDistributorEmail();
                if (!TextUtils.isEmpty(email)) {
                    emailDistributor(email, null);
                } else {
                    askDealerContactInformation();
                }
            }
        });

        // Phone needs a number; with CALL_PHONE already granted it calls at once, otherwise it
        // requests the permission and the call happens later in onRequestPermissionsResult.
        mPhoneButton = rootView.findViewById(R.id.phone_button);
        mPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = mCallback.getDistributorPhoneNumber();
                if (!TextUtils.isEmpty(number)) {
                    // ok try to call
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        // We already have permission, lets call the distributor.
                        callDistributor(number);
                    } else {
                        // Request the permission.
                        requestPermissions(
                                new String[]{Manifest.permission.CALL_PHONE},
                                MY_PERMISSIONS_REQUEST_CALL_PHONE);
                    }

                } else {
                    askDealerContactInformation();
                }
            }
        });

        // Photo checks the email address before showing the PhotoOptionsFragment dialog under the
        // tag "options"; onPhotoReady checks the address again when a photo URI arrives.
        mPhotoButton = rootView.findViewById(R.id.photo_button);
        mPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mCallback.getDistributorEmail();
                if (!TextUtils.isEmpty(email)) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    PhotoOptionsFragment photoOptionsFragment = PhotoOptionsFragment.newInstance();
                    // PhotoOptionsFragment will add itself to the fragment transaction.
                    photoOptionsFragment.show(ft, "options");
                } else {
                    askDealerContactInformation();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The number is read again here rather than kept from the click, and the call is
            // skipped if it is now empty; a denied request does nothing further.
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Lets call the distributor.
                    String number = mCallback.getDistributorPhoneNumber();
                    if (!TextUtils.isEmpty(number)) {
                        // ok lets call
                        callDistributor(number);
                    }
                }
            }
        }
    }

    // Button instances
    private Button mEmailButton = null;
    private Button mPhoneButton = null;
    private Button mPhotoButton = null;

    /**
     * Takes the URI of a ready photo and mails it as an attachment with the same diagnostic text
     * as the email button; an empty address falls back to the dealer-settings prompt.
     */
    public void onPhotoReady(Uri uri) {
        String email = mCallback.getDistributorEmail();
        if (!TextUtils.isEmpty(email)) {
            emailDistributor(email, uri);
        } else {
            askDealerContactInformation();
        }
    }

    /**
     * Builds subject and body from current preference and Bluetooth state, then hands them to
     * sendEmailIntent; path is null for a plain email or a photo URI to attach.
     */
    private void emailDistributor(String email, Uri path) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Null when no remote name has been stored under this preference key.
        String dLinxName = sharedPref.getString(getString(com.drasatia.libs.R.string.pref_key_last_connected_remote_name), null);

        // subject will depend on what is available
        String subject = getString(R.string.support_and_service_email_subject_no_remote_no_nodes);
        // Subject cases: a stored remote name, say "Unit7", gives the base subject plus " Unit7";
        // no name but at least one known node gives the no-remote subject; neither keeps the
        // default set above.
        if (TextUtils.isEmpty(dLinxName)) {
            if (ForegroundBluetoothSingleton.getInstance(mContext).nodeInfoReader.displayNodesInfo.nodes.size() > 0) {
                subject = getString(R.string.support_and_service_email_subject_no_remote);
            }
        } else {
            subject = getString(R.string.support_and_service_email_subject) + String.format(" %s", dLinxName);
        }

        // and also the body
        String body = getString(R.string.support_and_service_email_body_preamble);
        // With no known nodes the diagnostic section is left out of the body entirely.
        if (ForegroundBluetoothSingleton.getInstance(mContext).nodeInfoReader.displayNodesInfo.nodes.size() > 0) {
            body += "\n\n\n" + getString(R.string.support_and_service_email_body_diagnostic_title) + "\n";
            for(DisplayNodeInfo nodeInfo: ForegroundBluetoothSingleton.getInstance(mContext).nodeInfoReader.displayNodesInfo.nodes) {
                // Fields not marked valid are written as empty strings, so each node still gets
                // one entry in the same format.
                String moduleDescription = "";
                if (nodeInfo.moduleDescription.isValid) {
                    moduleDescription = nodeInfo.moduleDescription.value;
                }
                String serialNumber = "";
                if (nodeInfo.serialNumber.isValid) {
                    serialNumber = nodeInfo.serialNumber.value;
                }
                String softwareVersion = "";
                if (nodeInfo.softwareVersion.isValid) {
                    softwareVersion = nodeInfo.softwareVersion.value;
                }
                // Each node adds the front format filled with description and serial number, then
                // the firmware version label, then the behind format filled with the software
                // version.
                body += String.format(
                        getString(R.string.support_and_service_email_body_node_info_front),
                        moduleDescription,
                        serialNumber)
                        + getString(R.string.diagnostics_firmware_version)
                        + String.format(
                        getString(R.string.support_and_service_email_body_node_info_behind),
                        softwareVersion);
            }
        }

        // status
        String errorName = "";
        // The remedy stays empty unless a positive, valid error code is found.
        String errorRemedy = "";

        // get the statistics from the remote
        StatisticsReader statistics = ForegroundBluetoothSingleton.getInstance(mContext).statisticsReader;

        // check the existing values (if there are any)
        statistics.diagnosticValues.load(mContext);

        // The values are read only after load has been called on them; name and remedy are trusted
        // only when both code and subcode are valid, while the code's validity alone picks between
        // error, ok and unknown.
        boolean validErrorCodes = statistics.diagnosticValues.errorCode.isValid && statistics.diagnosticValues.errorSubcode.isValid;
        int errorCode = statistics.diagnosticValues.errorCode.value;
        int errorSubcode = statistics.diagnosticValues.errorSubcode.value;

        // Traces: valid code 3 with valid subcode gives the looked-up name and remedy; code 3 with
        // invalid subcode replaces both with unknown; valid code 0 or below gives ok with an empty
        // remedy; invalid code gives unknown with an empty remedy.
        if (statistics.diagnosticValues.errorCode.isValid) {
            // yes we have a valid error
            if (errorCode > 0) {
                // this is an error, look up its name and remedy
                errorName = DisplayErrors.nameFromCodes(errorCode, errorSubcode, mContext);
                errorRemedy = DisplayErrors.remedyFromCodes(errorCode, errorSubcode, mContext);
                if (!validErrorCodes) {
                    errorName = getString(R.string.common_name_unknown);
                }
                if (!validErrorCodes) {
                    errorRemedy = getString(R.string.common_name_unknown);
                }

            } else {
                // this is ok
                errorName = getString(R.string.common_ok);
            }
        } else {
            // we don't have any valid information about status errors
            errorName = getString(R.string.common_name_unknown);
        }

        // add to the body
        body += "\n" + getString(R.string.support_and_service_email_body_status_title) + "\n";
        // The status section is always appended, even when there are no nodes and no valid codes.
        body += "\n" + String.format(getString(R.string.support_and_service_email_body_status_content),
                errorName,
                errorRemedy);

        sendEmailIntent(email, subject, body, path);
    }

    /**
     * EXTRA_EMAIL takes an array even for one recipient; a null subject or body is left out of the
     * intent rather than sent as an extra.
     */
    private void sendEmailIntent(String emailAddress, String subject, String body, Uri path) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
        if (subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        }
        // The MIME type follows the content: any image type with a photo, plain text without;
        // EXTRA_STREAM is added only when a photo exists.
        emailIntent.setType(path != null ? "image/*" : "text/plain");
        if (path != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        }
        // The chooser lets the user pick an app for the send action; when none can be started the
        // user gets a short toast instead of a crash.
        try {
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(mContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    // call the distributor
    private void callDistributor(String number) {
        // ACTION_CALL places the call directly rather than opening the dialer, so it needs
        // CALL_PHONE; the tel: URI set next is the intent's data when it starts.
        Intent intent = new Intent(Intent.ACTION_CALL, CalendarContract.CalendarCache.URI);
        intent.setData(Uri.parse("tel:" + number));
        try {
            mContext.startActivity(intent);
        } catch (SecurityException se) {
            // If the permission is missing when the call starts, the error is logged and a
            // cancellable dialog tells the user the phone permission is required.
            Timber.e("onClick: Security Exception: " + se.toString());
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(getString(R.string.support_and_service_phone_permission_required));
            builder.setCancelable(true);
            builder.create().show();
        }
    }
}
