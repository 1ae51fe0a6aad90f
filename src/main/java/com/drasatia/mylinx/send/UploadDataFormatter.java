/*
 * Builds the final upload string by combining device and app metadata with the nodes, stats,
 * events and time-series JSON held in a Payload. formatData first requires at least one node and a
 * device ID, and returns null otherwise. It then calls formatTopLevel and adds each data section
 * that has content. A JSON error in one section is logged and drops only that section, so the
 * resulting string can still go out without it.
 */
package com.drasatia.mylinx.send;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.drasatia.mylinx.bluetooth.values.TimeHelper;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

//Formats the upload data for shipment to the server.
public class UploadDataFormatter {

    private static final String TAG = "UploadDataFormatter";

    private static final String EVENTS = "events";
    private static final String NODES = "nodes";
    private static final String STATS = "stats";
    private static final String TIME_SERIES = "timeSeries";

    private static final String TOP_APP = "app";
    private static final String TOP_APP_VERSION = "appVersion";
    private static final String TOP_DEALER_CODE = "dealerCode";
    private static final String TOP_LANG = "lang";
    private static final String TOP_MANUFACTURER = "make";
    private static final String TOP_MODEL = "model";
    private static final String TOP_OS = "os";
    private static final String TOP_OS_VERSION = "osVersion";
    private static final String TOP_TIMEZONE = "timeZone";
    private static final String TOP_TRANSMISSION_DATE_UTC = "transmissionDateUTC";
    private static final String TOP_DEVICE_ID = "deviceID";

    public String formatData(Payload upload, Context context) {
        JSONObject formattedPayload = new JSONObject();

        // A missing nodes object, a null raw list or an empty one all end formatting with null, as
        // does a missing device ID below, so callers must handle a null result.
        if (upload.nodes == null || upload.nodes.raw == null || upload.nodes.raw.size() <= 0) {
            Timber.e("formatData: No nodes.");
            return null;
        }

        String deviceId = upload.nodes.getDeviceId();
        if (deviceId == null) {
            Timber.e("formatData: deviceID not found.");
            return null;
        }

        formatTopLevel(formattedPayload, deviceId, upload, context);

        // add nodes
        try {
            // Nodes and stats are added only when their json is non-null. Events and time series
            // are added only when their arrays hold at least one entry, so an empty section
            // produces no key at all rather than an empty value.
            if (upload.nodes.json != null)
                formattedPayload.put(NODES, upload.nodes.json);
        } catch (JSONException e) {
            Timber.e("formatData for nodes: " + e.toString());
        }

        // add stats
        try {
            if (upload.stats.json != null)
                formattedPayload.put(STATS, upload.stats.json);
        } catch (JSONException e) {
            Timber.e("formatData for stats: " + e.toString());
        }

        // add events
        if (upload.events.json.length() > 0) {
            try {
                formattedPayload.put(EVENTS, upload.events.json);
            } catch (JSONException e) {
                Timber.e("formatData for Events: " + e.toString());
            }
        }

        // add time series
        if (upload.timeSeries.json.length() > 0) {
            try {
                formattedPayload.put(TIME_SERIES, upload.timeSeries.json);
            } catch (JSONException e) {
                Timber.e("formatData for TimeSeries." + e.toString());
            }
        }
        return formattedPayload.toString();
    }

    /**
     * Writes device, OS, app, locale and time metadata onto the object it is given. Keys put
     * before a JSONException stay and later ones are skipped; the error is only logged, so
     * formatData carries on with partial metadata.
     */
    private void formatTopLevel(JSONObject json, String deviceId, Payload upload, Context context) {
        try {
            if (upload.dealerCode != null)
                json.put(TOP_DEALER_CODE, upload.dealerCode);

            json.put(TOP_DEVICE_ID, deviceId);

            json.put(TOP_OS, "Android");
            // The OS version is the integer SDK level, for example 33, not a release name. The app
            // version just below is a fixed string that must be edited by hand.
            json.put(TOP_OS_VERSION, Build.VERSION.SDK_INT);
            json.put(TOP_MANUFACTURER, Build.MANUFACTURER);
            json.put(TOP_MODEL, Build.MODEL);
            json.put(TOP_APP, "com.drasatia.mylinx");
            json.put(TOP_APP_VERSION, "1.5.11");
            json.put(TOP_LANG, Locale.getDefault().toString());
            json.put(TOP_TRANSMISSION_DATE_UTC, TimeHelper.iso8601Now());
            json.put(TOP_TIMEZONE, TimeZone.getDefault().getID());  // current timezone.

            // The three anchor strings come from the default shared preferences. Any one that was
            // never saved is sent as the placeholder text "no anchor data found" rather than being
            // left out.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String tailAnchor = sharedPreferences.getString("tailAnchor", "no anchor data found");
            String headAnchor = sharedPreferences.getString("headAnchor", "no anchor data found");
            String lastGoodAnchor = sharedPreferences.getString("lastGoodAnchor", "no anchor data found");

            json.put("headAnchor", headAnchor);
            json.put("tailAnchor", tailAnchor);
            json.put("lastGoodAnchor", lastGoodAnchor);

        } catch (JSONException e) {
            Timber.e("formatTopLevel: " + e.toString());
        }
    }
}
