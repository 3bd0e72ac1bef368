/*
 * Read-only result of one ad request handed to an AdResponseHandler; success and error values
 * share one object.
 */
package com.obtavel.android.sdk.internal;

import com.obtavel.android.sdk.ObtaVelErrorCode;

/**
 * Outcome of an ad request: the creative and its tracking urls, or the error.
 */
public interface AdResponse {
    String getResponse();

    String getClickTrackingUrl();

    String getImpressionTrackingUrl();

    /**
     * Set when the request failed.
     */
    Throwable getException();

    ObtaVelErrorCode getErrorCode();

    String getURL();
}
