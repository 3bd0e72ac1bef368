/*
 * Callbacks for an interstitial controller's lifecycle, each passing the controller so one
 * listener can serve several interstitials. Showing and dismissing are each reported twice, before
 * and after. onBridge carries a command name with its parameters as a string map.
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.Map;

/**
 * Events of an {@link MRAIDInterstitialViewController}, and the bridge calls that are not MRAID's
 * own.
 */
public interface MRAIDInterstitialListener {
    void onLoaded(MRAIDInterstitialViewController controller);

    void onFailed(MRAIDInterstitialViewController controller);

    void onShow(MRAIDInterstitialViewController controller);

    void onShown(MRAIDInterstitialViewController controller);

    void onDismiss(MRAIDInterstitialViewController controller);

    void onDismissed(MRAIDInterstitialViewController controller);

    void onBridge(MRAIDInterstitialViewController controller, String command, Map<String, String> params);
}
