/*
 * Sends video-reward and wheel requests to the server, each wrapping the caller's callback in a
 * parser for its reply. Claims and wheel spins send an expected value read from the shared
 * VideoRewardData when the call is made, not when the manager was built. Placement-based calls
 * send the placement under KEY_PLACEMENT.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.models.video_reward.AppLovinRewardedVideoCompensation;
import ata.squid.core.models.video_reward.ClaimVideoUpdate;
import ata.squid.core.models.video_reward.PeriodicRewardUpdate;
import ata.squid.core.models.video_reward.VideoRewardData;
import ata.squid.core.models.video_reward.WheelResult;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRewardManager extends BaseRemoteManager {
    /**
     * Read on every call, so changes made to this object between calls are picked up.
     */
    final VideoRewardData videoRewardData;
    /**
     * Public so other code can use the same "placement" key.
     */
    public static final String KEY_PLACEMENT = "placement";

    public VideoRewardManager(Client client, VideoRewardData videoRewardData) {
        super(client);
        this.videoRewardData = videoRewardData;
    }

    public void canGetVideoPrizeTokens(Callback<Boolean> callback) {
        client.performRemoteCall("game/video_reward/applovin/can_get_video_prize_tokens",
                null,
                new ChainCallback<Boolean>(callback) {
                    @Override
                    public Boolean chain(JSONObject object) throws FriendlyException, JSONException {
                        // The answer is read from a field literally named "boolean".
                        return object.getBoolean("boolean");
                    }
                });
    }

    /**
     * Note the argument order: callback first, then provider.
     */
    public void claimVideoReward(Callback<ClaimVideoUpdate> callback, int provider) {
        Bundle params = new Bundle();
        params.putInt("provider", provider);
        // The claim sends the compensation value from videoRewardData as it stands at call time.
        params.putLong("expected_video_reward_compensation", videoRewardData.videoRewardCompensation);

        client.performRemoteCall("game/video_reward/claim_video_reward",
                params, new ModelCallback(callback, ClaimVideoUpdate.class));
    }

    public void getLatestVideoRewardProperCompensation(final Callback<AppLovinRewardedVideoCompensation> callback) {
        client.performRemoteCall("game/video_reward/applovin/get_latest_video_reward_proper_compensation",
                null, new ModelCallback(callback, AppLovinRewardedVideoCompensation.class));
    }

    public void getPeriodicReward(Callback<PeriodicRewardUpdate> callback) {
        // Uses the call form without a parameter Bundle.
        client.performRemoteCall("game/video_reward/get_periodic_reward",
                new ModelCallback(callback, PeriodicRewardUpdate.class));
    }

    public void getWheelReward(Callback<WheelResult> callback, String recaptchaResponse) {
        Bundle params = new Bundle();
        // The expected spin cost is sent along with the spin request.
        params.putLong("expected_cost", videoRewardData.wheelSpinCost);
        // The token is optional; when it is null the key is left out entirely rather than sent
        // empty.
        if (recaptchaResponse != null) {
            params.putString("recaptcha_token", recaptchaResponse);
        }

        client.performRemoteCall("game/video_reward/get_wheel_reward",
                params, new ModelCallback(callback, WheelResult.class));
    }

    public void requestImmediateRewards(final String placement, final Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putString(KEY_PLACEMENT, placement);
        // The caller's callback receives the raw JSONObject with no model parsing.
        client.performRemoteCall("game/video_reward/applovin/regen/request_immediate_rewards",
        params,
        callback);
    }

    public void skipVideoAd(final Callback<Boolean> callback, String placement) {
        Bundle params = new Bundle();
        params.putString(KEY_PLACEMENT, placement);
        // The caller's callback is wrapped in RealBooleanCallback rather than a ChainCallback
        // reading a "boolean" field.
        client.performRemoteCall("game/video_reward/applovin/skip_video_ad/",
                params, new RealBooleanCallback(callback));
    }
}
