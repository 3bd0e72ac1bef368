/*
 * Receives the outcome of a tracker request: the response text when it succeeds, or the error
 * thrown when it fails.
 */
package com.obtavel.android.sdk.internal;

public interface TrackerResponseHandler {
    void processTrackerResponse(String response);

    void processTrackerError(Throwable error);
}
