package com.drasatia.mylinx.send;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drasatia.mylinx.bluetooth.values.Anchor;
import com.drasatia.mylinx.data.MylinxApi;
import com.drasatia.mylinx.persistence.DbUploadStagingHelper;
import com.drasatia.mylinx.persistence.DbUploadStagingHelper.StagingData;
import com.drasatia.mylinx.persistence.LastGoodReadDbHelper;
import com.drasatia.mylinx.persistence.PersistenceSingleton;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

/**
 * Uploads staged JSON rows one at a time, oldest first, and retries failures with a growing delay.
 * The Context passed in must implement UploadResultNotifier.
 */
public class AutoUploader
{
    // ***********************************************************************
    // Public classes
    // ***********************************************************************

    public enum UploadResult
    {
        SUCCEEDED,
        /**
         * The row is deleted without retry, the same as on success, so its data is lost.
         */
        FAILED_DISCARD,
        /**
         * The row is kept and its timestamp refreshed, so it is tried again later.
         */
        FAILED_DO_RETRY,
    }

    public class StagingResult
    {
        String       deviceId;
        byte[]       lastGoodReadAnchor;
        int          id;                // Database ID of the record
        UploadResult uploadResult;
    }

    // ***********************************************************************
    // Public interfaces
    // ***********************************************************************

    public interface UploadResultNotifier
    {
        void uploadCompleted(Boolean success);
    }

    // ***********************************************************************
    // Private enums
    // ***********************************************************************

    private enum State
    {
        READY,
        UPLOADING,
        WAITING_FOR_RETRY,
        FAILED,
    }

    // ***********************************************************************
    // Public variables
    // ***********************************************************************

    // The results broadcast
    public static final String BROADCAST_UPLOAD_FINISHED
            = "com.drasatia.mylinx.send.AutoUploader.BROADCAST_UPLOAD_FINISHED";
    public static final String EXTRA_RESULT
            = "com.drasatia.mylinx.send.AutoUploader.EXTRA_RESULT";

    // ***********************************************************************
    // Private variables
    // ***********************************************************************

    private Context mContext;

    // Upload retry timer
    // Currently we always add RETRY_DELAY_INCREMENT to the current delay
    private static final long RETRY_DELAY_INCREMENT = 10000;
    /**
     * With a 10 s step, retries wait 10, 20 and 30 s; the fourth failure in a row gives up.
     */
    private static final long RETRY_DELAY_MAX       = 30000;

    // Field that holds the current state of the Uploader class
    private State mState = State.READY;

    /**
     * Reset to the first step after any row is finished and after the retry limit is hit.
     */
    private long              mRetryDelay      = RETRY_DELAY_INCREMENT;
    private CountDownTimer    mRetryDelayTimer = null;
    private UploadResultNotifier mUploadResultNotifier;

    // Async task
    UploadDataTask mUploadDataTask = null;

    // ***********************************************************************
    // Constructor
    // ***********************************************************************

    public AutoUploader(Context context)
    {
        this.mContext = context;
        // The context needs to implement this interface
        this.mUploadResultNotifier = (UploadResultNotifier) context;
    }

    // ***********************************************************************
    // Private methods
    // ***********************************************************************

    // Notifies the calling activity that we are done uploading
    private void uploadCompleted(Boolean success)
    {
        Intent completedIntent = new Intent(BROADCAST_UPLOAD_FINISHED);
        completedIntent.putExtra(EXTRA_RESULT, success);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(completedIntent);
        mUploadResultNotifier.uploadCompleted(success);
    }

    /**
     * Reads database and returns data ready for upload if any exist.
     * The purpose of this method is to decouple the database from the upload task.
     * When there is more data to upload, we create a new upload task.
     * @return A StagingData json and device ID that is ready to upload
     */
    public DbUploadStagingHelper.StagingData retrieveStagingDataForUpload()
    {
        Timber.d("retrieveStagingDataForUpload: ");
        // Returns null while an upload is in flight or a retry timer is pending, so a second
        // caller cannot start a parallel upload.
        if (mState == State.READY || mState == State.FAILED)
        {
            Timber.d("retrieveStagingDataForUpload: state " + mState + " ready for upload.");

            DbUploadStagingHelper.StagingData stagingData;
            SQLiteDatabase db = PersistenceSingleton.getInstance(mContext).getReadableDatabase();
            stagingData = DbUploadStagingHelper.getEarliestJson(db);
            // The database is closed straight after the read, so the upload task never holds it
            // open.
            PersistenceSingleton.getInstance(mContext).closeDatabase();
            if (stagingData != null)
            {
                Timber.d("retrieveStagingDataForUpload: New data for upload.");
                return stagingData;
            }
            else
            {
                Timber.d("retrieveStagingDataForUpload: Nothing to upload.");
                return null;
            }
        }
        Timber.d("retrieveStagingDataForUpload: state " + mState + " not ready for upload.");
        return null;
    }

