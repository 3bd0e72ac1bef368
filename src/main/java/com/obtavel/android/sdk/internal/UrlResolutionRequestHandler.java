/*
 * Follows HTTP redirects by hand on a background thread to find the URL a link finally lands on.
 * Each hop opens a connection with automatic redirects off, reads the status and, for a 3xx, takes
 * the Location header resolved against the current URL. The walk ends on a non-3xx status, a
 * missing Location, a next hop that IntentUtil.isHttpUrl rejects, or MAX_REDIRECTS attempts, and
 * the last URL requested is the result. On the main thread a result goes to
 * processUrlResolutionResponse, while a null result or a cancellation goes to
 * processUrlResolutionError.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.obtavel.android.sdk.internal.util.IntentUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class resolves redirected URL To their final form.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class UrlResolutionRequestHandler {

    /**
     * Avoid infinite loop.
     */
    private static final int MAX_REDIRECTS = 10;

    /**
     * Resolve the URL by consecutively following the redirects.
     *
     * @param url to be resolved
     * @param urlResolutionResponseHandler handler for the response
     */
    public static void resolve(final String url, final UrlResolutionResponseHandler
            urlResolutionResponseHandler) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... urls) {
                String result = null;
                // Null or empty arguments return null, which onPostExecute routes to the error
                // callback.
                if (urls != null && urls.length != 0) {
                    String uncheckedUrl = urls[0], prevUrl = null;
                    // The counter counts attempts, including ones that threw; with MAX_REDIRECTS
                    // of 10, a 12-hop chain stops after 10 requests and returns the tenth URL
                    // requested.
                    for (int redirects = 0; uncheckedUrl != null && redirects < MAX_REDIRECTS; redirects++) {
                        // When the very first URL fails this check, prevUrl is still null and the
                        // result is null.
                        if (!IntentUtil.isHttpUrl(uncheckedUrl)) {
                            result = prevUrl;
                            break;
                        }
                        prevUrl = uncheckedUrl;
                        HttpURLConnection urlConnection = null;
                        try {
                            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new
                                    URL(uncheckedUrl).openConnection());
                            // Automatic redirects are off so every Location can be inspected and
                            // counted here.
                            urlConnection.setInstanceFollowRedirects(false);
                            int responseCode = urlConnection.getResponseCode();
                            // Statuses 300 to 399 count as redirects; a relative Location such as
                            // "/next" is resolved against the scheme and host of the URL just
                            // requested.
                            if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE &&
                                    responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                                String location = urlConnection.getHeaderField("Location");
                                // A null or deep-link Location is kept as is; null ends the loop
                                // with the current URL as the result, and a deep link fails the
                                // http check on the next pass.
                                uncheckedUrl = location == null || IntentUtil.isDeepLinkUrl(location) ? location
                                        : new URL(new URL(prevUrl), location).toString();
                            } else {
                                // Any other status, such as 200 or 404, means the current URL is
                                // final.
                                uncheckedUrl = null;
                            }
                        } catch (IOException e) {
                            // The same URL is tried again on the next iteration.
                        } finally {
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                    result = prevUrl;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String url) {
                super.onPostExecute(url);
                // A null result is routed through onCancelled, so every failure reaches
                // processUrlResolutionError; the handler must therefore be non-null.
                if (super.isCancelled() || url == null) {
                    onCancelled();
                } else {
                    urlResolutionResponseHandler.processUrlResolutionResponse(url);
                }
            }

            @Override
            protected void onCancelled() {
                // Runs both for real task cancellation and for a null result redirected here from
                // onPostExecute.
                super.onCancelled();
                urlResolutionResponseHandler.processUrlResolutionError();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
}
