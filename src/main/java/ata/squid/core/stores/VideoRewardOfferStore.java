/*
 * Schedules a timed video-reward offer for the "fomo" collection-pack context: it rolls one reward
 * from the collection pack store, picks a randomized start time, keeps the offer open for a fixed
 * window, and announces start and end to listeners through property change events. Start and end
 * times live both in fields and in SharedPreferences, so a restart before the window ends restores
 * them instead of picking a new schedule. Two java.util.Timer instances drive the events; the end
 * timer calls completeOffer, which sets a cooldown and, through reset, rerolls and schedules the
 * next offer. A server response hook can force an offer to start immediately.
 */
package ata.squid.core.stores;

import android.content.Context;
import android.content.SharedPreferences;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.collection_pack.CollectionPackRewardRoll;
import ata.squid.core.models.collection_pack.RolledCollectionPackConfig;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRewardOfferStore implements ResponseHooks.Hook {
    /**
     * Fired from the timer threads with old and new values false to true when the window opens and
     * true to false after it closes.
     */
    public static final String OFFER_TIMER_STATE_CHANGE_PROPERTY_NAME = "VideoRewardOfferStore.offer_timer_change";
    /**
     * Fired by rerollCollectionPack with the previous and new reward; rollCollectionPack sets the
     * reward without firing it.
     */
    public static final String OFFER_ROLLED_ITEM_CHANGE_PROPERTY_NAME = "VideoRewardOfferStore.rolled_reward_change";

    // The offer will not be shown before the minimum time has passed up to as long as maximum number of seconds
    // If a user passes on an offer, make them wait at least this number of seconds before showing them another offer
    private static final int VIDEO_REWARD_OFFER_MIN_TIME_SECS = 30;
    private static final int VIDEO_REWARD_OFFER_MAX_TIME_SECS = 1800;
    private static final int VIDEO_REWARD_OFFER_PASS_COOLDOWN_SECS = 1800;
    /**
     * Window length; every schedule sets offerEndTime to offerStartTime plus 60,000 ms.
     */
    private static final int VIDEO_REWARD_OFFER_LENGTH_SECS = 60;

    public static final String FOMO_CONTEXT_KEY = "fomo";

    public static final String KEY_VIDEO_REWARD_OFFER_PREFERENCES = "video_reward_offer_preferences";
    private static final String KEY_OFFER_START_TIME = "offer_start_time";
    private static final String KEY_OFFER_END_TIME = "offer_end_time";

    /**
     * Epoch milliseconds; isOfferActive treats 0 as no offer.
     */
    private long offerStartTime;
    private long offerEndTime;
    private Timer offerStartTimer;
    private Timer offerEndTimer;
    private RolledCollectionPackConfig rolledCollectionPackConfig;
    private CollectionPackRewardRoll rolledReward;
    /**
     * Extra delay in seconds, added once by the next scheduleNextVideoRewardOffer, which then
     * zeroes it; only completeOffer sets it.
     */
    private long offerCooldownPeriod = 0;

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private void cancelTimers() {
        if (offerStartTimer != null) {
            this.offerStartTimer.cancel();
            this.offerStartTimer = null;
        }

        if (offerEndTimer != null) {
            this.offerEndTimer.cancel();
            this.offerEndTimer = null;
        }
    }

    /**
     * Removes only the two time keys and commits synchronously; the in-memory times are left as
     * they are.
     */
    private void clearSavedPrefs() {
        ATAApplication atapp = ATAApplication.sharedApplication;
        SharedPreferences.Editor sharedPreferences = atapp.getSharedPreferences(VideoRewardOfferStore.KEY_VIDEO_REWARD_OFFER_PREFERENCES, Context.MODE_PRIVATE).edit();
        sharedPreferences.remove(VideoRewardOfferStore.KEY_OFFER_START_TIME);
        sharedPreferences.remove(VideoRewardOfferStore.KEY_OFFER_END_TIME);
        sharedPreferences.commit();
    }

    private void persistOfferTimes() {
        ATAApplication atapp = ATAApplication.sharedApplication;
        SharedPreferences sharedPreferences = atapp.getSharedPreferences(KEY_VIDEO_REWARD_OFFER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putLong(KEY_OFFER_START_TIME, offerStartTime);
        sharedPreferencesEditor.putLong(KEY_OFFER_END_TIME, offerEndTime);
        sharedPreferencesEditor.commit();
    }

    /**
     * Replaces both timers from the current fields. Each Timer runs its task on its own background
     * thread, so listeners get these events off the UI thread. The start delay is clamped to zero,
     * so a start already past fires at once; e.g. start 10 s ago and end in 50 s fires the opening
     * event immediately and the closing one after 50 s.
     */
    private void refreshTimers() {
        cancelTimers();
        long startOfferTimeMsgTimeUntilStart = Math.max(0, offerStartTime - System.currentTimeMillis());
        long endOfferTimeMsgTimeUntilEnd = Math.max(0, offerEndTime - System.currentTimeMillis());

        // Nothing to schedule when both the start and the end of the offer have already passed
        if (startOfferTimeMsgTimeUntilStart == 0 && endOfferTimeMsgTimeUntilEnd == 0) {
            return;
        }

        offerStartTimer = new Timer();
        offerStartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                changeSupport.firePropertyChange(OFFER_TIMER_STATE_CHANGE_PROPERTY_NAME, false, true);
            }
        }, startOfferTimeMsgTimeUntilStart);

        offerEndTimer = new Timer();
        offerEndTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // completeOffer cancels this very timer via reset, which Timer allows; the running
                // task still finishes, and by the event below the fields already describe the next
                // offer and rolledReward is cleared pending the asynchronous roll.
                completeOffer();
                changeSupport.firePropertyChange(OFFER_TIMER_STATE_CHANGE_PROPERTY_NAME, true, false);
            }
        }, offerEndTime - System.currentTimeMillis());
    }

    /**
     * Used by the response hook: opens a 60 s window starting now, overwriting any scheduled or
     * persisted offer.
     */
    private void scheduleVideoRewardOfferNow() {
        offerStartTime = System.currentTimeMillis();
        offerEndTime = offerStartTime + VIDEO_REWARD_OFFER_LENGTH_SECS * 1000;
        persistOfferTimes();
        refreshTimers();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Fields and rolledReward are kept, so isOfferActive can still report true until the stored
     * end time.
     */
    public void clearStore() {
        clearSavedPrefs();
        cancelTimers();
    }

    /**
     * The 1800 s cooldown is consumed by the scheduleNextVideoRewardOffer call inside reset,
     * pushing the next start back by that much.
     */
    public void completeOffer() {
        offerCooldownPeriod = VIDEO_REWARD_OFFER_PASS_COOLDOWN_SECS;
        reset();
    }

    public long getOfferEndTime() {
        return offerEndTime;
    }

    public RolledCollectionPackConfig getRolledCollectionPackConfig() {
        return rolledCollectionPackConfig;
    }

    public CollectionPackRewardRoll getRolledReward() {
        return rolledReward;
    }

    /**
     * The hook is registered before the config check, so it stays registered even when no config
     * exists; an offer it then opens never counts as active because the config is null.
     */
    public void initialize() {
        SquidApplication.sharedApplication.collectionPackStore.resetRolledCollectionPackRewards(FOMO_CONTEXT_KEY);
        rolledReward = null;
        ResponseHooks.register("display_video_reward_offer_now", this);
        rolledCollectionPackConfig = SquidApplication.sharedApplication.collectionPackStore.getRolledCollectionPackConfig(FOMO_CONTEXT_KEY);

        // Return if we find no rolled cpacks
        if (rolledCollectionPackConfig == null) return;

        rollCollectionPack();
        scheduleNextVideoRewardOffer();
    }

    /**
     * True only while a config and a rolled reward are both present and the current time lies in
     * [offerStartTime, offerEndTime).
     */
    public boolean isOfferActive() {
        return (rolledCollectionPackConfig != null && rolledReward != null) &&
                (offerStartTime > 0 && offerStartTime <= System.currentTimeMillis()) &&
                (offerEndTime > 0 && offerEndTime > System.currentTimeMillis());
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.changeSupport.removePropertyChangeListener(listener);
    }

    public void rerollCollectionPack(final RemoteClient.Callback<List<CollectionPackRewardRoll>> callerCallback) {
        SquidApplication.sharedApplication.collectionPackStore.rerollCollectionPack(FOMO_CONTEXT_KEY, new RemoteClient.Callback<List<CollectionPackRewardRoll>>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                if (callerCallback != null)
                    callerCallback.onFailure(failure);
            }

            @Override
            public void onSuccess(List<CollectionPackRewardRoll> newlyRolledRewards) {
                // Any exception here, including from an empty list or from the caller's own
                // onSuccess, clears rolledReward and logs, without firing a change event or
                // calling the caller's onFailure.
                try {
                    // Only the first rolled reward is used
                    CollectionPackRewardRoll previouslyRolledReward = rolledReward;
                    rolledReward = newlyRolledRewards.get(0);
                    changeSupport.firePropertyChange(OFFER_ROLLED_ITEM_CHANGE_PROPERTY_NAME, previouslyRolledReward, rolledReward);
                    if (callerCallback != null)
                        callerCallback.onSuccess(newlyRolledRewards);
                } catch (Exception e) {
                    rolledReward = null;
                    DebugLog.e("Error re-rolling rewards for " + FOMO_CONTEXT_KEY + " collection pack");
                }
            }
        });
    }

    /**
     * Starts over: the saved times are removed first, so scheduling cannot restore the old window,
     * and rolledReward stays null until the asynchronous roll returns.
     */
    public void reset() {
        clearSavedPrefs();
        SquidApplication.sharedApplication.collectionPackStore.resetRolledCollectionPackRewards(FOMO_CONTEXT_KEY);
        rolledReward = null;
        rolledCollectionPackConfig = SquidApplication.sharedApplication.collectionPackStore.getRolledCollectionPackConfig(FOMO_CONTEXT_KEY);
        rollCollectionPack();
        scheduleNextVideoRewardOffer();
    }

    @Override
    public void responseHookTriggered(JSONObject hookValue) throws JSONException, RemoteClient.FriendlyException {
        // The hook payload is ignored; any response carrying this hook opens the offer
        // immediately.
        scheduleVideoRewardOfferNow();
    }

    public void rollCollectionPack() {
        SquidApplication.sharedApplication.collectionPackStore.fetchRolledCollectionPackRewards(FOMO_CONTEXT_KEY, new RemoteClient.Callback<List<CollectionPackRewardRoll>>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // On failure rolledReward keeps its current value, which is null when called from
                // initialize or reset.
                DebugLog.e("Could not roll rewards");
            }

            @Override
            public void onSuccess(List<CollectionPackRewardRoll> newlyRolledRewards) {
                try {
                    // Only the first rolled reward is offered
                    rolledReward = newlyRolledRewards.get(0);
                } catch (IndexOutOfBoundsException e) {
                    rolledReward = null;
                    DebugLog.e("No rewards found in response for rolled collection pack");
                }
            }
        });
    }

    /**
     * The start is built in steps: now plus any pending cooldown; replaced by the persisted window
     * if that has not ended; else replaced by the rewarded video store's next watch time if still
     * ahead; then delayed by a random amount.
     */
    public void scheduleNextVideoRewardOffer() {
        ATAApplication atapp = ATAApplication.sharedApplication;
        SharedPreferences sharedPreferences = atapp.getSharedPreferences(KEY_VIDEO_REWARD_OFFER_PREFERENCES, Context.MODE_PRIVATE);

        long secondsUntilNextOffer;
        long persistedOfferEndTime = sharedPreferences.getLong(KEY_OFFER_END_TIME, 0);
        long currentTimeMillis = System.currentTimeMillis();
        this.offerStartTime = currentTimeMillis;

        this.offerStartTime = this.offerStartTime + offerCooldownPeriod * 1000;
        offerCooldownPeriod = 0;

        // Check for unexpired offer times in sharedPreferences
        if (persistedOfferEndTime > 0 && persistedOfferEndTime > currentTimeMillis) {
            this.offerStartTime = sharedPreferences.getLong(KEY_OFFER_START_TIME, 0);
            this.offerEndTime = persistedOfferEndTime;
            refreshTimers();
            return;
        }

        // Do not serve up an offer if the rewarded video store is on cooldown
        Date rewardedVideoAvailableTime = SquidApplication.sharedApplication.rewardedVideoStore.getNextWatchTime(FOMO_CONTEXT_KEY);
        // The watch time in milliseconds is compared against server seconds times 1000; when
        // later, the start becomes that moment converted with getLocalTimeFromServerTime,
        // replacing the cooldown-based start rather than adding to it.
        if (rewardedVideoAvailableTime != null && rewardedVideoAvailableTime.getTime() > ATAApplication.sharedApplication.getCurrentServerTime() * 1000L) {
            this.offerStartTime = ATAApplication.sharedApplication.getLocalTimeFromServerTime(rewardedVideoAvailableTime.getTime() / 1000L) * 1000L;
        }

        // Math.random() is in [0, 1) and the cast truncates, giving 30 to 1799 s; e.g. 0.5 gives
        // 30 + 885 = 915 s, so after completeOffer the start lands 1800 + 915 = 2715 s from now
        // and ends 60 s later.
        secondsUntilNextOffer = (int) (VIDEO_REWARD_OFFER_MIN_TIME_SECS + (Math.random() * (VIDEO_REWARD_OFFER_MAX_TIME_SECS - VIDEO_REWARD_OFFER_MIN_TIME_SECS)));
        this.offerStartTime = this.offerStartTime + secondsUntilNextOffer * 1000;
        this.offerEndTime = this.offerStartTime + VIDEO_REWARD_OFFER_LENGTH_SECS * 1000;

        persistOfferTimes();
        refreshTimers();
    }

    @Override
    public String friendlyName() {
        return "Video Reward Offer Store";
    }
}
