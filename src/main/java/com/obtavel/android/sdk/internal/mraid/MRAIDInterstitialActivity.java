/*
 * Hosts a full-screen interstitial when its controller has no ViewGroup. The Intent carries an
 * integer key that onCreate resolves through MRAIDData to the controller, and later lifecycle and
 * configuration events are passed to that controller. The static helpers read the auto-rotate
 * setting and the current orientation for the controller's orientation logic.
 */
package com.obtavel.android.sdk.internal.mraid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MRAIDInterstitialActivity extends Activity {
    private MRAIDInterstitialViewController interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed instead of the saved state, so the framework restores no view state; the
        // content comes from the controller.
        super.onCreate(null);

        // A missing extra gives key 0. A key with no entry, such as one the controller's onDestroy
        // already removed, yields null and the activity finishes.
        interstitial = (MRAIDInterstitialViewController) MRAIDData.getInstance().get(getIntent().getIntExtra("interstitial", 0));
        if (interstitial != null) {
            interstitial.onCreate(this);
        } else {
            finish();
        }
    }

    static boolean getOrientationLocked(Context context) {
        // Orientation counts as locked unless the auto-rotate setting is exactly 1; an absent
        // setting reads as 0, so locked.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1;
    }

    static int getScreenOrientation(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;
        int rotation = display.getRotation();

        // A display is natural portrait if it is taller at 0 or 180 degrees, or wider at 90 or
        // 270. For example, a 1080x2340 phone at ROTATION_90 reports 2340x1080, so it stays
        // natural portrait and gives LANDSCAPE. A 2560x1600 tablet at ROTATION_90 reports
        // 1600x2560, which gives REVERSE_PORTRAIT. A square display counts as natural portrait.
        boolean isNaturalPortrait = (displayHeight >= displayWidth && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
                (displayWidth >= displayHeight && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270));

        if (isNaturalPortrait) {
            switch(rotation) {
                case Surface.ROTATION_0: return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_90: return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default: return -1;
            }
        } else {
            switch(rotation) {
                case Surface.ROTATION_0: return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_90: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_180: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_270: return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                default: return -1;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (interstitial != null) {
            interstitial.onDestroy(this);
        }
        interstitial = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (interstitial != null) {
            interstitial.onConfigurationChanged(this, newConfig);
        }
    }

    // Prevent any ability to close interstitial until webView closes activity
    @Override
    public void onBackPressed() {}
}
