/*
 * Static helpers that sort url strings by scheme and ask the package manager whether any activity
 * matches an intent. isDeepLinkUrl builds on isHttpUrl, so the two never both return true for the
 * same url.
 */
package com.obtavel.android.sdk.internal.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Tells web urls from deep links, and whether some activity can open an intent.
 */
public final class IntentUtil {

    public static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        // A string without a scheme, such as a bare path, gives a null scheme, and both
        // comparisons then return false.
        String scheme = Uri.parse(url).getScheme();
        // The match ignores case, so "HTTPS" counts as https.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * A url with a scheme other than http(s), e.g. market://details?id=..., that another app opens.
     */
    public static boolean isDeepLinkUrl(String url) {
        // Requiring a scheme keeps relative or schemeless strings from being treated as deep
        // links.
        return url != null && Uri.parse(url).getScheme() != null && !isHttpUrl(url);
    }

    public static boolean isIntentPresent(Context context, Intent intent) {
        // A flags value of 0 asks for every matching activity, so the method is true as soon as
        // any one matches.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    private IntentUtil() {
    }
}
