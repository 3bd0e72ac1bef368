// Stand-in for the AppLovin SDK: starts nothing, as no ad is served.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static final AppLovinSdk instance = new AppLovinSdk();

    public static AppLovinSdk getInstance(Context context) {
        return instance;
    }

    /**
     * Does nothing, where AppLovin starts its SDK.
     */
    public static void initializeSdk(Context context) {
    }

    public void setMediationProvider(String mediationProvider) {
    }

    public void setUserIdentifier(String userIdentifier) {
    }
}
