// Stand-in for the AppLovin SDK's MaxRewardedAd: every load and display fails, so no ad is ever ready.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final String adUnitId;
    private MaxRewardedAdListener listener;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    /**
     * Fails at once on the caller's thread; AppLovin loads in the background and can succeed.
     */
    public void loadAd() {
        listener.onAdLoadFailed(adUnitId, new MaxError());
    }

    public boolean isReady() {
        return false;
    }

    /**
     * Always reports a display failure; AppLovin shows a loaded ad.
     */
    public void showAd(String placement) {
        listener.onAdDisplayFailed(new MaxAd(placement), new MaxError());
    }
}
