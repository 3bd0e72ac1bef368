/*
 * Serves rewarded video ads through the Tapdaq SDK as a VendorStore. A single static instance
 * initializes the SDK with the player's id and consent settings. TapdaqInitListener marks the SDK
 * as ready, and only after that can queryForVideoAd load a video for playRewardVideo to show.
 * RewardedVideoListener reports load results to the base class and keeps the reward verified in
 * didVerify. In didClose it grants that reward through VideoRewardData using the reward's event
 * id.
 */
package ata.squid.core.models.video_reward;

import android.app.Activity;
import android.util.Log;

import ata.common.ActivityUtils;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TLogLevel;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;
import com.tapdaq.sdk.model.rewards.TDReward;

public class TapdaqStore extends VendorStore {
    /**
     * Used for both the load call and the show call.
     */
    private static final String VIDEO_PLACEMENT_TAG = "default";
    private static final String TAG = "TapdaqStore";

    /**
     * Created lazily by getInstance and then kept in this static field.
     */
    private static TapdaqStore instance = null;

    /**
     * Stays false until TapdaqInitListener.didInitialise runs, and queryForVideoAd refuses to load
     * before then.
     */
    private boolean tapdaqInitialized;
    /**
     * The id given to the SDK config, and passed again as a string with each video shown.
     */
    private Integer currentUserId;

    private TapdaqStore(int userId, Activity activity) {
        Log.d(TAG, "init");
        tapdaqInitialized = false;
        currentUserId = userId;

        TapdaqConfig tapdaqConfig = new TapdaqConfig();
        // The GDPR subject flag is set only for users flagged as European, and consent only when
        // they also accepted the dialog; otherwise the config keeps its defaults.
        if (SquidApplication.sharedApplication.gdprManager.isEuropean()) {
            tapdaqConfig.setUserSubjectToGDPR(STATUS.TRUE);
            if (SquidApplication.sharedApplication.gdprManager.hasAcceptedGDPRDiaog()) {
                tapdaqConfig.setConsentStatus(STATUS.TRUE);
            }
        }

        tapdaqConfig.setUserId(Integer.toString(userId));
        // The app id and client key are read from string resources, and the outcome of
        // initialization arrives through TapdaqInitListener.
        Tapdaq.getInstance().initialize(activity, ActivityUtils.tr(R.string.tapdaq_app_id).toString(),
                ActivityUtils.tr(R.string.tapdaq_client_key).toString(), tapdaqConfig, new TapdaqInitListener());

        // Outside the "prod" realm the SDK logs at debug level.
        if (!"prod".equals(SquidApplication.sharedApplication.realm)) {
            TLog.setLoggingLevel(TLogLevel.DEBUG);
        }

        rewardedVideoListener = new RewardedVideoListener(this);
    }

    /**
     * The first call fixes the activity used for initialization. A later call with a different
     * userId only updates the stored id and tells the SDK; for example, after creation for user 5,
     * a call for user 9 switches both to 9 without initializing again.
     */
    public static TapdaqStore getInstance(int userId, Activity activity) {
        if (instance == null) {
            instance = new TapdaqStore(userId, activity);
        } else if (instance.currentUserId != null && instance.currentUserId != userId) {
            instance.currentUserId = userId;
            Tapdaq.getInstance().setUserId(activity, Integer.toString(userId));
        }
        return instance;
    }

    @Override
    protected boolean queryForVideoAd(Activity activity) {
        // Loads only when the SDK is ready and no video is already waiting; the false result also
        // covers the case where one is already loaded.
        if (tapdaqInitialized && !videoAvailable) {
            Log.d(TAG, "querying for video");
            Tapdaq.getInstance().loadRewardedVideo(activity, VIDEO_PLACEMENT_TAG, rewardedVideoListener);
            return true;
        }
        Log.d(TAG, "attempt to query for video failed, as SDK is not initialized yet");
        return false;
    }

    @Override
    protected void playRewardVideo(BaseActivity activity) {
        Log.d(TAG, "play video");
        Tapdaq.getInstance().showRewardedVideo(activity, VIDEO_PLACEMENT_TAG, String.valueOf(currentUserId), rewardedVideoListener);
        // Cleared right after showing, so the next queryForVideoAd will load a new video.
        videoAvailable = false;
    }

    // =========================================
    //      Initialization Listener
    // =========================================
    class TapdaqInitListener extends TMInitListener {
        @Override
        public void didInitialise() {
            super.didInitialise();
            // Until this callback runs, every queryForVideoAd call returns false.
            tapdaqInitialized = true;
            Log.d(TAG, "initialized");
        }

        @Override
        public void didFailToInitialise(TMAdError error) {
            super.didFailToInitialise(error);
            Log.e(TAG, "initialization failed");
        }
    }

    // =========================================
    //      Rewarded Video Listener
    // =========================================
    private TDReward tapdaqReward = null;
    /**
     * Built last in the constructor and shared by the load and show calls, so both report to the
     * same listener.
     */
    private final RewardedVideoListener rewardedVideoListener;

    class RewardedVideoListener extends TMAdListener {
        /**
         * The store whose reward slot this listener writes and clears.
         */
        private final TapdaqStore tapdaqStore;

        RewardedVideoListener(TapdaqStore tapdaqStore) {
            this.tapdaqStore = tapdaqStore;
        }

        @Override
        public void didLoad() {
            Log.d(TAG, "video loaded");
            // Load outcomes are handed to the VendorStore hooks.
            requestAdSuccess();
        }

        @Override
        public void didFailToLoad(TMAdError error) {
            Log.d(TAG, "video failed to load");
            requestAdFailure();
        }

        @Override
        public void didVerify(TDReward reward) {
            Log.d(TAG, String.format("didVerify: ID: %s, Tag: %s. Reward: %s. Value: %d. Valid: %b. Custom Json: %s",
                    reward.getEventId(), reward.getTag(), reward.getName(), reward.getValue(), reward.isValid(), reward.getCustom_json().toString()));

            // Only the latest verified reward is kept; this lock pairs with the one in didClose.
            synchronized (tapdaqStore) {
                tapdaqStore.tapdaqReward = reward;
            }
        }

        @Override
        public void didClose() {
            Log.d(TAG, "video closed");
            String eventId = null;

            // Reading and clearing under one lock means each verified reward is granted at most
            // once. A video closed without verification grants nothing.
            synchronized (tapdaqStore) {
                if (tapdaqStore.tapdaqReward != null) {
                    eventId = tapdaqStore.tapdaqReward.getEventId();
                }
                tapdaqStore.tapdaqReward = null;
            }

            if (eventId != null) {
                // The static flags are set before giveTapdaqVideoReward is called with the event
                // id, outside the lock.
                VideoRewardData.reward_provider = 4;
                VideoRewardData.should_reward_user = true;
                VideoRewardData.giveTapdaqVideoReward(eventId);
            }
        }
    }
}
