package com.obtavel.android.sdk.internal.mraid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obtavel.android.sdk.R;
import com.obtavel.android.sdk.internal.mediastream.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The API level matches Display.getRealMetrics, which setFrame and updateCloseButton both call to
 * read the full screen size and density.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MRAIDView extends FrameLayout {
    /**
     * Builds the view hierarchy in a fixed order: the WebView, then the close button, then the
     * bundled mraid script, then the initial mraid properties, then the frame. Each later
     * injection calls functions on the mraid object, so the raw mraidjs resource has to be
     * injected before them, and setFrame has to come after the FrameLayout.LayoutParams it casts
     * have been set on this view and on the WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    MRAIDView(final Context context, Rect frame) {
        super(context);
        setPadding(0, 0, 0, 0);
        // setFrame casts getLayoutParams() to FrameLayout.LayoutParams and edits its margins, so
        // the params must be of that type before setFrame runs.
        setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        setBackgroundColor(Color.BLACK);

        this.webView = new WebView(getContext());
        this.webView.setScrollContainer(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        MRAIDView mraidView = this;
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                boolean handled;
                // URI.create throws IllegalArgumentException on a string that is not a valid URI,
                // and getScheme returns null for a URL without a scheme.
                URI uri = URI.create(url);
                // Calls from the ad's JavaScript arrive as mraid://<command>?<query>
                if (uri.getScheme().equals("mraid")) {
                    handled = true;
                    String host = uri.getHost();
                    Map<String, String> parameters = new HashMap<>();

                    // The raw query is split on '&' and '=' before decoding, so percent-encoded
                    // '&' or '=' inside a value stay in the value. For example width=320&height=50
                    // becomes {width: "320", height: "50"}, and a bare key such as flag maps to
                    // null.
                    String query = uri.getRawQuery();
                    if (query != null) {
                        String[] keyValuePairs = query.split("&");
                        for (String keyValuePair : keyValuePairs) {
                            String[] keyValue = keyValuePair.split("=");
                            if (keyValue.length > 0) {
                                String key = Uri.decode(keyValue[0]);
                                String value = null;
                                if (keyValue.length > 1) {
                                    value = Uri.decode(keyValue[1]);
                                }
                                parameters.put(key, value);
                            }
                        }
                    }

                    // Only acts while LOADING, so a repeated load call does nothing. It moves to
                    // DEFAULT, fires ready, places the close button and sends a synthetic
                    // orientationchange before the listener's onLoaded.
                    if (host.equals("load")) {
                        if (mraidView.state == MRAIDState.LOADING) {
                            setState(MRAIDState.DEFAULT);

                            inject("mraid._fireEvent(\"ready\");");
                            updateCloseButton();
                            inject("var event = document.createEvent('OrientationEvent'); event.initEvent('orientationchange', false, false); window.dispatchEvent(event);");

                            MRAIDViewListener listener = mraidView.listener;
                            if (listener != null) {
                                mraidView.listener.onLoaded(mraidView);
                            }
                        }
                    } else if (host.equals("expandProperties")) {
                        try {
                            // Integer.parseInt throws NumberFormatException on a missing (null) or
                            // non-numeric value, so expandSize only changes when both width and
                            // height parse.
                            int width = Integer.parseInt(parameters.get("width"));
                            int height = Integer.parseInt(parameters.get("height"));
                            mraidView.expandSize = new Rect(0, 0, width, height);
                        } catch (NumberFormatException ignored) {
                        }
                        String useCustomCloseString = parameters.get("useCustomClose");
                        if (useCustomCloseString != null) {
                            // Values other than "true" or "false" leave the current flag
                            // unchanged. The same rule applies to the other boolean properties
                            // below.
                            if (useCustomCloseString.equals("true")) {
                                mraidView.useCustomClose = true;
                            } else if (useCustomCloseString.equals("false")) {
                                mraidView.useCustomClose = false;
                            }
                        }
                        updateCloseButton();
                    } else if (host.equals("expand")) {
                        // Uri.parse is given the url parameter as it is, whether or not the page
                        // sent one. The listener gets it only when expanding from DEFAULT or
                        // RESIZED, and in any other state the command is ignored.
                        Uri expandUrl = Uri.parse(parameters.get("url"));
                        if (mraidView.state == MRAIDState.DEFAULT || mraidView.state == MRAIDState.RESIZED) {
                            setState(MRAIDState.EXPANDED);
                            MRAIDViewListener listener = mraidView.listener;
                            if (listener != null) {
                                mraidView.listener.onExpand(mraidView, expandUrl);
                            }
                        }
                    } else if (host.equals("orientationProperties")) {
                        String allowOrientationChangeString = parameters.get("allowOrientationChange");
                        if (allowOrientationChangeString != null) {
                            if (allowOrientationChangeString.equals("true")) {
                                mraidView.allowOrientationChange = true;
                            } else if (allowOrientationChangeString.equals("false")) {
                                mraidView.allowOrientationChange = false;
                            }
                        }
                        String forceOrientationString = parameters.get("forceOrientation");
                        // An unknown or missing forceOrientation value is expected to give null
                        // from forValue, which keeps the previous value. onReorient fires whether
                        // or not anything changed.
                        MRAIDOrientation forceOrientation = MRAIDOrientation.forValue(forceOrientationString);
                        if (forceOrientation != null) {
                            mraidView.forceOrientation = forceOrientation;
                        }
                        if (mraidView.listener != null) {
                            mraidView.listener.onReorient(mraidView);
                        }
                    } else if (host.equals("resizeProperties")) {
                        try {
                            int offsetX = Integer.parseInt(parameters.get("offsetX"));
                            int offsetY = Integer.parseInt(parameters.get("offsetY"));
                            int width = Integer.parseInt(parameters.get("width"));
                            int height = Integer.parseInt(parameters.get("height"));
                            // Stores the offset in left and top and the size as the rectangle's
                            // extent. For example offsetX=10, offsetY=20, width=300, height=250
                            // gives Rect(10, 20, 310, 270).
                            mraidView.resizePosition = new Rect(offsetX, offsetY, offsetX + width, offsetY + height);
                        } catch (NumberFormatException ignored) {
                        }
                        String customClosePositionString = parameters.get("customClosePosition");
                        MRAIDPosition customClosePosition = MRAIDPosition.forValue(customClosePositionString);
                        if (customClosePosition != null) {
                            mraidView.customClosePosition = customClosePosition;
                        }
                        String useCustomCloseString = parameters.get("useCustomClose");
                        if (useCustomCloseString != null) {
                            if (useCustomCloseString.equals("true")) {
                                mraidView.allowOffscreen = true;
                            } else if (useCustomCloseString.equals("false")) {
                                mraidView.allowOffscreen = false;
                            }
                        }
                        updateCloseButton();
                    } else if (host.equals("resize")) {
                        // A resize is accepted for an inline ad in DEFAULT or for any ad already
                        // RESIZED, and it shifts the current position by the stored offset. For
                        // example current (0, 100, 360, 150) with resizePosition (10, 20, 310,
                        // 270) gives (10, 120, 310, 370), a 300x250 area moved by 10, 20.
                        if ((mraidView.placementType == MRAIDPlacementType.INLINE && mraidView.state == MRAIDState.DEFAULT) || mraidView.state == MRAIDState.RESIZED) {
                            setState(MRAIDState.RESIZED);
                            setCurrentPosition(new Rect(
                                    mraidView.currentPosition.left + mraidView.resizePosition.left,
                                    mraidView.currentPosition.top + mraidView.resizePosition.top,
                                    mraidView.currentPosition.left + mraidView.resizePosition.left + mraidView.resizePosition.width(),
                                    mraidView.currentPosition.top + mraidView.resizePosition.top + mraidView.resizePosition.height()));
                            MRAIDViewListener listener = mraidView.listener;
                            if (listener != null) {
                                mraidView.listener.onResize(mraidView);
                            }
                        } else if (mraidView.state == MRAIDState.EXPANDED) {
                            // An expanded ad cannot be resized, so the page gets an error event
                            // whose second argument names the resize action. In every other state
                            // the command is ignored without an event.
                            inject(String.format("mraid._fireEvent(\"error\", \"%s\", \"%s\");", "", "resize"));
                        }
                    } else if (host.equals("close")) {
                        // Closing an interstitial from DEFAULT hides it, while closing from
                        // EXPANDED or RESIZED returns to DEFAULT. Both paths call onClose, and in
                        // any other state nothing happens. The close button's click listener
                        // repeats these same rules.
                        if ((mraidView.placementType == MRAIDPlacementType.INTERSTITIAL && mraidView.state == MRAIDState.DEFAULT)) {
                            setState(MRAIDState.HIDDEN);
                            MRAIDViewListener listener = mraidView.listener;
                            if (listener != null) {
                                mraidView.listener.onClose(mraidView);
                            }
                        } else if (mraidView.state == MRAIDState.EXPANDED || mraidView.state == MRAIDState.RESIZED) {
                            setState(MRAIDState.DEFAULT);
                            MRAIDViewListener listener = mraidView.listener;
                            if (listener != null) {
                                mraidView.listener.onClose(mraidView);
                            }
                        }
                    } else if (host.equals("open")) {
                        Uri openUrl = Uri.parse(parameters.get("url"));
                        MRAIDViewListener listener = mraidView.listener;
                        if (listener != null) {
                            mraidView.listener.onOpen(mraidView, openUrl);
                        }
                    } else if (host.equals("log")) {
                        Log.d("obtavel", parameters.get("message"));
                    } else {
                        MRAIDViewListener listener = mraidView.listener;
                        if (listener != null) {
                            mraidView.listener.onBridge(mraidView, host, parameters);
                        }
                    }
                } else {
                    // While the creative is still loading, ordinary URLs return false so the
                    // WebView loads them itself. After that, navigation is intercepted and handed
                    // to the listener's onOpen instead.
                    if (mraidView.state == MRAIDState.LOADING) {
                        handled = false;
                    } else {
                        handled = true;
                        MRAIDViewListener listener = mraidView.listener;
                        if (listener != null) {
                            mraidView.listener.onOpen(mraidView, Uri.parse(url));
                        }
                    }
                }
                return handled;
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        addView(this.webView);

        this.closeButtonStateListDrawables = new StateListDrawable();
        // A negative attribute in a state set means the view is not in that state, so the cancel
        // drawable shows normally and cancel_white shows while the button is pressed.
        this.closeButtonStateListDrawables.addState(new int[]{-android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.cancel));
        this.closeButtonStateListDrawables.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.cancel_white));

        this.closeButton = new ImageButton(getContext());
        // Zero-size params are a placeholder, since updateCloseButton later sets the real size and
        // margins by casting these to FrameLayout.LayoutParams.
        this.closeButton.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        this.closeButton.setBackgroundColor(Color.TRANSPARENT);
        this.closeButton.setPadding(0, 0, 0, 0);
        this.closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((mraidView.placementType == MRAIDPlacementType.INTERSTITIAL && mraidView.state == MRAIDState.DEFAULT)) {
                    setState(MRAIDState.HIDDEN);
                    MRAIDViewListener listener = mraidView.listener;
                    if (listener != null) {
                        mraidView.listener.onClose(mraidView);
                    }
                } else if (mraidView.state == MRAIDState.EXPANDED || mraidView.state == MRAIDState.RESIZED) {
                    setState(MRAIDState.DEFAULT);
                    MRAIDViewListener listener = mraidView.listener;
                    if (listener != null) {
                        mraidView.listener.onClose(mraidView);
                    }
                }
            }
        });
        addView(this.closeButton);

        try {
            Resources resources = getContext().getResources();
            // Reads the bundled mraid script line by line and injects it as one string. An
            // IOException is swallowed, and construction goes on with the later injections anyway.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(resources.openRawResource(R.raw.mraidjs)));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
            inject(stringBuilder.toString());
        } catch (IOException ignored) {
        }

        // Each setter below both injects the value into the page and stores it in the matching
        // field, so native and page state start out the same: LOADING, inline, not viewable.
        setState(MRAIDState.LOADING);
        setPlacementType(MRAIDPlacementType.INLINE);
        setIsVisible(false);

        inject(String.format("mraid._setExpandPropertyUseCustomClose(%s)", "false"));
        this.useCustomClose = false;
        inject(String.format("mraid._setOrientationPropertyAllowOrientationChange(%s);", "true"));
        this.allowOrientationChange = true;
        MRAIDOrientation forceOrientation = MRAIDOrientation.NONE;
        inject(String.format("mraid._setOrientationPropertyForceOrientation(\"%s\");", forceOrientation.getValue()));
        this.forceOrientation = forceOrientation;
        MRAIDPosition customClosePosition = MRAIDPosition.TOPRIGHT;
        inject(String.format("mraid._setResizePropertyCustomClosePosition(\"%s\");", customClosePosition.getValue()));
        this.customClosePosition = customClosePosition;
        inject(String.format("mraid._setResizePropertyAllowOffscreen(%s);", "true"));
        this.allowOffscreen = true;
        inject("mraid._addFeature(\"inlineVideo\");");
        this.supportsInlineVideo = true;

        // Must come after customClosePosition is assigned, because setFrame ends in
        // updateCloseButton, which switches on that field and reads currentPosition.
        setFrame(frame);

        // When the page's load event fires, the script is expected to call mraid._call("load"),
        // which the load branch of the URL handler uses to move from LOADING to DEFAULT.
        inject("window.addEventListener(\"load\", function () { mraid._call(\"load\"); });");
        // Replaces window.orientation with a getter that returns a stored override, starting at 0.
        // mraid.orientation.set updates that override and dispatches orientationchange, so the
        // page sees the orientation native code assigns and not the device's.
        inject("(function () { var orientationOverride = 0; mraid.orientation = {}; mraid.orientation.set = function (orientation) { orientationOverride = orientation; window.dispatchEvent(new Event(\"orientationchange\")); }; window.__defineGetter__(\"orientation\", function () { return orientationOverride; }); })();");
    }

    /* Properties */

    private MRAIDState state;
    /**
     * These rectangles hold density-independent units as reported to the page, not pixels.
     * setFrame resets expandSize, resizePosition, maxSize and screenSize to the full screen on
     * every call.
     */
    private MRAIDPlacementType placementType;
    private boolean isVisible;
    private Rect expandSize;
    private Rect resizePosition;
    private Rect currentPosition;
    private Rect maxSize;
    private Rect defaultPosition;
    private Rect screenSize;
    private MRAIDPosition customClosePosition;
    private boolean allowOffscreen;
    private boolean supportsInlineVideo;

    /* End properties */

    private boolean useCustomClose;

    /**
     * Package-visible, with no setter, so other classes in the package can read the orientation
     * the ad last asked for, for example after onReorient.
     */
    boolean allowOrientationChange;
    MRAIDOrientation forceOrientation;

    private MRAIDViewListener listener;

    /**
     * This is the package's own WebView subclass, which supplies the inject method used
     * throughout.
     */
    WebView webView;
    ImageButton closeButton;
    private StateListDrawable closeButtonStateListDrawables;

    final void setListener(MRAIDViewListener listener) {
        this.listener = listener;
    }

    /**
     * Every change to the page's state goes through this single method.
     */
    public void inject(String string) {
        this.webView.inject(string);
    }

    /**
     * Converts currentPosition from density-independent units back to pixels and places a 40 dp
     * square button in the chosen corner or edge. For example, at density 2.625 with a 360-wide
     * frame, width is ceil(945) = 945, the button is 105 px, and TOPRIGHT gives leftMargin 840.
     * With custom close, the image becomes transparent, but the button keeps its size, position
     * and click handling.
     */
    private void updateCloseButton() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        float density = metrics.density;
        int width = (int) Math.ceil(this.currentPosition.width() * density);
        int height = (int) Math.ceil(this.currentPosition.height() * density);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.closeButton.getLayoutParams();
        layoutParams.width = (int) Math.ceil(40 * density);
        layoutParams.height = (int) Math.ceil(40 * density);
        // A null customClosePosition would make this switch throw a NullPointerException, which is
        // why the constructor assigns it before setFrame.
        switch (this.customClosePosition) {
            case TOPLEFT:
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
                break;
            case TOPRIGHT:
                layoutParams.leftMargin = width - (int) Math.ceil(40 * density);
                layoutParams.topMargin = 0;
                break;
            case BOTTOMLEFT:
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = height - (int) Math.ceil(40 * density);
                break;
            case BOTTOMRIGHT:
                layoutParams.leftMargin = width - (int) Math.ceil(40 * density);
                layoutParams.topMargin = height - (int) Math.ceil(40 * density);
                break;
            case TOPCENTER:
                layoutParams.leftMargin = (width / 2) - (int) Math.ceil((40 * density) / 2);
                layoutParams.topMargin = 0;
                break;
            case BOTTOMCENTER:
                layoutParams.leftMargin = (width / 2) - (int) Math.ceil((40 * density) / 2);
                layoutParams.topMargin = height - (int) Math.ceil(40 * density);
                break;
        }

        // The layout params object is changed in place and requestLayout is not called here.
        if (this.useCustomClose == false) {
            this.closeButton.setImageDrawable(this.closeButtonStateListDrawables);
        } else {
            this.closeButton.setImageResource(android.R.color.transparent);
        }
    }

    /**
     * Takes a frame in pixels: it sizes this view at the frame's offset and the WebView to fill
     * it, then reports the same geometry to the page in density-independent units.
     */
    final void setFrame(Rect frame) {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        float density = metrics.density;

        int x = frame.left;
        int y = frame.top;
        int width = frame.width();
        int height = frame.height();

        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        frameLayoutParams.leftMargin = x;
        frameLayoutParams.topMargin = y;
        frameLayoutParams.width = width;
        frameLayoutParams.height = height;

        FrameLayout.LayoutParams webViewFrame = (FrameLayout.LayoutParams) this.webView.getLayoutParams();
        webViewFrame.leftMargin = 0;
        webViewFrame.topMargin = 0;
        webViewFrame.width = width;
        webViewFrame.height = height;

        // Converts each value to dp, rounding up. At density 3.0, a frame of (0, 300) with size
        // 1080x150 becomes (0, 100) with size 360x50.
        x = (int) Math.ceil(x / density);
        y = (int) Math.ceil(y / density);
        width = (int) Math.ceil(width / density);
        height = (int) Math.ceil(height / density);
        Rect rect = new Rect(x, y, x + width, y + height);

        width = metrics.widthPixels;
        height = metrics.heightPixels;
        width = (int) Math.ceil(width / density);
        height = (int) Math.ceil(height / density);
        Rect screenSize = new Rect(0, 0, width, height);

        // setCurrentPosition must come before fireSizeChange, which reads currentPosition for the
        // size it reports.
        setExpandSize(screenSize);
        setResizePosition(screenSize);
        setCurrentPosition(rect);
        fireSizeChange();
        setMaxSize(screenSize);
        // The default position is recorded only on the first call, so later frames do not replace
        // it.
        if (defaultPosition == null) {
            setDefaultPosition(rect);
        }
        setScreenSize(screenSize);

        updateCloseButton();
    }

    /**
     * The field is assigned before fireStateChange because that method reads this.state for the
     * event payload.
     */
    private void setState(MRAIDState state) {
        inject(String.format("mraid._setState(\"%s\");", state.getValue()));
        this.state = state;
        fireStateChange();
    }

    final void setPlacementType(MRAIDPlacementType placementType) {
        inject(String.format("mraid._setPlacementType(\"%s\");", placementType.getValue()));
        this.placementType = placementType;
    }

    /**
     * The page receives both the updated isViewable value and a viewableChange event, in that
     * order.
     */
    final void setIsVisible(boolean isVisible) {
        inject(String.format("mraid._setIsViewable(%s);", isVisible ? "true" : "false"));
        this.isVisible = isVisible;
        fireViewableChange();
    }

    private void setExpandSize(Rect size) {
        inject(String.format("mraid._setExpandSize(%d, %d)", size.width(), size.height()));
        this.expandSize = size;
    }

    private void setResizePosition(Rect resizePosition) {
        inject(String.format("mraid._setResizePosition(%d, %d, %d, %d);", resizePosition.left, resizePosition.top, resizePosition.width(), resizePosition.height()));
        this.resizePosition = resizePosition;
    }

    private void setCurrentPosition(Rect currentPosition) {
        inject(String.format("mraid._setCurrentPosition(%d, %d, %d, %d);", currentPosition.left, currentPosition.top, currentPosition.width(), currentPosition.height()));
        this.currentPosition = currentPosition;
    }

    private void setMaxSize(Rect maxSize) {
        inject(String.format("mraid._setMaxSize(%d, %d);", maxSize.width(), maxSize.height()));
        this.maxSize = maxSize;
    }

    private void setDefaultPosition(Rect defaultPosition) {
        inject(String.format("mraid._setDefaultPosition(%d, %d, %d, %d);", defaultPosition.left, defaultPosition.top, defaultPosition.width(), defaultPosition.height()));
        this.defaultPosition = defaultPosition;
    }

    private void setScreenSize(Rect screenSize) {
        inject(String.format("mraid._setScreenSize(%d, %d);", screenSize.width(), screenSize.height()));
        this.screenSize = screenSize;
    }

    private void fireStateChange() {
        inject(String.format("mraid._fireEvent(\"stateChange\", \"%s\");", this.state.getValue()));
    }

    private void fireViewableChange() {
        inject(String.format("mraid._fireEvent(\"viewableChange\", %s);", this.isVisible ? "true" : "false"));
    }

    /**
     * Reports the current size in density-independent units, width then height, as read from
     * currentPosition.
     */
    private void fireSizeChange() {
        inject(String.format("mraid._fireEvent(\"sizeChange\", %d, %d);", this.currentPosition.width(), this.currentPosition.height()));
    }
}
