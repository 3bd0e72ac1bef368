/*
 * Lists the rewards that can still be collected. Binding shows each reward's text and sets its
 * header and the collect button's state from the server time. collect sends the matching collect
 * request for the reward type. On success it applies the player updates, removes the reward from
 * the manager and from this list, and tells the listeners; on failure it re-enables the button and
 * shows a toast.
 */
package ata.squid.common.rewards;

import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import ata.core.clients.RemoteClient;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.RewardManager;
import ata.squid.core.models.rewards.RewardCollectedPacket;
import ata.squid.core.models.rewards.UserOneTimeRewardInbox;
import ata.squid.core.models.rewards.UserRepeatRewardInbox;
import ata.squid.core.models.rewards.UserRewardInbox;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The rewards waiting in core.rewardManager (one-time ones first, then repeat ones), each with a
 * header showing its countdown or that it has expired, and a button that collects it.
 */
public abstract class RewardInboxCommonAdapter extends RecyclerView.Adapter<RewardViewHolder> {
    /**
     * Told after a reward has been collected and taken off the list.
     */
    public interface RewardCollectListener {
        void onRewardCollected(UserRewardInbox reward);
    }

    /**
     * Taken from the reward manager when the adapter is built. Collected rewards are removed from
     * it in onCollected.
     */
    protected List<UserRewardInbox> rewards;
    /**
     * Listeners are called in the order they were added, and none are ever removed.
     */
    private final List<RewardCollectListener> listeners = new ArrayList<RewardCollectListener>();

    public RewardInboxCommonAdapter() {
        rewards = SquidApplication.sharedApplication.rewardManager.userRewardInboxes();
    }

    public void addListener(RewardCollectListener listener) {
        listeners.add(listener);
    }

    @Override
    public int getItemCount() {
        return rewards.size();
    }

    /**
     * expireTime is a server time in seconds: when a one-time reward expires or when a repeat
     * reward can be collected again.
     */
    public void setHeaderCountdown(RewardViewHolder holder, long expireTime) {
        // The remaining time is expireTime minus the current server time, in seconds. For example,
        // 1000 minus 940 passes 60 to the timer formatter.
        holder.headerText.setText(TunaUtility.getTimerRemainingString(expireTime - SquidApplication.sharedApplication.getCurrentServerTime(), ""));
    }

    public void setHeaderDefault(RewardViewHolder holder) {
        holder.headerText.setText("");
    }

    public void setHeaderExpired(RewardViewHolder holder) {
        holder.headerText.setText(R.string.store_timer_expired);
        // An expired reward cannot be collected, so its button is disabled.
        holder.collectButton.setEnabled(false);
    }

    @Override
    public void onBindViewHolder(final RewardViewHolder holder, int position) {
        final UserRewardInbox reward = rewards.get(position);
        holder.headline.setText(reward.headline);
        holder.message.setText(reward.message);
        // Each bind re-enables the button first, because a recycled holder may have been disabled
        // for an earlier reward.
        holder.collectButton.setEnabled(true);
        // Server time is in seconds, and Date needs milliseconds.
        Date now = new Date(SquidApplication.sharedApplication.getCurrentServerTime() * 1000L);
        if (reward instanceof UserOneTimeRewardInbox) {
            Date expireDate = ((UserOneTimeRewardInbox) reward).expireDate;
            // A one-time reward without an expiry gets an empty header and stays collectable.
            if (expireDate == null) {
                setHeaderDefault(holder);
            } else if (expireDate.after(now)) {
                // The expiry is converted from milliseconds to seconds to match the server time.
                setHeaderCountdown(holder, expireDate.getTime() / 1000L);
            } else {
                setHeaderExpired(holder);
            }
        } else {
            // Same rule as RewardManager.updateUncollectedRewardsCount: collectable once
            // nextCollectTime has passed, until finalCollectTime.
            UserRepeatRewardInbox repeat = (UserRepeatRewardInbox) reward;
            // For a repeat reward, a final time that is now or past means expired. A next time
            // already passed means it can be collected now. Anything else shows the countdown to
            // the next time with the button off.
            if (repeat.finalCollectTime != null && !repeat.finalCollectTime.after(now)) {
                setHeaderExpired(holder);
            } else if (repeat.nextCollectTime != null && repeat.nextCollectTime.before(now)) {
                setHeaderDefault(holder);
            } else {
                // A missing next time gives a countdown target of 0, so the remaining time passed
                // to the formatter is negative.
                setHeaderCountdown(holder, repeat.nextCollectTime == null ? 0 : repeat.nextCollectTime.getTime() / 1000L);
                holder.collectButton.setEnabled(false);
            }
        }
        // The listener is set on every bind so that it captures the reward now at this position.
        holder.collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collect(reward, v);
            }
        });
    }

    protected void collect(final UserRewardInbox reward, final View button) {
        // The button stays disabled while the request runs, so a second tap cannot collect twice.
        // Only onCollectFailed turns it back on.
        button.setEnabled(false);
        final RewardManager rewardManager = SquidApplication.sharedApplication.rewardManager;
        if (reward instanceof UserOneTimeRewardInbox) {
            final UserOneTimeRewardInbox oneTime = (UserOneTimeRewardInbox) reward;
            rewardManager.collectUserRewardInbox(oneTime, true, new RemoteClient.Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
                    // Player updates are applied first. If applying them throws, the reward is
                    // neither removed nor reported as collected.
                    update(result.optJSONObject("player_updates"), button);
                    rewardManager.removeOneTimeReward(oneTime.userRewardInboxId);
                    onCollected(reward);
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    onCollectFailed(button, failure);
                }
            });
        } else {
            final UserRepeatRewardInbox repeat = (UserRepeatRewardInbox) reward;
            rewardManager.collectUserRepeatRewardInbox(repeat, new RemoteClient.Callback<RewardCollectedPacket>() {
                @Override
                public void onSuccess(RewardCollectedPacket result) throws RemoteClient.FriendlyException {
                    update(result.playerUpdates, button);
                    // The manager keeps the reward's next state; the list drops it until it is opened again.
                    rewardManager.removeRepeatReward(repeat.userRepeatRewardInboxId, result.userRepeatRewardInbox);
                    onCollected(reward);
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    onCollectFailed(button, failure);
                }
            });
        }
    }

    private void update(JSONObject updates, View button) throws RemoteClient.FriendlyException {
        // A response without player updates is skipped.
        if (updates != null) {
            try {
                SquidApplication.sharedApplication.accountStore.update(updates);
            } catch (JSONException e) {
                // Bad update JSON becomes a FriendlyException carrying the generic unknown-error
                // text.
                throw new RemoteClient.FriendlyException(button.getContext().getString(R.string.error_unknown_error), e);
            }
        }
    }

    private void onCollected(UserRewardInbox reward) {
        // The reward is removed by equality and the whole list is redrawn. Listeners hear about it
        // only after that.
        rewards.remove(reward);
        notifyDataSetChanged();
        for (RewardCollectListener listener : listeners) {
            listener.onRewardCollected(reward);
        }
    }

    private void onCollectFailed(View button, RemoteClient.Failure failure) {
        button.setEnabled(true);
        // The server's friendly message is shown if there is one, otherwise the generic error
        // text.
        CharSequence message = failure.friendlyMessage != null ? failure.friendlyMessage : button.getContext().getString(R.string.error_unknown_error);
        Toast.makeText(button.getContext(), message, Toast.LENGTH_LONG).show();
    }
}
