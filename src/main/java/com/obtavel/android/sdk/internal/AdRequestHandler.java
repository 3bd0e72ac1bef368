/*
 * Runs one ad request off the main thread. doInBackground asks the URL builder for a fresh URL and
 * passes it, with the first request-data item, to the subclass's httpGet. onPostExecute then
 * routes the result to the response handler: a null error code counts as success, and any other
 * code goes to processError.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.os.AsyncTask;

@TargetApi(3)
public abstract class AdRequestHandler extends AsyncTask {
    private AdResponseHandler adResponseHandler;
    private AdRequestUrlBuilder adRequestUrlBuilder;

    public AdRequestHandler(AdRequestUrlBuilder adRequestUrlBuilder, AdResponseHandler adResponseHandler) {
        this.adRequestUrlBuilder = adRequestUrlBuilder;
        this.adResponseHandler = adResponseHandler;
    }

    protected final AdResponseHandler getResponseHandler() {
        return adResponseHandler;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // execute must be called with a RequestData array. With an empty array no request is made
        // and null is passed on to onPostExecute.
        RequestData[] requestDataArray = (RequestData[])params;
        AdResponse adResponse = null;
        if (requestDataArray.length > 0) {
            adResponse = httpGet(requestDataArray[0], adRequestUrlBuilder.getAdRequestUrl());
        }
        return adResponse;
    }

    public abstract AdResponse httpGet(RequestData requestData, String url);

    @Override
    protected void onPostExecute(Object obj) {
        AdResponse adResponse = (AdResponse)obj;
        if (adResponseHandler != null && adResponse.getErrorCode() == null) {
            adResponseHandler.processResponse(adResponse);
        } else if (adResponseHandler != null) {
            adResponseHandler.processError(adResponse);
        }
    }
}
