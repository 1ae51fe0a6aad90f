/*
 * Collects time-series sections into a JSON array for upload and remembers the anchor bytes passed
 * to fill. Each section becomes an object holding its Base64 packet bytes, slot, start and end.
 * fill appends to the array, so sections pile up across calls until clear empties it and forgets
 * the anchor.
 */
package com.drasatia.mylinx.send;

import android.util.Base64;

import com.drasatia.mylinx.bluetooth.readers.timeseries.Section;
import com.drasatia.mylinx.bluetooth.values.Anchor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

//This class formats Time Series data for transmission.

public class TimeSeriesPayload {
    private static final String TAG = "TimeSeriesPayload";

    private static final String PROPERTY_SLOT = "slot";
    private static final String PROPERTY_START = "start";
    private static final String PROPERTY_END = "end";
    private static final String PROPERTY_SECTION = "section";

    public JSONArray json = new JSONArray();
    private byte[] mLastGoodReadAnchor = null;

    public void clear() {
        json = new JSONArray();
        mLastGoodReadAnchor = null;
    }

    /**
     * A null anchor, or one whose length differs from Anchor.ANCHOR_LENGTH, is ignored and any
     * earlier anchor is kept. A good one is stored by reference, so later changes to the caller's
     * array show through getLastGoodReadAnchor.
     */
    public void fill(List<Section> timeSeries, byte[] lastGoodAnchor) {
        if (lastGoodAnchor != null && lastGoodAnchor.length == Anchor.ANCHOR_LENGTH)
            mLastGoodReadAnchor = lastGoodAnchor;

        try {
            for (Section section : timeSeries) {
                JSONObject j = new JSONObject();
                // NO_WRAP keeps the Base64 text on one line with no newline characters inside the
                // JSON string.
                String sectionString = Base64
                        .encodeToString(section.packetData, Base64.NO_WRAP);
                j.put(PROPERTY_SECTION, sectionString);
                j.put(PROPERTY_SLOT, section.slot);
                j.put(PROPERTY_START, section.start);
                j.put(PROPERTY_END, section.end);
                json.put(j);
            }
        } catch (JSONException e) {
            Timber.e("fill: " + e.toString());
        }
    }

    public byte[] getLastGoodReadAnchor() {
        return mLastGoodReadAnchor;
    }
}
