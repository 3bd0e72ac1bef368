/*
 * Public face of obtaVel interstitial ads. Static factories return the internal Interstitial
 * implementation, and subclasses supply listener, loading, readiness and showing. ViewGroup
 * overloads pass on only the group's context, and overloads without extras pass null.
 */
package com.obtavel.android.sdk;

import android.content.Context;
import android.view.ViewGroup;

import com.obtavel.android.sdk.internal.Interstitial;

import java.util.Map;

public abstract class ObtaVelInterstitial {

    public static ObtaVelInterstitial getInterstitial(Context context, String placementId, Map<String, String> extras) {
        return Interstitial.getInterstitial(context, placementId, extras);
    }

    public static ObtaVelInterstitial getInterstitial(ViewGroup viewGroup, String placementId, Map<String, String> extras) {
        // viewGroup must be non-null, since getContext is called on it before anything else.
        return Interstitial.getInterstitial(viewGroup.getContext(), placementId, extras);
    }

    public static ObtaVelInterstitial getInterstitial(Context context, String placementId) {
        return getInterstitial(context, placementId, null);
    }

    public static ObtaVelInterstitial getInterstitial(ViewGroup viewGroup, String placementId) {
        return getInterstitial(viewGroup.getContext(), placementId, null);
    }

    public abstract void setListener(ObtaVelInterstitialListener listener);

    public abstract void loadAd(Map<String, String> locals);

    public abstract void loadAd();

    public abstract boolean isAdReady();

    public abstract void showAd();

}