    /**
     * Uploads the given staging data in a background task.
     */
    public void upload(DbUploadStagingHelper.StagingData stagingData)
    {
        Timber.d("upload: Starting new upload.");
        // Set before the task starts so retrieveStagingDataForUpload refuses new work until this
        // upload ends.
        mState = State.UPLOADING;
        mUploadDataTask = new UploadDataTask();
        mUploadDataTask.execute(stagingData);
    }

    /**
     * Called on main thread when upload completes.
     * Takes care of deleting successful rows, restarting upload if needed,
     * closing the database, and notifying the calling activity that upload is finished.
     * Always called on main thread.
     * @param staging Results of upload retained by StagingResult.
     */
    private void onUploadFinished(StagingResult staging)
    {
        Timber.d("onUploadFinished: Uploading completed");
        SQLiteDatabase dbWrite = PersistenceSingleton.getInstance(mContext).getWritableDatabase();
        // Both results finish the row; only FAILED_DO_RETRY keeps it for another attempt.
        if ((staging.uploadResult == UploadResult.SUCCEEDED) ||
                (staging.uploadResult == UploadResult.FAILED_DISCARD))
        {
            // Delete uploaded data all failed uploads that won't be recoverable
            Timber.d("onUploadFinished: deleting row: " + staging.id);
            DbUploadStagingHelper.delete(dbWrite, staging.id);
            // Save the anchor if successful and it is present
            if ((staging.uploadResult == UploadResult.SUCCEEDED) &&
                    (staging.lastGoodReadAnchor != null) &&
                    (staging.lastGoodReadAnchor.length == Anchor.ANCHOR_LENGTH) &&
                    (! TextUtils.isEmpty(staging.deviceId)))
            {
                Timber.d("onUploadFinished: Saving anchor from successful upload: " + new Anchor(staging.lastGoodReadAnchor).toString());
                LastGoodReadDbHelper.saveAnchor(dbWrite, staging.deviceId, staging.lastGoodReadAnchor);
            }
            else
            {
                Timber.d("onUploadFinished: no anchor to save.");
            }
            PersistenceSingleton.getInstance(mContext).closeDatabase();
            // The row is done with, so the retry delay value goes back to the start
            mRetryDelay = RETRY_DELAY_INCREMENT;
            // Must be READY before the next retrieve call, or it would return null and the queue
            // would stop.
            mState = State.READY;

            // Check if there are more rows with JSON to upload
            StagingData nextJson = retrieveStagingDataForUpload();
            if (nextJson != null)
            {
                // There was another row with json, upload again.
                upload(nextJson);
                Timber.d("onUploadFinished: More to upload, rerun upload");
            }
            else
            {
                // Otherwise, no rows were found with data to upload so we're done
                uploadCompleted(true);
                Timber.d("onUploadFinished: No more to upload, upload finished");
            }
        }
        else
        {
            // Otherwise the upload failed and will be retried at some later time.
            // The row to be uploaded is preserved by updating the timestamp in the row.
            Timber.d("onUploadFinished: Need to try again.");
            // The row is kept, and its timestamp is refreshed so that the order of the earliest
            // rows may change.
            DbUploadStagingHelper.updateTimestamp(dbWrite, staging.id);
            PersistenceSingleton.getInstance(mContext).closeDatabase();
            // Uses the delay from before the increment; the log below shows the next delay, not
            // this one.
            if (mRetryDelay <= RETRY_DELAY_MAX)
            {
                mState = State.WAITING_FOR_RETRY;
                final long delay = mRetryDelay;
                mRetryDelay += RETRY_DELAY_INCREMENT;
                Timber.d("onUploadFinished: will retry after " + (mRetryDelay / 1000) + "s.");
                // Interval equals the whole delay, so only onFinish does any work.
                mRetryDelayTimer = new CountDownTimer(delay, delay)
                {
                    @Override
                    public void onTick(long l)
                    {
                        // Do nothing on tick
                    }

                    @Override
                    public void onFinish()
                    {
                        Timber.d("onFinish: commencing upload retry.");
                        // Set to FAILED so retrieveStagingDataForUpload accepts the call;
                        // WAITING_FOR_RETRY would make it return null.
                        mState = State.FAILED;
                        StagingData retryJson = retrieveStagingDataForUpload();
                        if (retryJson != null)
                        {
                            upload(retryJson);
                            Timber.d("onUploadFinished: Retried upload");
                        }
                        else
                        {
                            uploadCompleted(false);
                            Timber.d("onUploadFinished: Retry upload but no data");
                        }
                    }
                };
                mRetryDelayTimer.start();
            }
            else
            {
                Timber.d("onUploadFinished: not trying again, too many consecutive failures.");
                // FAILED still allows a later call to retrieveStagingDataForUpload to start
                // uploading again.
                mState = State.FAILED;
                // Start the retry delay from the beginning for next time
                mRetryDelay = RETRY_DELAY_INCREMENT;

                uploadCompleted(false);
                Timber.d("onUploadFinished: Retry limit exceeded");
            }
        }
    }

