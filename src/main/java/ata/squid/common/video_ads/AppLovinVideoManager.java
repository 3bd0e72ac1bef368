/*
 * Wraps an AppLovin MAX rewarded video ad for one player. The constructor configures and
 * initializes the SDK, startLoadingAd creates and loads the ad with this object as its listener,
 * and showAd plays it. The SDK then calls back into the listener methods, and a successful load is
 * announced to the application's reward data and rewarded-video store. The callback given to
 * showAd is held in one field, fired once on video completion or on display failure, then cleared.
 * startLoadingAd must run before showAd, because rewardedAd stays null until then.
 */
package ata.squid.common.video_ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinVideoManager implements MaxRewardedAdListener {

    private static final String LOG_TAG = "applovin_video_manager";

    public interface AdWatchedCallback {
        void onAdWatchSuccess();

        void onAdWatchFailure();
    }


    private MaxRewardedAd rewardedAd;
    private AdWatchedCallback onAdWatchedCallback;

    public AppLovinVideoManager(Context context, int playerId) {
        Log.v(LOG_TAG, "created new app lovin video manager");

        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context);

        // The mediation provider and privacy flag are set before initializeSdk, so the SDK starts
        // with them. The user identifier is the player id as a decimal string, so 42 becomes "42".
        AppLovinSdk.getInstance(context).setMediationProvider("max");
        AppLovinSdk.initializeSdk(context);

        AppLovinSdk.getInstance(context).setUserIdentifier(String.valueOf(playerId));
    }

    public boolean isAdReady() {
        // The ad is null until startLoadingAd runs, and that counts as not ready.
        if (rewardedAd == null) {
            return false;
        }

        return rewardedAd.isReady();
    }

    @Override
    public void onAdLoaded(final MaxAd maxAd) {
        Log.v(LOG_TAG, "Ad is loaded");

        // Announce ad loaded success
        SquidApplication.sharedApplication.videoRewardData.requestAdSuccess();
        SquidApplication.sharedApplication.rewardedVideoStore.onAdLoaded();
    }

    @Override
    public void onAdDisplayed(final MaxAd maxAd) {

    }

    @Override
    public void onAdHidden(final MaxAd maxAd) {

    }

    @Override
    public void onAdClicked(final MaxAd maxAd) {

    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error)
    {
        Log.v(LOG_TAG, "Ad is loaded");
    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error) {
        // A display failure with no pending callback is only logged. This happens, for example,
        // when the callback was already fired and cleared.
        if (onAdWatchedCallback == null) {
            Log.e(LOG_TAG, "Ad display failed and no onAdWatchedCallback for placement: " + maxAd.getPlacement());
            return;
        }

        onAdWatchedCallback.onAdWatchFailure();
        // The field is cleared so that a later SDK callback for the same showing cannot fire it a
        // second time.
        onAdWatchedCallback = null;
    }

    @Override
    public void onRewardedVideoStarted(final MaxAd maxAd) {

    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd maxAd) {
        if (onAdWatchedCallback == null) {
            Log.e(LOG_TAG, "Ad display succeeded and no onAdWatchedCallback for placement: " + maxAd.getPlacement());
            return;
        }

        onAdWatchedCallback.onAdWatchSuccess();
        onAdWatchedCallback = null;
    }

    @Override
    public void onUserRewarded(final MaxAd maxAd, final MaxReward maxReward) {
        // This only logs; the caller's result goes through onRewardedVideoCompleted instead.
        Log.v(LOG_TAG, "USER SHOULD BE REWARDED");
    }

    public void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context);
    }

    public void startLoadingAd(Activity activity) {
        rewardedAd = MaxRewardedAd.getInstance(activity.getResources().getString(R.string.max_ad_unit_id), activity);
        // The listener is attached before loadAd so that the load result reaches onAdLoaded.
        rewardedAd.setListener(this);
        rewardedAd.loadAd();
    }

    public void showAd (String placement, AdWatchedCallback onAdWatchedCallback) {
        // This replaces any callback still pending from an earlier showAd, and that earlier
        // callback then never fires.
        this.onAdWatchedCallback = onAdWatchedCallback;

        rewardedAd.showAd(placement);
    }
}
