/*
 * Keeps the client's video-reward state in step with server responses and drives the AppLovin ad
 * manager. registerHooks routes response keys into update, which stores reward amounts, the
 * rewards switch, per-placement watch counts and cooldown times. A cooldown clears the cached ad,
 * notifies observers and may schedule a timer that reloads an ad for latestActivity on the main
 * thread. queryForVideoAd starts a load only outside a cooldown and when none is already in
 * progress. watchVideoReward shows the loaded ad or grants a free reward through the caller's
 * callback.
 */
package ata.squid.core.models.video_reward;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.video_ads.AppLovinVideoManager;
import ata.squid.core.application.SquidApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoRewardData extends Observable implements ResponseHooks.Hook {
    private static final String KEY_MAX_WATCH_COUNTS = "video_ad_max_watch_counts";
    private static final String KEY_USER_REMAINING_WATCH_COUNTS = "user_video_ad_remaining_watch_counts";
    public static final String PLACEMENT_REGEN = "regen";
    public static final String PLACEMENT_REWARD_WHEEL = "reward_wheel";

    private static BaseActivity latestActivity;
    public static boolean allowPreCache = false;
    private static final int TOAST_ERROR_LENGTH = 2;
    public boolean allowVideoRewards = false;
    private int retries = 2;
    public static int reward_provider = 0;
    /** Set by a vendor when its video earned a reward; giveVideoReward claims it once. */
    public static boolean should_reward_user = false;
    public static final int FYBER_VIDEO_REWARD_REQUEST_CODE = 0x5652;
    public int videoRewardCompensation;
    public int wheelSpinCost;
    public Integer periodicRewardNextCollectionDate;
    /**
     * End of the ad cooldown, in the time base of Utility.getLocalTime, which the timer delays
     * treat as seconds; 0 means no cooldown has been set.
     */
    private int videoCooldownEndTime = 0;
    private int currentCheckIndex = 0;
    public VendorStore currentVideoAvailableVendor;
    private Activity retryActivity;
    private HashMap<Integer, VendorStore> vendorMap = new HashMap<>();
    private Timer waitingTimer;
    private Timer videoRewardTimer = new Timer();
    private List<Integer> vendorList; //Priority list.
    private boolean loadingVideo;
    private AppLovinVideoManager appLovinVideoManager;
    /**
     * Static, so every instance and both WatchCountUpdater hooks share the same per-placement
     * counts; placements never received read as 0.
     */
    private static HashMap<String, Integer> maxWatchesPerPlacement = new HashMap<>();
    private static HashMap<String, Integer> remainingWatchesPerPlacement = new HashMap<>();

    public VideoRewardData() {
        appLovinVideoManager = SquidApplication.sharedApplication.appLovinVideoManager;
    }

    /**
     * Notifies observers before dropping the vendor's cached video, and clears loadingVideo so the
     * next queryForVideoAd may start a load.
     */
    private void clearVideoAds() {
        setChanged();
        notifyObservers();
        if (currentVideoAvailableVendor != null) {
            currentVideoAvailableVendor.removeCachedVideo();
            currentVideoAvailableVendor = null;
        }
        loadingVideo = false;
    }

    protected void putAdsOnCooldownForDuration(int secondsToCooldown, final boolean queryAfterCooldown) {
        // Keeps whichever end is later, then subtracts one: at now 1000 with 45 seconds and no
        // earlier cooldown the end becomes 1044, while an existing end of 1100 becomes 1099.
        videoCooldownEndTime = Math.max(Utility.getLocalTime() + secondsToCooldown, videoCooldownEndTime) - 1;
        clearVideoAds();
        if (queryAfterCooldown) {
            // Runs on the Timer thread, so the query is posted to the main looper; the delay is at
            // least one second, e.g. end 1044 at now 1000 gives 44000 ms.
            videoRewardTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    new Handler(SquidApplication.sharedApplication.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            queryForVideoAd(latestActivity);
                            setChanged();
                            notifyObservers();
                        }
                    });
                }
            }, Math.max(videoCooldownEndTime - Utility.getLocalTime(), 1) * 1000);
        }
    }

    protected void putAdsOnCooldownUntil(int epochTime, final boolean queryAfterCooldown) {
        // Unlike the duration variant, this overwrites the end outright, so an earlier server time
        // can shorten a running cooldown.
        videoCooldownEndTime = epochTime;
        clearVideoAds();
        if (queryAfterCooldown) {
            videoRewardTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    new Handler(SquidApplication.sharedApplication.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            queryForVideoAd(latestActivity);
                            setChanged();
                            notifyObservers();
                        }
                    });
                }
            }, Math.max(videoCooldownEndTime - Utility.getLocalTime(), 1) * 1000);
        }
    }

    public boolean canShowVideo() {
        // All three must hold: the cooldown is over, the server allows rewards, and an AppLovin ad
        // is already loaded.
        return videoCooldownEndTime <= Utility.getLocalTime() && allowVideoRewards && appLovinVideoManager.isAdReady();
    }

    public int getMaxWatchCountForPlacement(String placement) {
        Integer maxWatchCount = maxWatchesPerPlacement.get(placement);
        return maxWatchCount == null ? 0 : maxWatchCount;
    }

    public int getRemainingWatchCountForPlacement(String placement) {
        Integer remainingWatchCount = remainingWatchesPerPlacement.get(placement);
        return remainingWatchCount == null ? 0 : remainingWatchCount;
    }

    public void instantiateVideoVendors(BaseActivity activity, int playerId) {
        if (SquidApplication.sharedApplication.gdprManager.shouldShowGDPRDialog())
            return;
        // Stored only when no GDPR dialog is pending; the cooldown timers query with this
        // activity, and until it is set their query returns at once on null.
        latestActivity = activity;
        int pref = activity.getAdDisplayPrefs();
        if (pref == activity.ADS_DISABLED)
            return;
        if (pref == activity.DATA_DISABLED)
            return;
    }

    public void registerHooks() {
        // These four keys reach update through responseHookTriggered, while the two watch-count
        // keys go to their own WatchCountUpdater.
        ResponseHooks.register("allow_video_rewards", this);
        ResponseHooks.register("periodic_reward_next_collection_date", this);

        ResponseHooks.register("time_to_next_video", this);
        ResponseHooks.register("next_video_available_time", this);
        ResponseHooks.register(KEY_MAX_WATCH_COUNTS, new WatchCountUpdater(maxWatchesPerPlacement));
        ResponseHooks.register(KEY_USER_REMAINING_WATCH_COUNTS, new WatchCountUpdater(remainingWatchesPerPlacement));
    }

    /**
     * Cancels any waiting timer, then on the main thread clears the cached ad and retries with
     * retryActivity while retries remain; only this method decrements retries, so at most two
     * retries follow over this object's life.
     */
    protected void requestAdFailure() {
        loadingVideo = false;
        if (waitingTimer != null) {
            waitingTimer.cancel();
            waitingTimer = null;
        }
        new Handler(SquidApplication.sharedApplication.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                clearVideoAds();
                if (retries > 0) {
                    queryForVideoAd(retryActivity);
                    retries--;
                }
            }
        });
    }

    /**
     * Only ends the loading state and the waiting timer; availability is read later through
     * appLovinVideoManager.isAdReady.
     */
    public void requestAdSuccess() {
        loadingVideo = false;
        if (waitingTimer != null) {
            waitingTimer.cancel();
            waitingTimer = null;
        }
    }

    /**
     * Grants the reward without any ad by reporting success straight to the caller's callback;
     * watchVideoReward uses it for free rewards.
     */
    public static void giveVideoReward(AppLovinVideoManager.AdWatchedCallback callback) {
        callback.onAdWatchSuccess();
    }

    /**
     * Claims from the server the reward that the vendor reward_provider granted.
     */
    public static void giveVideoReward() {
        // Checking and then clearing the flag makes each vendor grant claim at most once; a second
        // call before the flag is set again returns here.
        if (!should_reward_user) {
            return;
        }
        should_reward_user = false;
        SquidApplication.sharedApplication.videoRewardManager.claimVideoReward(new RemoteClient.Callback<ClaimVideoUpdate>() {
            @Override
            public void onSuccess(ClaimVideoUpdate update) {
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // A failure is only shown as a toast, and only if some activity was recorded; the
                // cleared flag is not restored, so the claim is not repeated here.
                if (latestActivity != null) {
                    ActivityUtils.makeToast(latestActivity, failure.friendlyMessage, TOAST_ERROR_LENGTH).show();
                }
            }
        }, reward_provider);
    }

    /**
     * A reward the Tapdaq event eventId verified; claimed like any vendor's.
     */
    public static void giveTapdaqVideoReward(String eventId) {
        giveVideoReward();
    }

    public void queryForVideoAd(Activity activity) {
        if (activity == null)
            return;
        if (SquidApplication.sharedApplication.gdprManager.shouldShowGDPRDialog())
            return;

        // The cast requires a BaseActivity; any other Activity throws ClassCastException here.
        int adDisplayPrefs = ((BaseActivity) activity).getAdDisplayPrefs();
        if (adDisplayPrefs == BaseActivity.ADS_DISABLED || adDisplayPrefs == BaseActivity.DATA_DISABLED) {
            return;
        }

        // No load starts during a cooldown or while one is loading; the timers scheduled by the
        // cooldown methods call back here once the cooldown ends.
        if (videoCooldownEndTime <= Utility.getLocalTime() && !loadingVideo)
            appLovinVideoManager.startLoadingAd(activity);

        // Recorded even when no load was started, so a later failure retries with the newest
        // activity.
        retryActivity = activity;
    }

    @Override
    public String friendlyName() {
        return "Video reward manager";
    }

    @Override
    public void responseHookTriggered(JSONObject obj) throws JSONException, RemoteClient.FriendlyException {
        update(obj);
    }

    public void startPostAdActivity(Intent intent) {
        // latestActivity must already be set by instantiateVideoVendors or watchVideoReward,
        // otherwise this throws NullPointerException.
        latestActivity.startActivity(intent);
    }

    public void update(JSONObject obj) throws RemoteClient.FriendlyException, JSONException {
        if (!obj.isNull("video_reward_compensation"))
            videoRewardCompensation = obj.getInt("video_reward_compensation");
        if (!obj.isNull("wheel_spin_cost"))
            wheelSpinCost = obj.getInt("wheel_spin_cost");
        // Observers are told only about a real change of the flag, not about a repeated value.
        if (!obj.isNull("allow_video_rewards")
                && allowVideoRewards != obj.getBoolean("allow_video_rewards")) {
            allowVideoRewards = obj.getBoolean("allow_video_rewards");
            setChanged();
            notifyObservers();
        }

        if (!obj.isNull("periodic_reward_next_collection_date")) {
            periodicRewardNextCollectionDate = obj.getInt("periodic_reward_next_collection_date");
        }

        // If both cooldown keys arrive together, the absolute time is applied last and decides the
        // end, while each schedules its own requery timer.
        if (!obj.isNull("time_to_next_video")) {
            putAdsOnCooldownForDuration(obj.getInt("time_to_next_video"), true);
        }

        if (!obj.isNull("next_video_available_time")) {
            putAdsOnCooldownUntil(obj.getInt("next_video_available_time"), true);
        }

        // The priority list is taken only while vendorList is still null, so the first list
        // received stays in place.
        if (!obj.isNull("video_ad_priority_list") && vendorList == null) {
            JSONArray jsonList = obj.getJSONArray("video_ad_priority_list");
            List<Integer> newList = new ArrayList<>();
            for (int i = 0; i < jsonList.length(); i++)
                newList.add(jsonList.getInt(i));
            if (!newList.equals(vendorList))
                vendorList = newList;
        }

        // Merges into the static maps: placements missing from the response keep their previous
        // counts.
        if (!obj.isNull(KEY_MAX_WATCH_COUNTS)) {
            updateWatchesFromJSON(obj.getJSONObject(KEY_MAX_WATCH_COUNTS), maxWatchesPerPlacement);
        }

        if (!obj.isNull(KEY_USER_REMAINING_WATCH_COUNTS)) {
            updateWatchesFromJSON(obj.getJSONObject(KEY_USER_REMAINING_WATCH_COUNTS), remainingWatchesPerPlacement);
        }
    }

    private void updateWatchesFromJSON(JSONObject watchCounts, HashMap<String, Integer> watchesToUpdate) throws JSONException {
        Iterator<String> keys = watchCounts.keys();
        while (keys.hasNext()) {
            String placementKey = keys.next();
            // Going through toString accepts both JSON numbers and numeric strings, e.g. 3 or "3";
            // any other value makes Integer.valueOf throw NumberFormatException.
            watchesToUpdate.put(placementKey, Integer.valueOf(watchCounts.get(placementKey).toString()));
        }
    }

    /**
     * Without a loaded ad and without a free reward, the player gets a toast and a load starts;
     * otherwise latestActivity is updated and keepLoginOnNextActivitySwitch is called before the
     * reward or the ad.
     */
    public void watchVideoReward(BaseActivity activity, boolean receiveFreeReward, String placementTag, AppLovinVideoManager.AdWatchedCallback callback) {
        boolean canShowVideo = appLovinVideoManager.isAdReady();
        if (!canShowVideo && !receiveFreeReward) {
            ActivityUtils.makeToast(activity, "No ads available. Please try again in a few minutes.", TOAST_ERROR_LENGTH).show();
            appLovinVideoManager.startLoadingAd(activity);
        } else {
            latestActivity = activity;
            activity.keepLoginOnNextActivitySwitch();
            // A free reward is taken even when an ad is loaded, and no cooldown follows it.
            if (receiveFreeReward) {
                giveVideoReward(callback);
            } else {
                // The cooldown below schedules no requery, and through putAdsOnCooldownForDuration
                // its end is now plus 44 unless a later end is already set.
                appLovinVideoManager.showAd(placementTag, callback);
                // Local 45 second cooldown after showing an ad
                putAdsOnCooldownForDuration(45, false);
            }
        }
    }

    /**
     * Hook bound to one static map; whatever JSON object it receives is merged into that map as
     * placement counts.
     */
    private class WatchCountUpdater implements ResponseHooks.Hook {
        private HashMap<String, Integer> watchData;

        public WatchCountUpdater(HashMap<String, Integer> watchData) {
            this.watchData = watchData;
        }

        @Override
        public void responseHookTriggered(JSONObject obj) throws JSONException {
            updateWatchesFromJSON(obj, watchData);
        }

        @Override
        public String friendlyName() {
            return "Watch Count Updater";
        }
    }
}
