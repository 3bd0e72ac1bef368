// Stand-in for the AppLovin SDK's MaxReward: never given, as no ad is served.
package com.applovin.mediation;

/**
 * Has no label or amount, unlike AppLovin's MaxReward.
 */
public interface MaxReward {
}
