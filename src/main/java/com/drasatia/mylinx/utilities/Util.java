/*
 * Static helpers for user feedback and job checks: snackbars with a dismiss action, raw HTML
 * resources shown in a WebView, toasts that also log a warning, and a search of pending
 * JobScheduler jobs by id. The methods share no state and need no call order.
 */
package com.drasatia.mylinx.utilities;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.data.DataHelper;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import timber.log.Timber;

/**
 * A class of utilities that are shared throughout the app.
 *
 * Includes:
 *  * Show a snackbar
 *  * Load and display html resources
 *  * Show a toast
 *
 */
public class Util
{
	public static Snackbar makeSnackbar(Context cntxt, View v, String msg)
	{
		final Snackbar snackBar = Snackbar.make(v,
				msg,
				Snackbar.LENGTH_LONG);

		// The listener dismisses the very snackbar it is attached to, which is why snackBar is
		// final, so the anonymous class can capture it.
		snackBar.setAction(cntxt.getString(R.string.common_snackbar_dismiss),
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						snackBar.dismiss();
					}
				});

		return snackBar;
	}

	public static Snackbar makeSnackbar(Context cntxt, View v, int msgId)
	{
		final Snackbar snackBar = Snackbar.make(v,
				msgId,
				Snackbar.LENGTH_LONG);

		snackBar.setAction(cntxt.getString(R.string.common_snackbar_dismiss),
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						snackBar.dismiss();
					}
				});

		return snackBar;
	}

	public static void loadHtml(WebView wv, String assetName, Resources rsrs,
								Context cntxt)
	{
		if(wv == null)
		{
			return;
		}

		// assetName is resolved at run time as a resource name in the raw folder of this app's
		// package.
		int id = rsrs.getIdentifier(assetName, "raw",
				cntxt.getPackageName());

		InputStream is;
		String html;

		try
		{
			is = rsrs.openRawResource(id);
			html = DataHelper.stringFromInputStream(is);
			is.close();
		}
		catch(IOException e)
		{
			Timber.e("loadHtml: IOException. " + e.toString());
			return;
		}

		// The asset base URL lets relative links in the HTML resolve against the app's assets
		// folder.
		wv.loadDataWithBaseURL("file:///android_asset/", html,
				"text/html", "utf-8", null);
	}

	public static void showToast(Context context, String msg)
	{
		// Toast.makeText needs a Looper on the calling thread, so preparing one lets this run from
		// a background thread that has none.
		if (Looper.myLooper() == null)
			Looper.prepare();
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		Timber.w(msg);
	}

	public static Boolean isJobRunningOrQueued(Context context, int jobID)
	{
		JobScheduler jobScheduler = (JobScheduler)context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if(jobScheduler!=null){
			List<JobInfo> listJobInfo = jobScheduler.getAllPendingJobs();
			// Returns true on the first pending job whose id matches, and false when the scheduler
			// is missing or no id matches.
			if(!listJobInfo.isEmpty()){
				for(JobInfo job: listJobInfo){
					if(job.getId() == jobID){
						return true;
					}
				}
			}
		}
		return false;
	}
}
