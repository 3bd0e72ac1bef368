/*
 * Runs obtaVel rewarded ads through the shared VendorStore flow. getInstance builds one instance
 * on first use, and that instance fetches a rewardable for a placement and attaches the inner
 * Listener. queryForVideoAd calls loadAd. The Listener reports load success or failure back to
 * VendorStore and records the reward in VideoRewardData when the SDK grants it. On dismissal it
 * calls VideoRewardData.giveVideoReward and clears videoAvailable. canDisplayAd reads readiness
 * from the SDK on each call.
 */
package ata.squid.core.models.video_reward;

import android.app.Activity;
import android.content.Context;

import ata.core.util.Utility;
import ata.squid.common.BaseActivity;

import com.obtavel.android.sdk.ObtaVelReward;
import com.obtavel.android.sdk.ObtaVelRewardable;
import com.obtavel.android.sdk.ObtaVelRewardableListener;

/**
 * Singleton for obtaVel Video Reward model
 */

public class ObtaVelStore extends VendorStore{

    private static ObtaVelStore instace;

    private final ObtaVelRewardable rewardable;

    public static ObtaVelStore getInstance(Context context){
        if(instace == null){
            instace = new ObtaVelStore(context);
        }
        return instace;
    }

    private ObtaVelStore(Context context){
        venderType = 2;
        rewardable = ObtaVelRewardable.getRewardable(context, "YOUR_OBTAVEL_PLACEMENT_ID");
        rewardable.setListener(new Listener());
    }

    @Override
    protected boolean queryForVideoAd(Activity activity) {
        if (sdkInitialized == true && videoAvailable == false) {
            if(Utility.getLocalTime() > sponsorpayVideoOfferTime + (CACHED_VIDEO_VALID_TIME - 1) * 60) {
                rewardable.loadAd();
                return true;
            }
        }
        return false;

    }

    @Override
    protected void playRewardVideo(BaseActivity activity) {
        // Unlike the other stores, showing does not clear videoAvailable; that happens in
        // onRewardableDismissed.
        rewardable.showAd();
    }

    @Override
    public boolean canDisplayAd(){
        // Overwrites videoAvailable with the SDK's isAdReady result, so queryForVideoAd sees the
        // SDK's state as of the last check.
        videoAvailable = rewardable.isAdReady();
        return super.canDisplayAd() && videoAvailable;
    }

    private class Listener implements ObtaVelRewardableListener{

        @Override
        public void onRewardableLoaded(ObtaVelRewardable rewardable) {
            requestAdSuccess();
        }

        @Override
        public void onRewardableFailed(ObtaVelRewardable rewardable) {
            requestAdFailure();
        }

        @Override
        public void onRewardableShow(ObtaVelRewardable rewardable) {

        }

        @Override
        public void onRewardableShown(ObtaVelRewardable rewardable) {

        }

        @Override
        public void onRewardableDismiss(ObtaVelRewardable rewardable) {
        }


        @Override
        public void onRewardableDismissed(ObtaVelRewardable rewardable) {
            VideoRewardData.giveVideoReward();
            videoAvailable = false;
        }

        @Override
        public void onRewardableRewardUser(ObtaVelRewardable rewardable, ObtaVelReward reward) {
            // Provider 2 matches this store's venderType; only flags are set here, and
            // giveVideoReward is called later, on dismissal.
            VideoRewardData.reward_provider = 2;
            VideoRewardData.should_reward_user = true;
        }


    }
}
