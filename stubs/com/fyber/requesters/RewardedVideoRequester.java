// Stand-in for the Fyber SDK's rewarded video requester: every request answers that no ad is available.
package com.fyber.requesters;

import android.content.Context;

import com.fyber.ads.AdFormat;

public class RewardedVideoRequester {
    private final RequestCallback callback;

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public RewardedVideoRequester notifyUserOnCompletion(boolean notifyUser) {
        return this;
    }

    /**
     * Answers no ad at once inside this call, where the SDK asks its servers and answers later.
     */
    public void request(Context context) {
        callback.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
    }
}
