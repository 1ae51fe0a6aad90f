/*
 * Collects event log entries as a JSON array of objects, each pairing a type byte with a log
 * string.
 */
package com.drasatia.mylinx.send;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class EventLogPayload
{
    private static final String TAG = EventLogPayload.class.getSimpleName();

    private static final String PROPERTY_TYPE = "type";
    private static final String PROPERTY_LOG  = "log";

    public JSONArray json = new JSONArray();

    public void clear()
    {
        // A new array replaces the old one, so an array reference taken earlier keeps its entries.
        json = new JSONArray();
    }

    public void add(byte type, String log)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put(PROPERTY_TYPE, type);
            jsonObject.put(PROPERTY_LOG, log);

            // The object is appended only after both properties are set; on a JSON error the entry
            // is logged and skipped.
            json.put(jsonObject);
        }
        catch (JSONException e)
        {
            Timber.e("fill: " + e.toString());
        }
    }

}
