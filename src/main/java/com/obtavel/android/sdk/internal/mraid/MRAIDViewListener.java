/*
 * Callbacks through which an MRAIDView reports what the ad's page asked for: load results, expand
 * or open with a target Uri, resize, reorient and close. onBridge forwards calls outside MRAID by
 * method name with string parameters.
 */
package com.obtavel.android.sdk.internal.mraid;

import android.net.Uri;

import java.util.Map;

/**
 * Calls of the ad's JavaScript that {@link MRAIDView} hands on.
 */
public interface MRAIDViewListener {
    void onLoaded(MRAIDView mraidView);

    void onFailed(MRAIDView mraidView);

    void onExpand(MRAIDView mraidView, Uri url);

    void onResize(MRAIDView mraidView);

    void onReorient(MRAIDView mraidView);

    void onClose(MRAIDView mraidView);

    void onOpen(MRAIDView mraidView, Uri url);

    void onBridge(MRAIDView mraidView, String method, Map<String, String> params);
}
