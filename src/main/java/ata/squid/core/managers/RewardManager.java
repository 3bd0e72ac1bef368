/*
 * Keeps the client's cached copy of a player's reward inboxes and the number of rewards that can
 * be collected right now. The remote calls fetch current one-time and repeat inboxes, or reward
 * history. Their chained callbacks store the parsed maps or list in the public fields, and the
 * inbox callbacks recount before the caller's callback receives the packet. Local removals edit
 * the same maps and recount too. Each recount pushes the new number to every registered listener.
 * The list accessors copy the cached data, so the matching fetch has to have succeeded first.
 */
package ata.squid.core.managers;

import android.content.Context;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.common.rewards.RewardUpdateListener;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.rewards.RewardCollectedPacket;
import ata.squid.core.models.rewards.UserOneTimeRewardInbox;
import ata.squid.core.models.rewards.UserRepeatRewardInbox;
import ata.squid.core.models.rewards.UserRewardHistoryInbox;
import ata.squid.core.models.rewards.UserRewardInbox;
import ata.squid.core.models.rewards.UserRewardPacket;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardManager extends BaseRemoteManager {
    private static final String TAG = RewardManager.class.getSimpleName();

    /**
     * A listener added twice is held once, because this is a set. No method here removes a
     * listener.
     */
    private HashSet<RewardUpdateListener> rewardUpdateListeners = new HashSet<RewardUpdateListener>();

    /**
     * setUncollectedRewardsCount and updateUncollectedRewardsCount notify listeners after writing
     * this field. Assigning the public field directly does not notify them.
     */
    public int uncollectedRewardsCount;
    /**
     * Both inbox maps stay null until getCurrentUserRewards succeeds. They are then replaced whole
     * by the packet's maps, and the remove methods edit them in place.
     */
    public Map<Integer, UserOneTimeRewardInbox> userRewardInboxMap;
    public Map<Integer, UserRepeatRewardInbox> userRepeatRewardInboxMap;
    public ArrayList<UserRewardHistoryInbox> userRewardHistoryInboxList;
    public boolean showRewardInbox;

    public RewardManager(Client client) {
        super(client);
    }

    private void notifyRewardUpdateListeners() {
        for (RewardUpdateListener listener : rewardUpdateListeners) {
            // Each listener receives the field's value at the time of the call, not a value
            // captured earlier.
            listener.onUncollectedRewardsCountUpdated(uncollectedRewardsCount);
        }
    }

    public void addRewardUpdateListener(RewardUpdateListener listener) {
        rewardUpdateListeners.add(listener);
    }

    /**
     * The reward is identified to the server only by its userRepeatRewardInboxId.
     */
    public void collectUserRepeatRewardInbox(final UserRepeatRewardInbox reward, RemoteClient.Callback<RewardCollectedPacket> callback) {
        Bundle args = new Bundle();
        args.putInt("reward_inbox_id", reward.userRepeatRewardInboxId);

        ChainCallback<RewardCollectedPacket> chainCallback = new ChainCallback<RewardCollectedPacket>(callback) {
            @Override
            public RewardCollectedPacket chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                RewardCollectedPacket packet = Model.create(RewardCollectedPacket.class, json);

                // This recount reads the cached maps, which this callback leaves unchanged.
                // removeRepeatReward is the local way to replace the collected entry so that its
                // new collect times count.
                updateUncollectedRewardsCount();

                return packet;
            }
        };
        this.client.performRemoteCall("game/rewards/collect_user_repeat_reward", args, chainCallback);
    }

    /**
     * The caller receives the raw JSON and this method does no recount. The cached entry only
     * leaves the count through removeOneTimeReward or a later fetch.
     */
    public void collectUserRewardInbox(final UserOneTimeRewardInbox reward, boolean addUpToMax, RemoteClient.Callback<JSONObject> callback) {
        Bundle args = new Bundle();
        args.putInt("reward_inbox_id", reward.userRewardInboxId);
        args.putBoolean("add_up_to_max", addUpToMax);

        this.client.performRemoteCall("game/rewards/collect_user_reward_add_up_to_max", args, callback);
    }

    public void getCurrentUserRewards(final RemoteClient.Callback<UserRewardPacket> callback) {
        ChainCallback<UserRewardPacket> chainCallback = new ChainCallback<UserRewardPacket>(callback) {
            @Override
            public UserRewardPacket chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                UserRewardPacket userRewardPacket = Model.create(UserRewardPacket.class, json);
                // Both maps are swapped for the packet's maps before the recount, so the recount
                // sees only server data.
                userRewardInboxMap = userRewardPacket.userRewardInboxResults;
                userRepeatRewardInboxMap = userRewardPacket.userRepeatRewardInboxResults;
                // The ChainCallback delivers the returned packet to the caller once the count is
                // recomputed.
                updateUncollectedRewardsCount();

                return userRewardPacket;
            }
        };

        this.client.performRemoteCall("game/rewards/current_user_rewards", null, chainCallback);
    }

    public ArrayList<UserRewardHistoryInbox> userRewardHistoryInboxes() {
        // Returns a copy, so callers can reorder it without touching the cache. It throws
        // NullPointerException if getHistoryUserRewards has not yet succeeded.
        return new ArrayList<UserRewardHistoryInbox>(userRewardHistoryInboxList);
    }

    public ArrayList<UserRewardInbox> userRewardInboxes() {
        // One-time inboxes come first and repeat inboxes follow. Within each group, the order is
        // whatever the map's values() gives. Both maps must already be set.
        ArrayList<UserOneTimeRewardInbox> userOneTimeRewardInboxes = new ArrayList<UserOneTimeRewardInbox>(userRewardInboxMap.values());
        ArrayList<UserRepeatRewardInbox> userRepeatRewardInboxes = new ArrayList<UserRepeatRewardInbox>(userRepeatRewardInboxMap.values());

        ArrayList<UserRewardInbox> rewardInboxes = new ArrayList<UserRewardInbox>(userOneTimeRewardInboxes);
        rewardInboxes.addAll(userRepeatRewardInboxes);

        return rewardInboxes;
    }

    public void getHistoryUserRewards(RemoteClient.Callback<ImmutableList<UserRewardHistoryInbox>> callback) {

        ModelListCallback<UserRewardHistoryInbox> cb = new ModelListCallback<UserRewardHistoryInbox>(callback, UserRewardHistoryInbox.class) {
            @Override
            public ImmutableList<UserRewardHistoryInbox> chain(JSONObject json) throws JSONException, ModelException {
                ImmutableList<UserRewardHistoryInbox> inboxes = super.chain(json);
                // The history is kept as a mutable copy of the immutable list that the caller also
                // receives.
                userRewardHistoryInboxList = new ArrayList(inboxes);
                return inboxes;
            }
        };

        // This overload sends no argument bundle.
        client.performRemoteCall("game/rewards/history_user_rewards", cb);
    }

    public void removeOneTimeReward(int id) {
        userRewardInboxMap.remove(id);
        updateUncollectedRewardsCount();
    }

    /**
     * Drops the entry under id. A non-null reward is then stored under its own
     * userRepeatRewardInboxId, which replaces a collected reward with its updated state. A null
     * reward simply removes the entry.
     */
    public void removeRepeatReward(int id, UserRepeatRewardInbox reward) {
        userRepeatRewardInboxMap.remove(id);
        if (reward != null) {
            userRepeatRewardInboxMap.put(reward.userRepeatRewardInboxId, reward);
        }
        updateUncollectedRewardsCount();
    }

    /**
     * Reads the whole asset into one buffer sized from available() and decodes it as UTF-8. It
     * returns null when opening or reading throws IOException.
     */
    public String loadJSONFromAsset(Context context, String fileName) {
        String json;
        try {
            InputStream is = context.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public void setShowRewardInbox(boolean visible) {
        // Only stores the flag; it does not notify listeners.
        showRewardInbox = visible;
    }

    /**
     * Sets the count outright rather than computing it from the maps. The value stands until the
     * next updateUncollectedRewardsCount.
     */
    public void setUncollectedRewardsCount(int count) {
        this.uncollectedRewardsCount = count;
        notifyRewardUpdateListeners();
    }

    public void updateUncollectedRewardsCount() {
        // If either map has not been fetched yet, the count is forced to 0 and listeners are still
        // told.
        if (userRewardInboxMap == null || userRepeatRewardInboxMap == null) {
            this.uncollectedRewardsCount = 0;
            notifyRewardUpdateListeners();
            return;
        }
        // Server time in seconds becomes milliseconds for Date. The long literal keeps the product
        // in long arithmetic: 3,000,000 s times 1000 is 3,000,000,000, which is past the int
        // maximum of 2,147,483,647.
        long serverTime = SquidApplication.sharedApplication.getCurrentServerTime() * 1000L;
        int uncollectedCount = 0;
        Date now = new Date(serverTime);
        ArrayList<UserOneTimeRewardInbox> userOneTimeRewardInboxes = new ArrayList<>(userRewardInboxMap.values());
        ArrayList<UserRepeatRewardInbox> userRepeatRewardInboxes = new ArrayList<>(userRepeatRewardInboxMap.values());
        for (UserOneTimeRewardInbox reward : userOneTimeRewardInboxes) {
            // A one-time reward counts when it never expires or when its expiry is strictly after
            // now. An expiry equal to now is treated as expired.
            if (reward.expireDate == null || reward.expireDate.after(now)) {
                uncollectedCount++;
            }
        }
        for (UserRepeatRewardInbox reward : userRepeatRewardInboxes) {
            // A repeat reward is skipped when it has no next collect time, or when that time is
            // not strictly before now, so a time equal to now is skipped too.
            if (reward.nextCollectTime == null || !reward.nextCollectTime.before(now)) {
                continue;
            }
            // Once the repeat reward is collectable, it counts only if it has no final time or its
            // final time is still ahead. For example, a next time 10 s ago with a final time 1 h
            // ahead counts; the same next time with a final time 5 s ago does not.
            if (reward.finalCollectTime == null || reward.finalCollectTime.after(now)) {
                uncollectedCount++;
            }
        }
        this.uncollectedRewardsCount = uncollectedCount;
        notifyRewardUpdateListeners();
    }

}
