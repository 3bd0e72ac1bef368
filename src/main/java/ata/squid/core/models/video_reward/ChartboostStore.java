/*
 * Runs Chartboost rewarded videos through the shared VendorStore flow. getInstance builds one
 * instance on first use, and its constructor starts the Chartboost SDK from the app id and
 * signature resources. queryForVideoAd asks Chartboost to cache a rewarded video at the "Default"
 * location when the inherited checks allow it. playRewardVideo then shows that video tagged with
 * the player's id. The inherited videoAvailable flag links the two: setVideoAvailable raises it,
 * which stops further cache requests, and each show lowers it.
 */
package ata.squid.core.models.video_reward;

import android.app.Activity;

import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

import com.chartboost.sdk.Chartboost;

import java.util.UUID;

/**
 * Chartboost vendor store. The single instance caches the player's user id at first
 * creation and refreshes it before each rewarded view.
 */
public class ChartboostStore extends VendorStore{

    private static ChartboostStore instance;
    private static String userId;

    @Override
    public void requestAdSuccess() {
        super.requestAdSuccess();
    }

    @Override
    public void requestAdFailure() {
        super.requestAdFailure();
    }

    public static ChartboostStore getInstance(Activity activity){
        if(instance == null){
            // Taken when the instance is first built; refreshed before each rewarded view so a
            // later change of player updates the id sent.
            userId = Integer.toString(SquidApplication.sharedApplication.accountStore.getPlayer().userId);
            instance = new ChartboostStore(activity);
        }
        return instance;
    }

    public void setVideoAvailable(boolean val) {
        videoAvailable = val;
    }

    private ChartboostStore(Activity activity){
        // Vendor type 3 marks this store among the VendorStore subclasses; FyberStore uses 1 and
        // ObtaVelStore uses 2.
        venderType = 3;
        String appId = activity.getResources().getString(R.string.chartboost_app_id);
        String appSig = activity.getResources().getString(R.string.chartboost_app_signature);
        // If either resource is empty, the SDK is neither started nor set to auto-cache, yet the
        // instance is still built and returned by getInstance.
        if (appId.isEmpty() || appSig.isEmpty()) {
            return;
        }
        Chartboost.startWithAppId(activity, appId, appSig);
        Chartboost.setAutoCacheAds(VideoRewardData.allowPreCache);
        Chartboost.onCreate(activity);
    }
    @Override
    protected boolean queryForVideoAd(Activity activity) {
        if (sdkInitialized == true && videoAvailable == false) {
            // Time gate, e.g. with CACHED_VIDEO_VALID_TIME of 30 the cache call is made only once
            // local time passes sponsorpayVideoOfferTime + 29 * 60 = +1740; true is returned only
            // when the request is made.
            if(Utility.getLocalTime() > sponsorpayVideoOfferTime + (CACHED_VIDEO_VALID_TIME - 1) * 60) {
                Chartboost.cacheRewardedVideo("Default");
                return true;
            }
        }
        return false;
    }

    @Override
    protected void playRewardVideo(BaseActivity activity) {
        if (canDisplayAd()) {
            String rid = UUID.randomUUID().toString();
            userId = Integer.toString(SquidApplication.sharedApplication.accountStore.getPlayer().userId);
            // Custom id is the player id, a pipe, then a fresh random UUID, e.g. "42|" followed by
            // the UUID, so each view carries a distinct id.
            Chartboost.setCustomId(userId + "|" + rid);
            Chartboost.showRewardedVideo("Default");
            videoAvailable = false;
        }
    }
}
