// Stand-in for the Chartboost SDK: starts nothing and caches no video, as no ad is served.
package com.chartboost.sdk;

import android.app.Activity;

/**
 * Every call here does nothing; Chartboost's start, cache and show ads.
 */
public class Chartboost {
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
    }

    public static void setAutoCacheAds(boolean autoCache) {
    }

    public static void onCreate(Activity activity) {
    }

    public static void cacheRewardedVideo(String location) {
    }

    public static void setCustomId(String customId) {
    }

    public static void showRewardedVideo(String location) {
    }
}
