/*
 * Receives the new count of uncollected rewards each time it changes.
 */
package ata.squid.common.rewards;

/**
 * Told by core.rewardManager when the number of uncollected rewards in the reward inbox changes.
 */
public interface RewardUpdateListener {
    void onUncollectedRewardsCountUpdated(int count);
}
