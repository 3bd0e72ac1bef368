// Stand-in for the AppLovin SDK's privacy settings: nothing to pass on, as no ad is served.
package com.applovin.sdk;

import android.content.Context;

/**
 * Both calls are ignored; AppLovin stores these consent flags.
 */
public class AppLovinPrivacySettings {
    public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context) {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
