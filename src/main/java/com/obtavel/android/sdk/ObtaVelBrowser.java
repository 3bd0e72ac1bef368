/*
 * Shows a destination URL in a full-screen in-app browser activity. open() starts it in a new task
 * with the URL as an extra, and a static flag stops a second copy from being started until
 * onDestroy clears it. onCreate builds the layout in code: a web view above a dark toolbar of
 * back, forward, refresh and close buttons, plus an inflated spinner. It then loads the URL. The
 * WebViewClient hands deep links with an installed handler to another app and keeps back/forward
 * in step with history, while the WebChromeClient drives title and progress. Cookie syncing and
 * web view pausing follow onPause and onResume.
 */
package com.obtavel.android.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obtavel.android.sdk.internal.util.IntentUtil;
import com.obtavel.android.sdk.internal.util.WebViewUtil;

/**
 * TargetApi tells lint this class is meant for API 16 (Jelly Bean), the level that added the
 * SYSTEM_UI_FLAG_FULLSCREEN and layout flags used in onCreate.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class ObtaVelBrowser extends Activity {

    /**
     * Static, so it is shared by open() and every instance; set in open and cleared only in
     * onDestroy, and while it is true further open calls do nothing.
     */
    private static boolean alreadyPresent;

    private ImageButton closeButton;
    private ImageButton refreshButton;
    /**
     * Package-private so the anonymous client and listener classes in onCreate can reach these
     * views.
     */
    ImageButton forwardButton;
    ImageButton backButton;
    WebView webView;
    ProgressBar spinner;

    public static void open(Context context, String destinationUrl) {
        if (!alreadyPresent) {
            alreadyPresent = true;
            Intent intent = new Intent(context, ObtaVelBrowser.class);
            intent.putExtra("OBTAVEL_DESTINATION_URL_KEY", destinationUrl);
            // Needed because the caller's context need not be an Activity, and starting an
            // activity from a non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up front, so a caller that started this for a result sees RESULT_OK however the page
        // is closed.
        setResult(RESULT_OK);

        // Must come before setContentView below, or the window feature request is rejected at
        // runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        LinearLayout baseLayout = new LinearLayout(this);
        baseLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        baseLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        baseLayout.addView(relativeLayout);

        LinearLayout bottomAlignedLayout = new LinearLayout(this);
        // Id 1 is what the ABOVE rule for the web view refers to, so the page sits above the
        // toolbar; changing one needs the other changed too.
        bottomAlignedLayout.setId(1);
        RelativeLayout.LayoutParams bottomAlignedLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomAlignedLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomAlignedLayout.setLayoutParams(bottomAlignedLayoutParams);
        bottomAlignedLayout.setBackgroundColor(Color.DKGRAY);
        relativeLayout.addView(bottomAlignedLayout);

        backButton = getButton(super.getResources().getDrawable(
                R.drawable.ic_arrow_back_white_24dp),
                super.getResources().getDrawable(
                        R.drawable.ic_arrow_back_black_24dp));

        forwardButton = getButton(super.getResources().getDrawable(
                R.drawable.ic_arrow_forward_white_24dp),
                super.getResources().getDrawable(
                        R.drawable.ic_arrow_forward_black_24dp));

        refreshButton = getButton(super.getResources().getDrawable(
                R.drawable.ic_refresh_white_24dp),
                super.getResources().getDrawable(
                        R.drawable.ic_refresh_black_24dp));

        closeButton = getButton(super.getResources().getDrawable(
                R.drawable.ic_close_white_24dp),
                super.getResources().getDrawable(
                        R.drawable.ic_close_black_24dp));

        // Add order sets left-to-right order, and the weight of 1.0 from getButton gives each of
        // the four buttons a quarter of the width.
        bottomAlignedLayout.addView(backButton);
        bottomAlignedLayout.addView(forwardButton);
        bottomAlignedLayout.addView(refreshButton);
        bottomAlignedLayout.addView(closeButton);

        webView = new WebView(this);
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        webViewParams.addRule(RelativeLayout.ABOVE, 1);
        webView.setLayoutParams(webViewParams);
        relativeLayout.addView(webView);

        // With attachToRoot true, inflate returns relativeLayout, so findViewById searches it; the
        // spinner is added after the web view and so is drawn over it.
        spinner = (ProgressBar) getLayoutInflater().inflate(R.layout.layout_obtavel_progress_bar, relativeLayout, true).findViewById(R.id.progressBar);
        spinner.setVisibility(View.VISIBLE);

        setContentView(baseLayout);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);

        // The URL placed by open(); it is null if the activity was started any other way.
        String destinationUrl = getIntent().getStringExtra("OBTAVEL_DESTINATION_URL_KEY");
        webView.loadUrl(destinationUrl);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A deep link with an app to handle it is launched, this browser finishes, and
                // true stops the web view; any other URL returns false so the web view loads it
                // itself.
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (IntentUtil.isDeepLinkUrl(url) && IntentUtil.isIntentPresent(ObtaVelBrowser.this, intent)) {
                        startActivity(intent);
                        finish();
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void onReceivedError(WebView webView, int code, String desc, String url) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Forward is disabled while a page loads, and onPageFinished then sets both arrows
                // from the web view's history.
                forwardButton.setEnabled(false);
                forwardButton.setClickable(false);
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (view.canGoBack()) {
                    backButton.setEnabled(true);
                    backButton.setClickable(true);
                } else {
                    backButton.setEnabled(false);
                    backButton.setClickable(false);
                }

                if (view.canGoForward()) {
                    forwardButton.setEnabled(true);
                    forwardButton.setClickable(true);
                } else {
                    forwardButton.setEnabled(false);
                    forwardButton.setClickable(false);
                }
                spinner.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                ObtaVelBrowser.this.setTitle("Loading...");
                // WebView progress runs 0–100 and Activity progress 0–10000, e.g. 50 becomes 5000;
                // at 100 the spinner is hidden and the title becomes the page URL.
                ObtaVelBrowser.this.setProgress(progress * 100);
                if (progress == 100) {
                    spinner.setVisibility(View.INVISIBLE);
                    ObtaVelBrowser.this.setTitle(webView.getUrl());
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Created here because onCreate runs before onResume, whose getInstance call needs the
        // manager to exist; sync starts now and stops in onPause.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected final void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
        // isFinishing is passed so the helper can tell a final pause from a temporary one.
        WebViewUtil.onPause(webView, isFinishing());
    }

    @Override
    protected final void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        WebViewUtil.onResume(webView);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Clearing the flag lets the next open() call start a new browser.
        alreadyPresent = false;

        // The web view is destroyed and dropped, and the null check keeps a second destroy from
        // running.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    private ImageButton getButton(Drawable enabledDrawable, Drawable disabledDrawable) {
        ImageButton button = new ImageButton(this);
        // Weight 1.0 shares the toolbar width equally among the buttons, and each is centred
        // vertically.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(layoutParams);

        StateListDrawable drawable = new StateListDrawable();
        // A StateListDrawable uses the first matching state, so an enabled button shows the first
        // drawable, and a disabled, unpressed one the second.
        drawable.addState(new int[] { android.R.attr.state_enabled }, enabledDrawable);
        drawable.addState(new int[] { -android.R.attr.state_pressed }, disabledDrawable);

        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageDrawable(drawable);
        return button;
    }
}
