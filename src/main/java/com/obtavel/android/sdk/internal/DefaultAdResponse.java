/*
 * Mutable result of one ad request, filled by DefaultRequestHandler and read by the response
 * handlers. A null error code marks success, in which case the body and tracking URLs are set. On
 * failure the error code is set, and for internal errors the exception as well. The request URL is
 * set first on every path, so handlers can log it and derive the origin for loading the HTML.
 */
package com.obtavel.android.sdk.internal;

import com.obtavel.android.sdk.ObtaVelErrorCode;

public final class DefaultAdResponse implements AdResponse {
    private String clickTrackingUrl;
    private ObtaVelErrorCode errorCode;
    private Throwable exception;
    private String impressionTrackingUrl;
    private String response;
    private String url;

    public final String getResponse() {
        return this.response;
    }

    public final void setResponse(String response) {
        this.response = response;
    }

    public final String getClickTrackingUrl() {
        return this.clickTrackingUrl;
    }

    public final void setClickTrackingUrl(String clickTrackingUrl) {
        this.clickTrackingUrl = clickTrackingUrl;
    }

    public final String getImpressionTrackingUrl() {
        return this.impressionTrackingUrl;
    }

    public final void setImpressionTrackingUrl(String impressionTrackingUrl) {
        this.impressionTrackingUrl = impressionTrackingUrl;
    }

    public final Throwable getException() {
        return this.exception;
    }

    public final void setException(Throwable exception) {
        this.exception = exception;
    }

    public final ObtaVelErrorCode getErrorCode() {
        return this.errorCode;
    }

    public final void setErrorCode(ObtaVelErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public final String getURL() {
        return this.url;
    }

    public final void setURL(String url) {
        this.url = url;
    }
}
