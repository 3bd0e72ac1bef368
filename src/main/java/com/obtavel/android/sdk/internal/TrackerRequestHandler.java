/*
 * Sends a request to a tracking URL on a background thread and reports the outcome on the main
 * thread. doInBackground connects with the given user agent, reads the whole body as text, and
 * always closes the stream and disconnects. Any exception is kept in a field of the task, and
 * onPostExecute hands either that error or the body to the handler.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class handles tracking urls.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class TrackerRequestHandler {
    /**
     * Track the provided URL with the provided user agent.
     *
     * @param url url to track
     * @param userAgent user agent provided
     * @param responseHandler handler notified of the tracking result
     **/
    public static void track(final String url, final String userAgent, final TrackerResponseHandler
            responseHandler) {
        // THREAD_POOL_EXECUTOR lets several tracking calls run in parallel instead of queuing on
        // AsyncTask's serial default executor.
        new AsyncTask<String, Void, String>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs strictly
            // afterwards.
            private Exception trackerError;

            @Override
            protected String doInBackground(String... urls) {
                String result = null;
                String url = urls[0];
                HttpURLConnection urlConnection = null;
                BufferedInputStream bufferedInputStream = null;

                try {
                    // A malformed URL or a failed connection throws here and is caught below,
                    // leaving the result null.
                    urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url)
                            .openConnection());
                    urlConnection.setRequestProperty("User-Agent", userAgent);
                    bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                    // Reads in 8192-byte chunks and decodes each chunk as UTF-8 on its own before
                    // appending it.
                    StringBuilder responseText = new StringBuilder(8192);
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = bufferedInputStream.read(buffer)) != -1) {
                        responseText.append(new String(buffer, 0, read, "UTF-8"));
                    }
                    result = responseText.toString();
                } catch (final Exception exception) {
                    trackerError = exception;
                } finally {
                    // Errors while closing are ignored so that disconnect still runs.
                    try {
                        if (bufferedInputStream != null) {
                            bufferedInputStream.close();
                        }
                    } catch (Exception e) {
                    }

                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(String responseText) {
                // result is assigned last in the try, so a failure leaves it null and only one of
                // the two callbacks ever fires; with a null handler the outcome is dropped.
                if (trackerError != null && responseHandler != null) {
                    responseHandler.processTrackerError(trackerError);
                }
                if (responseText != null && responseHandler != null) {
                    responseHandler.processTrackerResponse(responseText);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
}
