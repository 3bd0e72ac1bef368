/*
 * Performs the blocking HTTP GET for an ad on AdRequestHandler's background thread and turns
 * ordinary outcomes into a DefaultAdResponse instead of throwing. The connection is wrapped by
 * Firebase Performance instrumentation and sends the device user agent. The body is read as UTF-8
 * text, together with two tracking headers. A non-200 status gives SERVER_ERROR, an exception
 * gives INTERNAL_ERROR with the exception attached, and an empty body on an otherwise good request
 * gives NO_FILL.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.obtavel.android.sdk.ObtaVelErrorCode;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@TargetApi(9)
public final class DefaultRequestHandler extends AdRequestHandler {
    public DefaultRequestHandler(AdRequestUrlBuilder adRequestUrlBuilder, AdResponseHandler adResponseHandler) {
        super(adRequestUrlBuilder, adResponseHandler);
    }

    public final AdResponse httpGet(RequestData requestData, String url) {
        String clickThroughUrl = null;
        DefaultAdResponse defaultAdResponse = new DefaultAdResponse();
        defaultAdResponse.setURL(url);
        String impressionTrackingUrl = null;
        StringBuilder sb = new StringBuilder();
        boolean failed = false;
        HttpURLConnection httpURLConnection = null;
        BufferedInputStream bufferedIn = null;
        try {
            httpURLConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            httpURLConnection.setRequestProperty("User-Agent", requestData.getUserAgent());
            // Both timeouts are ten seconds. A slow server surfaces as an exception and therefore
            // as INTERNAL_ERROR.
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(10000);
            bufferedIn = new BufferedInputStream(httpURLConnection.getInputStream());
            // With status 200 but no response handler the body is never read, so the empty text
            // below turns the result into NO_FILL.
            if (httpURLConnection.getResponseCode() == 200 && getResponseHandler() != null) {
                clickThroughUrl = httpURLConnection.getHeaderField("X-Clickthrough");
                impressionTrackingUrl = httpURLConnection.getHeaderField("X-Imptracker");
                byte[] buffer = new byte[8092];
                while (true) {
                    int read = bufferedIn.read(buffer);
                    // Zero-length reads are skipped; the loop ends only at end of stream.
                    if (read == -1) {
                        break;
                    } else if (read > 0) {
                        sb.append(new String(buffer, 0, read, "utf-8"));
                    }
                }
            } else if (httpURLConnection.getResponseCode() != 200) {
                defaultAdResponse.setErrorCode(ObtaVelErrorCode.SERVER_ERROR);
                failed = true;
            }
            // The stream and the connection are released here on the normal path and on each
            // failure path below, so no branch leaves the connection open.
            try {
                bufferedIn.close();
            } catch (Exception ignored) {
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        } catch (Exception exception) {
            try {
                defaultAdResponse.setException(exception);
                defaultAdResponse.setErrorCode(ObtaVelErrorCode.INTERNAL_ERROR);
                failed = true;
                if (bufferedIn != null) {
                    try {
                        bufferedIn.close();
                    } catch (Exception ignored) {
                    }
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            } catch (Throwable throwable) {
                if (bufferedIn != null) {
                    try {
                        bufferedIn.close();
                    } catch (Exception ignored) {
                    }
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                throw throwable;
            }
        } catch (Error error) {
            if (bufferedIn != null) {
                try {
                    bufferedIn.close();
                } catch (Exception ignored) {
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            throw error;
        }
        // The trimmed text decides the outcome: a body of only whitespace counts as empty. An
        // earlier failure keeps its own error code instead of becoming NO_FILL.
        String trim = sb.toString().trim();
        if (trim == null || trim.isEmpty()) {
            if (!failed) {
                defaultAdResponse.setErrorCode(ObtaVelErrorCode.NO_FILL);
            }
        } else {
            // Tracking URLs are stored only when a body exists. Headers that were absent stay
            // null.
            defaultAdResponse.setResponse(trim);
            defaultAdResponse.setClickTrackingUrl(clickThroughUrl);
            defaultAdResponse.setImpressionTrackingUrl(impressionTrackingUrl);
        }
        return defaultAdResponse;
    }
}
