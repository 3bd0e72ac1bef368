/*
 * Static helpers that forward an activity's pause and resume to a WebView. Both do nothing when
 * the WebView is null.
 */
package com.obtavel.android.sdk.internal.util;

import android.webkit.WebView;

/**
 * Pauses and resumes a WebView with its activity; the WebView may already be destroyed (null).
 */
public final class WebViewUtil {

    /**
     * A finishing page is stopped and blanked, so its sound or video does not go on after it closes.
     */
    public static void onPause(WebView webView, boolean isFinishing) {
        if (webView == null) {
            return;
        }
        if (isFinishing) {
            // Loading is stopped before the blank page is requested, so a pending load cannot
            // replace it.
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
        // The WebView is paused whether or not the activity is finishing.
        webView.onPause();
    }

    public static void onResume(WebView webView) {
        if (webView != null) {
            webView.onResume();
        }
    }

    private WebViewUtil() {
    }
}
