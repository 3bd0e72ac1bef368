/*
 * Receives the result of resolving a url: the resolved url, or a bare error call that carries no
 * detail.
 */
package com.obtavel.android.sdk.internal;

public interface UrlResolutionResponseHandler {
    void processUrlResolutionResponse(String url);

    void processUrlResolutionError();
}
