/*
 * Callback interface an ObtaVelInterstitial reports to; every method receives the interstitial, so
 * one listener can serve several ads.
 */
package com.obtavel.android.sdk;

/**
 * Events of an {@link ObtaVelInterstitial}: loaded or failed, then show, shown, dismiss and
 * dismissed.
 */
public interface ObtaVelInterstitialListener {

    void onInterstitialLoaded(ObtaVelInterstitial interstitial);

    /**
     * No error detail is passed, only the interstitial.
     */
    void onInterstitialFailed(ObtaVelInterstitial interstitial);

    void onInterstitialShow(ObtaVelInterstitial interstitial);

    void onInterstitialShown(ObtaVelInterstitial interstitial);

    void onInterstitialDismiss(ObtaVelInterstitial interstitial);

    void onInterstitialDismissed(ObtaVelInterstitial interstitial);

}