    // ***********************************************************************
    // Public methods
    // ***********************************************************************

    public void cancelUpload()
    {
        if (mUploadDataTask != null)
        {
            mUploadDataTask.cancel(true);
            mUploadDataTask = null;
        }
        // A pending retry is dropped too, and the state freed, so a later upload can start.
        if (mRetryDelayTimer != null)
        {
            mRetryDelayTimer.cancel();
            mRetryDelayTimer = null;
        }
        mState = State.READY;
    }

    // ***********************************************************************
    // Private classes
    // ***********************************************************************

    /*************************************************************************/
    private class UploadDataTask extends AsyncTask<StagingData, Integer, StagingResult>
    {
        /**
         * Used for both the connect and the read timeout, so one request can take up to about two
         * minutes.
         */
        private static final int TIMEOUT_MS = 60000;

        @Override
        protected StagingResult doInBackground(StagingData... stagingData)
        {
            Timber.d("doInBackground: ");

            // Post the data in the background and record the result
            UploadResult uploadResult = postData(stagingData[0].json);

            // Pack the result into an object so we can use it in the main thread on upload complete.
            StagingResult result = new StagingResult();
            result.deviceId = stagingData[0].deviceId;
            result.uploadResult = uploadResult;
            result.id = stagingData[0].id;
            result.lastGoodReadAnchor = stagingData[0].lastGoodReadAnchor;

            // This result is passed to the onPostExecute method which always runs on the main thread.
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            Timber.d("onProgressUpdate: " + progress);
        }

        /**
         * NOTE: This method always runs on the main thread
         */
        @Override
        protected void onPostExecute(StagingResult result)
        {
            // Do the rest of stuff in the main thread
            Timber.d("onPostExecute: result: " + result);
            onUploadFinished(result);
        }

