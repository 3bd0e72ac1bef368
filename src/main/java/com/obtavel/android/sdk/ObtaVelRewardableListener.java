/*
 * Callback interface an ObtaVelRewardable reports to, each method receiving the rewardable so one
 * listener can serve several.
 */
package com.obtavel.android.sdk;

/**
 * Events of an {@link ObtaVelRewardable}, like those of an interstitial, plus the reward earned.
 */
public interface ObtaVelRewardableListener {

    void onRewardableLoaded(ObtaVelRewardable rewardable);

    void onRewardableFailed(ObtaVelRewardable rewardable);

    void onRewardableShow(ObtaVelRewardable rewardable);

    void onRewardableShown(ObtaVelRewardable rewardable);

    void onRewardableDismiss(ObtaVelRewardable rewardable);

    void onRewardableDismissed(ObtaVelRewardable rewardable);

    /**
     * Carries the earned reward together with the rewardable that produced it.
     */
    void onRewardableRewardUser(ObtaVelRewardable rewardable, ObtaVelReward reward);

}
