/*
 * Public face of obtaVel rewarded ads, which ObtaVelStore uses through setListener, loadAd,
 * isAdReady and showAd. Static factories return the internal Rewardable implementation, and
 * subclasses supply the behaviour. Factories without extras pass null, and ViewGroup ones use only
 * the group's context.
 */
package com.obtavel.android.sdk;

import android.content.Context;
import android.view.ViewGroup;

import com.obtavel.android.sdk.internal.Rewardable;

import java.util.Map;

public abstract class ObtaVelRewardable {

    public static ObtaVelRewardable getRewardable(Context context, String placementId, Map<String, String> extras) {
        return Rewardable.getRewardable(context, placementId, extras);
    }

    public static ObtaVelRewardable getRewardable(Context context, String placementId) {
        return getRewardable(context, placementId, null);
    }

    public static ObtaVelRewardable getRewardable(ViewGroup viewGroup, String placementId) {
        return getRewardable(viewGroup.getContext(), placementId, null);
    }

    /**
     * Calls Rewardable directly instead of going through the Context overload, with the same
     * result; viewGroup must be non-null.
     */
    public static ObtaVelRewardable getRewardable(ViewGroup viewGroup, String placementId, Map<String, String> extras) {
        return Rewardable.getRewardable(viewGroup.getContext(), placementId, extras);
    }

    public abstract void setListener(ObtaVelRewardableListener listener);

    public abstract void loadAd(Map<String, String> locals);

    public abstract void loadAd();

    public abstract boolean isAdReady();

    public abstract void showAd();

}
