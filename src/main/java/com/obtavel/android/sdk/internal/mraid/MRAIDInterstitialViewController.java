/*
 * Drives an interstitial built on an MRAIDView that fills the real display. With a client
 * ViewGroup, show() starts no activity. Without one, show() registers the controller in MRAIDData
 * and starts MRAIDInterstitialActivity, which then calls onCreate, onConfigurationChanged and
 * onDestroy. In between, the controller keeps the view's frame and the orientation angle reported
 * to the ad's script in step with the display, and sets the activity's requested orientation.
 * MRAIDView events arrive through the listener methods and are relayed to the
 * MRAIDInterstitialListener.
 */
package com.obtavel.android.sdk.internal.mraid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.obtavel.android.sdk.ObtaVelBrowser;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class MRAIDInterstitialViewController implements MRAIDViewListener {
    private final Context context;
    private ViewGroup viewGroup;
    /**
     * Set by onCreate and cleared by onDestroy; updateOrientation and onOpen do nothing while it
     * is null.
     */
    private Activity activity;
    private MRAIDInterstitialListener listener;
    private MRAIDView mraidView;

    public MRAIDInterstitialViewController(ViewGroup viewGroup, MRAIDInterstitialListener listener) {
        // Only the application context is kept, so the controller holds no reference to the
        // ViewGroup's activity through its context.
        this(viewGroup.getContext().getApplicationContext(), listener);

        this.viewGroup = viewGroup;
    }

    public MRAIDInterstitialViewController(Context ctx, MRAIDInterstitialListener listener) {
        context = ctx;
        this.listener = listener;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);

        // The initial frame is the full real display, including system-bar areas; for example,
        // 1080x2340 on such a phone.
        mraidView = new MRAIDView(context, new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels));
        mraidView.setPlacementType(MRAIDPlacementType.INTERSTITIAL);
        mraidView.setListener(this);
    }

    public void setListener(MRAIDInterstitialListener listener) { this.listener = listener; }

    public void loadHTML(String html, String baseUrl) {
        // The base URL resolves relative links in the ad markup, and the HTML is loaded as UTF-8
        // text/html.
        mraidView.webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    public void show() {
        if (listener != null) {
            listener.onShow(this);
        }
        mraidView.setIsVisible(true);

        // Without a ViewGroup from the client, the interstitial is presented in its own Activity
        if (viewGroup == null) {
            Intent intent = new Intent(context, MRAIDInterstitialActivity.class);
            // NEW_TASK is required because the stored context may be the application context,
            // which cannot start an activity in an existing task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The key is the controller's identity hash code, and the activity reads it back from
            // this extra.
            intent.putExtra("interstitial", MRAIDData.getInstance().set(this));

            context.startActivity(intent);
        }
    }

    public void showCloseButton() {
        mraidView.closeButton.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton() {
        mraidView.closeButton.setVisibility(View.GONE);
    }

    // Locks activity orientation based on app and ad settings
    public void updateOrientation() {
        if (activity != null) {
            boolean isActivityOrientationLocked = MRAIDInterstitialActivity.getOrientationLocked(activity);
            boolean allowOrientationChange = mraidView.allowOrientationChange;
            MRAIDOrientation forceOrientation = mraidView.forceOrientation;

            // If auto-rotate is off, or the ad neither allows changes nor forces an orientation,
            // the current orientation family is kept. The sensor variant still follows a
            // 180-degree flip; for example, a phone held landscape with auto-rotate off gets
            // SENSOR_LANDSCAPE. Otherwise a forced orientation wins, and with none forced and
            // changes allowed, all four orientations are permitted.
            if (isActivityOrientationLocked || (!allowOrientationChange && forceOrientation == MRAIDOrientation.NONE)) {
                switch (MRAIDInterstitialActivity.getScreenOrientation(activity)) {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        break;
                    }
                    // An unrecognised orientation (-1) leaves the requested orientation as it was.
                    default: break;
                }
            } else if (forceOrientation == MRAIDOrientation.PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (forceOrientation == MRAIDOrientation.LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    public void destroy() {
        if (mraidView != null) {
            if (mraidView.webView != null) {
                // The WebView is destroyed before the reference is dropped so it releases its
                // resources; then the view's children are detached.
                mraidView.webView.destroy();
                mraidView.webView = null;
            }
            mraidView.removeAllViews();
            mraidView = null;
        }
    }

    @Override
    public void onLoaded(MRAIDView mraidView) {
        if (listener != null) {
            listener.onLoaded(this);
        }
    }
    @Override
    public void onFailed(MRAIDView mraidView) {
        if (listener != null) {
            listener.onFailed(this);
        }
    }
    /**
     * Expand and resize requests are ignored for this placement.
     */
    @Override
    public void onExpand(MRAIDView mraidView, Uri url) {}
    @Override
    public void onResize(MRAIDView mraidView) {}
    @Override
    public void onReorient(MRAIDView mraidView) {
        updateOrientation();
    }
    @Override
    public void onClose(MRAIDView mraidView) {
        // The listener hears of dismissal first. Finishing the activity then leads to
        // onDestroy(Activity), which notifies the listener with onDismiss and then onDismissed.
        if (listener != null) {
            listener.onDismiss(this);
        }

        if (activity != null && activity instanceof MRAIDInterstitialActivity) {
            activity.finish();
        }
    }
    @Override
    public void onOpen(MRAIDView mraidView, Uri url) {
        if (activity != null) {
            // The browser opens from the activity, and overridePendingTransition(0, 0) removes the
            // transition animation.
            ObtaVelBrowser.open(activity, url.toString());
            activity.overridePendingTransition(0, 0);
        }
    }
    @Override
    public void onBridge(MRAIDView mraidView, String method, Map<String, String> params) {
        if (listener != null) {
            listener.onBridge(this, method, params);
        }
    }

    public void onCreate(Activity activity) {
        this.activity = activity;

         if (activity != null && activity instanceof MRAIDInterstitialActivity) {
             // Window features must be requested before setContentView, so the title bar and
             // fullscreen flags come first; the system UI flags hide the status and navigation
             // bars in sticky immersive mode.
             activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
             activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
             activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE );
             activity.setContentView(mraidView);
         }

         updateOrientation();

         Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         DisplayMetrics displayMetrics = new DisplayMetrics();
         display.getRealMetrics(displayMetrics);
         mraidView.setFrame(new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels));

         // Angles sent to the script are 0 for portrait, 90 for landscape, 180 for reverse
         // portrait and -90 for reverse landscape; an unknown orientation (-1) sends nothing.
         switch(MRAIDInterstitialActivity.getScreenOrientation(activity)) {
             case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: mraidView.inject(String.format("mraid.orientation.set(%s)", 0)); break;
             case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: mraidView.inject(String.format("mraid.orientation.set(%s)", 90)); break;
             case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: mraidView.inject(String.format("mraid.orientation.set(%s)", 180)); break;
             case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: mraidView.inject(String.format("mraid.orientation.set(%s)", -90)); break;
         }

         if (listener != null) {
             listener.onShown(this);
         }
    }


    public void onDestroy(Activity activity) {
        // Removing the MRAIDData entry means a later Intent with this key finds nothing, and that
        // activity finishes at once.
        this.activity = null;
        mraidView = null;
        MRAIDData.getInstance().remove(this);

        if (listener != null) {
            listener.onDismiss(this);
            listener.onDismissed(this);
        }
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);

        // Example: rotating a 1080x2340 phone from portrait to landscape injects
        // mraid.orientation.set(90) and resizes the frame to 2340x1080.
        switch(MRAIDInterstitialActivity.getScreenOrientation(activity)) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: mraidView.inject(String.format("mraid.orientation.set(%s)", 0)); break;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: mraidView.inject(String.format("mraid.orientation.set(%s)", 90)); break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: mraidView.inject(String.format("mraid.orientation.set(%s)", 180)); break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: mraidView.inject(String.format("mraid.orientation.set(%s)", -90)); break;
        }

        mraidView.setFrame(new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels));
    }
}
