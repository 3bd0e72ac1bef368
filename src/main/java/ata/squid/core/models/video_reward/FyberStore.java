/*
 * Runs Fyber rewarded videos through the shared VendorStore flow, acting as the RequestCallback of
 * its own requests. getInstance builds one instance for a player id; when it is later called with
 * a different id, it updates Fyber's user id in place. queryForVideoAd starts a rewarded-video
 * request, and Fyber answers through onAdAvailable, which stores the play intent, or through
 * onAdNotAvailable or onRequestError, which report failure. canDisplayAd needs that stored intent,
 * and playRewardVideo launches it for a result under
 * VideoRewardData.FYBER_VIDEO_REWARD_REQUEST_CODE.
 */
package ata.squid.core.models.video_reward;

import android.app.Activity;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.user.User;

public class FyberStore extends VendorStore implements RequestCallback{

    private static FyberStore instance;

    Integer currentUserId;
    Fyber.Settings fyberSettings;

    private Intent playVideoIntent;

    public static FyberStore getInstance(int userId, Activity activity){
        if(instance == null){
            instance = new FyberStore(userId, activity);
        }
        else if(instance.currentUserId != null && instance.currentUserId != userId){
                Fyber.Settings.updateUserId(Integer.toString(userId));
                instance.currentUserId = userId;
        }
        return instance;
    }

    private FyberStore(int userId, Activity activity){
        venderType = 1;
        currentUserId = userId;
        // GDPR consent is passed only for European users, and before Fyber is started.
        if (SquidApplication.sharedApplication.gdprManager.isEuropean()) {
            User.setGdprConsent(SquidApplication.sharedApplication.gdprManager.hasAcceptedGDPRDiaog(), activity);
        }
        // The two branches differ only in withManualPrecaching, which is added when allowPreCache
        // is false.
        if(VideoRewardData.allowPreCache){
            fyberSettings = Fyber.with(ActivityUtils.tr(R.string.sponsorpay_app_key).toString(), activity)
                    .withUserId(Integer.toString(userId))
                    .withSecurityToken(ActivityUtils.tr(R.string.sponsorpay_security_token).toString())
                    .start();
        }
        else{
            fyberSettings = Fyber.with(ActivityUtils.tr(R.string.sponsorpay_app_key).toString(), activity)
                    .withUserId(Integer.toString(userId))
                    .withSecurityToken(ActivityUtils.tr(R.string.sponsorpay_security_token).toString())
                    .withManualPrecaching()
                    .start();
        }

    }

    @Override
    public void onAdAvailable(Intent playVideoIntent) {
        // The stored intent is what canDisplayAd requires and what playRewardVideo launches.
        this.playVideoIntent = playVideoIntent;
        requestAdSuccess();
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        this.playVideoIntent = null;
        requestAdFailure();
    }

    @Override
    public void onRequestError(RequestError requestError) {
        requestAdFailure();
    }

    @Override
    public boolean queryForVideoAd(Activity activity) {
        if (sdkInitialized == true && videoAvailable == false) {
            if(Utility.getLocalTime() > sponsorpayVideoOfferTime + (CACHED_VIDEO_VALID_TIME - 1) * 60) {
                RewardedVideoRequester.create(this)
                        .notifyUserOnCompletion(false)
                        .request(activity.getApplicationContext());
                return true;
            }
        }
        return false;
    }

    @Override
    protected void playRewardVideo(BaseActivity activity) {
        activity.startActivityForResult(playVideoIntent, VideoRewardData.FYBER_VIDEO_REWARD_REQUEST_CODE);
        // Clearing the flag lets the next queryForVideoAd request a new ad once the time gate
        // passes.
        videoAvailable = false;
    }

    @Override
    protected void removeCachedVideo() {
        super.removeCachedVideo();
        // Dropping the intent keeps canDisplayAd false until onAdAvailable supplies a new one.
        this.playVideoIntent = null;
    }

    @Override
    public boolean canDisplayAd(){
        return super.canDisplayAd() && this.playVideoIntent!=null;
    }

}