        public UploadResult postData(final String body)
        {
            //  This method runs on a separate thread

            URL url;
            try
            {
                url = new URL(MylinxApi.getDataUploadURL(mContext));
            }
            catch (MalformedURLException ex)
            {
                Timber.d("postData: Malformed URL");
                // A bad URL will not fix itself, so the row is dropped instead of retried.
                return UploadResult.FAILED_DISCARD;
            }
            HttpURLConnection connection;
            try
            {
                connection = (HttpURLConnection) url.openConnection();
            }
            catch (IOException e)
            {
                Timber.e("postData: IOException opening connection." + e.toString());
                // A network error may pass, so the row is kept.
                return UploadResult.FAILED_DO_RETRY;
            }
            try
            {
                connection.setRequestMethod("POST");
            }
            catch (ProtocolException e)
            {
                Timber.e("postData: exception setting POST method. " + e.toString());
                return UploadResult.FAILED_DISCARD;
            }
            connection.setRequestProperty(MylinxApi.getHeaderKey(mContext), MylinxApi.getHeaderValue(mContext));
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            connection.setDoOutput(true);
            DataOutputStream bodyOut;
            try
            {
                bodyOut = new DataOutputStream(connection.getOutputStream());
                bodyOut.write(body.getBytes(StandardCharsets.UTF_8));
                bodyOut.flush();
                bodyOut.close();
            }
            catch (IOException e)
            {
                Timber.e("postData: Failed to write data. " + e.toString());
                connection.disconnect();
                return UploadResult.FAILED_DO_RETRY;
            }
            int responseCode;
            try
            {
                responseCode = connection.getResponseCode();
                Timber.d("postData: responseCode: " + responseCode);
            }
            catch (IOException e)
            {
                Timber.e("postData: getting response code: " + e.toString());
                connection.disconnect();
                return UploadResult.FAILED_DO_RETRY;
            }

            // Integer division groups codes by class, e.g. 503 / 100 = 5.
            switch (responseCode / 100)
            {
                // 100's don't make sense
                case 1:
                {
                    // flush the response just in case
                    Timber.e("postData: " + readErrorStream(connection));
                    connection.disconnect();
                    return UploadResult.FAILED_DISCARD;
                }
                // 200's are a success
                case 2:
                {
                    Timber.d("postData: Success, response: " + readInputStream(connection));
                    connection.disconnect();
                    return UploadResult.SUCCEEDED;
                }
                // 300's are follow-up actions which don't make sense
                case 3:
                {
                    // flush the response just in case
                    Timber.e("postData: " + readErrorStream(connection));
                    connection.disconnect();
                    return UploadResult.FAILED_DISCARD;
                }
                // 400's are client errors; only 404 is retried
                case 4:
                {
                    Timber.e("postData: " + readErrorStream(connection));
                    // A 404 is kept for retry, since the endpoint may come back; every other 4xx
                    // drops the row.
                    if (responseCode == 404) {
                        connection.disconnect();
                        return UploadResult.FAILED_DO_RETRY;
                    } else {
                        connection.disconnect();
                        return UploadResult.FAILED_DISCARD;
                    }
                }
                // 500's are server errors which we can try again with hope
                case 5:
                {
                    Timber.e("postData: " + readErrorStream(connection));
                    connection.disconnect();
                    return UploadResult.FAILED_DO_RETRY;
                }
                default:
                {
                    Timber.e("postData: " + readErrorStream(connection));
                    connection.disconnect();
                    return UploadResult.FAILED_DISCARD;
                }
            } // switch

        } // public UploadResult postData(String body)

        private String readErrorStream(HttpURLConnection connection)
        {
            // getErrorStream can return null when the server sent no error body.
            InputStream errorStream = new BufferedInputStream(connection.getErrorStream());
            String response = readStream(errorStream);
            try
            {
                errorStream.close();
            }
            catch (IOException ex)
            {
                Timber.e("readErrorStream: when closing" + ex.toString());
            }
            return response;
        }

        private String readInputStream(HttpURLConnection connection)
        {
            InputStream inputStream;
            try
            {
                inputStream = connection.getInputStream();
            }
            catch (IOException ex)
            {
                Timber.e("readInputStream: " + ex.toString());
                return null;
            }
            InputStream inputStreamBuffered = new BufferedInputStream(inputStream);
            String response = readStream(inputStreamBuffered);
            try
            {
                inputStreamBuffered.close();
            }
            catch (IOException ex)
            {
                Timber.e("readInputStream: when closing bufferedIn: " + ex.toString());
            }
            try
            {
                inputStream.close();
            }
            catch (IOException ex)
            {
                Timber.e("readInputStream: when closing in: " + ex.toString());
            }
            return response;
        }

        private String readStream(InputStream stream)
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            StringBuilder response = new StringBuilder();
            String line;
            try
            {
                // Line breaks are removed, so a multi-line body comes back as one line.
                while ((line = reader.readLine()) != null)
                {
                    response.append(line);
                }
            }
            catch (IOException e)
            {
                Timber.d("readStream: error reading line.");
                return null;
            }

            try
            {
                // Closing here also closes the stream the caller closes again later; those later
                // close errors are only logged.
                stream.close();
            }
            catch (IOException e)
            {
                Timber.d("readStream: error closing stream.");
                return null;
            }
            String responseStr = response.toString();
            Timber.d("readStream: response: " + responseStr);
            return responseStr;
        } // private String readStream(InputStream stream)
    };


}
