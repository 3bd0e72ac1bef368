// Stand-in for the Tapdaq SDK: initialises and keeps its settings, but every video load fails.
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;
import com.tapdaq.sdk.network.TMServiceClient;

public class Tapdaq {
    private static final Tapdaq instance = new Tapdaq();

    private TapdaqConfig config = new TapdaqConfig();
    private TDState state = TDState.NOT_INITIALISED;

    public static Tapdaq getInstance() {
        return instance;
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    public void initialize(Activity activity, String appId, String clientKey, TapdaqConfig config, TMInitListener listener) {
        TMServiceClient.appId = appId;
        TMServiceClient.clientKey = clientKey;
        this.config = config;
        state = TDState.INITIALISED;
        listener.didInitialise();
    }

    public void setUserId(Context context, String userId) {
        config.setUserId(userId);
    }

    public void loadRewardedVideo(Activity activity, String tag, TMAdListener listener) {
        listener.didFailToLoad(new TMAdError());
    }

    /**
     * An empty body here, so no video plays and the listener hears nothing, unlike the SDK, which
     * plays a loaded rewarded video and reports to the listener.
     */
    public void showRewardedVideo(Activity activity, String tag, String userId, TMAdListener listener) {
    }

    public TDState getState() {
        return state;
    }

    public TapdaqConfig config() {
        return config;
    }

    public STATUS isUserSubjectToGDPR(Context context) {
        return config.userSubjectToGDPR;
    }

    public void setUserSubjectToGDPR(Context context, STATUS status) {
        config.setUserSubjectToGDPR(status);
    }
}
