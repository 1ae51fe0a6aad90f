package com.drasatia.mylinx.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.data.MylinxApi;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DistributorInfoIntentService extends IntentService
{
	private static final String TAG = "DistributorInfo";

	private static final String DISTRIBUTOR_CODE_PROPERTY = "DealerCode";

	private static final int TIMEOUT_MS = 60000;

	// TODO: Rename actions, choose action names that describe tasks that this
	// IntentService can perform, e.g. ACTION_FETCH_NEW_ITEMS
	private static final String ACTION_LOOKUP = "com.drasatia.mylinx.services.DistributorInfoIntentService.action.LOOKUP";
	private static final String ACTION_BAZ = "com.drasatia.mylinx.services.action.BAZ";

	// TODO: Rename parameters
	private static final String EXTRA_EMAIL = "com.drasatia.mylinx.services.DistributorInfoIntentService.extra.EMAIL";
	private static final String EXTRA_PARAM2 = "com.drasatia.mylinx.services.extra.PARAM2";

	public DistributorInfoIntentService()
	{
		super("DistributorInfoIntentService");
	}

	/**
	 * Starts this service to perform action Lookup with the given e-mail. If
	 * the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	// TODO: Customize helper method
	public static void startActionLookup(Context context, String email)
	{
		Intent intent = new Intent(context, DistributorInfoIntentService.class);
		intent.setAction(ACTION_LOOKUP);
		intent.putExtra(EXTRA_EMAIL, email);
		context.startService(intent);
	}

	/**
	 * Starts this service to perform action Baz with the given parameters. If
	 * the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	// TODO: Customize helper method
	public static void startActionBaz(Context context, String param1, String param2)
	{
		Intent intent = new Intent(context, DistributorInfoIntentService.class);
		intent.setAction(ACTION_BAZ);
		intent.putExtra(EXTRA_PARAM2, param2);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// A null action would throw NullPointerException from the string switch; only the
			// intent itself is null-checked.
			switch (action)
			{
				case ACTION_LOOKUP:
				{
					final String email = intent.getStringExtra(EXTRA_EMAIL);
					handleActionLookup(email);
					break;
				}

				// Baz intents land here too, since only Lookup is dispatched.
				default:
				{
					Timber.e("onHandleIntent: action not recognised.");
				}
			}
		}
	}

	/**
	 * Stores the DealerCode string from a JSON object into default preferences; malformed JSON or
	 * a missing key is logged and nothing is written.
	 */
	private void decodeDistributorResponse(String response)
	{
		JSONObject jObj;

		try
		{
			jObj = new JSONObject(response);
		}
		catch (JSONException e)
		{
			Timber.e("decodeDistributorResponse: " + e.toString());
			return;
		}

		String code = null;

		try
		{
			// getString throws rather than returning null when the key is absent, so the later
			// null check never fails.
			code = jObj.getString(DISTRIBUTOR_CODE_PROPERTY);
		}
		catch (JSONException e)
		{
			Timber.e("decodeDistributorResponse: " + e.toString());
			return;
		}

		if (code != null)
		{
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefsEd = prefs.edit();

			prefsEd.putString(this.getString(R.string.pref_key_distributor_id), code);

			// commit writes synchronously, which is acceptable on this worker thread and means the
			// value is saved before the service moves on.
			prefsEd.commit();

			Timber.d("decodeDistributorResponse: saved code: " + code);
		}
	}

	/**
	 * Joins all lines with no separators, so newlines in the body are dropped; a read error keeps
	 * whatever was read so far and still decodes it.
	 */
	private void readStream(InputStream is)
	{
		// The reader uses the platform default charset, not the response's declared one.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		StringBuilder sb = new StringBuilder();
		String line = null;

		try
		{
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
			}
		}
		catch (IOException e)
		{
			Timber.d("readStream: error reading line.");
		}

		try
		{
			is.close();
		}
		catch (IOException e)
		{
			Timber.d("readStream: error closing stream.");
		}

		String response = sb.toString();

		Timber.d("readStream: response: " + response);

		if (response != null)
		{
			decodeDistributorResponse(response);
		}
	}

	/**
	 * Handle action Lookup in the provided background thread with the provided
	 * e-mail.
	 */
	private void handleActionLookup(String email)
	{

		// A missing extra would otherwise fail inside URLEncoder.encode.
		if (email == null)
		{
			Timber.e("handleActionLookup: email was null.");
			return;
		}

		Timber.d("handleActionLookup: with email: " + email);

		String encodedEmail;

		try
		{
			encodedEmail = URLEncoder.encode(email,"utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Timber.e("handleActionLookup: when encoding email: "
								     + e.toString());
			return;
		}

		// The dealer URL is a format string with one %s placeholder for the encoded e-mail.
		String urlString =
			String.format(MylinxApi.getDealerURL(this), encodedEmail);

		Timber.d("handleActionLookup: path: \"" + urlString + "\"");

		URL url;

		try
		{
			url = new URL(urlString);
		}
		catch (MalformedURLException e)
		{
			Timber.d("handleActionLookup: Malformed URL");
			return;
		}

		HttpURLConnection urlConnection;

		try
		{
			urlConnection = (HttpURLConnection) url.openConnection();
		}
		catch (IOException e)
		{
			Timber.d("handleActionLookup: IOException opening connection.");
			return;
		}

		// The header must be set before getInputStream, which sends the request.
		urlConnection.setRequestProperty(MylinxApi.getHeaderKey(this),
						 MylinxApi.getHeaderValue(this));

		// Both timeouts are 60 s, so a stalled lookup can hold the single worker thread, and any
		// queued intents, for up to a minute per phase.
		urlConnection.setConnectTimeout(TIMEOUT_MS);
		urlConnection.setReadTimeout(TIMEOUT_MS);

		try
		{
			// A non-2xx status makes getInputStream throw IOException, so error bodies are never
			// decoded.
			readStream(new BufferedInputStream(urlConnection.getInputStream()));
		}
		catch (IOException e)
		{
			Timber.d("postData: IOException getting input stream. "
				       + e.toString());
		}
		finally
		{
			// Runs on success and failure so the connection is always released.
			urlConnection.disconnect();
		}

	}

	/**
	 * Handle action Baz in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionBaz(String param1, String param2)
	{
		// TODO: Handle action Baz
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
