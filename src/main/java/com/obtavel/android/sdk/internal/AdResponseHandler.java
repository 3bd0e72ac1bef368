/*
 * Receives an ad request's AdResponse, through processResponse or processError.
 */
package com.obtavel.android.sdk.internal;

public interface AdResponseHandler {
    void processResponse(AdResponse adResponse);

    void processError(AdResponse adResponse);
}
