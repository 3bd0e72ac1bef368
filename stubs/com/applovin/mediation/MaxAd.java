// Stand-in for the AppLovin SDK's MaxAd: the placement an ad was asked for.
package com.applovin.mediation;

/**
 * Holds only the placement; AppLovin's MaxAd is an interface with more getters.
 */
public class MaxAd {
    private final String placement;

    public MaxAd(String placement) {
        this.placement = placement;
    }

    public String getPlacement() {
        return placement;
    }
}
