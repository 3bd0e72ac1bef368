/*
 * Loads and shows one full-screen MRAID ad per ad unit, with an optional second slot that fetches
 * the next ad in advance. Each slot holds a view controller, a request handler, the ad response
 * and a ready flag. A request runs through DefaultRequestHandler, the HTML is loaded into the
 * controller, and the controller calls back onLoaded or onFailed; the controller passed back tells
 * which slot it belongs to. loadAd promotes a ready prefetched ad into the current slot, showAd
 * displays it, and onDismiss empties the current slot. Below API 19, loading only reports failure.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obtavel.android.sdk.ObtaVelInterstitial;
import com.obtavel.android.sdk.ObtaVelInterstitialListener;
import com.obtavel.android.sdk.ObtaVelSettings;
import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialListener;
import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialViewController;

import java.util.HashMap;
import java.util.Map;

@TargetApi(19)
public class Interstitial extends ObtaVelInterstitial implements MRAIDInterstitialListener {
    /**
     * Set only by onLoaded for the current controller or by promoting a prefetched ad. Cleared on
     * failure and on dismissal.
     */
    private boolean adReady;
    private AdResponse adResponse;
    private String adUnitId;
    private final Context context;
    private ObtaVelInterstitialListener listener;
    private MRAIDInterstitialViewController mraidInterstitialViewController;
    private Map<String, String> parameters;
    private AdResponse prefetchAdResponse;
    private MRAIDInterstitialViewController prefetchMRAIDInterstitialViewController;
    /**
     * True once the prefetched HTML has loaded. loadAd promotes the prefetch slot only then.
     */
    private boolean prefetchReady;
    /**
     * Non-null while a prefetch is pending or loaded, which makes prefetchAd skip starting
     * another.
     */
    private DefaultRequestHandler prefetchRequestHandler;
    private boolean prefetch;
    private DefaultRequestHandler requestHandler;

    /**
     * Holds one instance per ad unit id for the life of the process. The map is created when the
     * holder class is first touched.
     */
    static final class Singleton {
        private static final Map<String, Interstitial> interstitialMap = new HashMap<>();
    }

    /**
     * The parameters are used only when the instance is first created. An existing instance keeps
     * its own parameters even if different ones are passed here.
     */
    public static Interstitial getInterstitial(Context context, String adUnitId, Map<String, String> parameters) {
        Interstitial interstitial = Singleton.interstitialMap.get(adUnitId);
        if (interstitial == null) {
            interstitial = new Interstitial(context, adUnitId, parameters);
            Singleton.interstitialMap.put(adUnitId, interstitial);
        }
        return interstitial;
    }

    public static boolean exists(String adUnitId) {
        return Singleton.interstitialMap.containsKey(adUnitId);
    }

    public Interstitial(Context context, String adUnitId, Map<String, String> parameters) {
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        // The prefetch setting is read once here; later changes go through setPrefetch.
        this.prefetch = ObtaVelSettings.getPrefetch();
        this.parameters = parameters;
        if (this.prefetch) {
            prefetchAd();
        }
    }

    public String getAdUnitId() {
        return this.adUnitId;
    }

    public void setListener(ObtaVelInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isAdReady() {
        return this.adReady;
    }

    public Map<String, String> getParameters() {
        return this.parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setPrefetch(boolean prefetch) {
        // Below API 19 only the flag is stored, because prefetchAd returns at once there and
        // loadAd only reports failure.
        if (Build.VERSION.SDK_INT < 19) {
            this.prefetch = prefetch;
            return;
        }
        synchronized (this) {
            if (prefetch) {
                this.prefetch = true;
                prefetchAd();
            } else {
                if (this.prefetchMRAIDInterstitialViewController != null) {
                    this.prefetchMRAIDInterstitialViewController.setListener(null);
                    this.prefetchMRAIDInterstitialViewController.destroy();
                    this.prefetchMRAIDInterstitialViewController = null;
                }
                // Clearing the handler lets a later prefetchAd start a fresh request. A response
                // still in flight is then dropped, because its controller no longer matches the
                // prefetch slot.
                this.prefetchRequestHandler = null;
                this.prefetchAdResponse = null;
                this.prefetchReady = false;
                this.prefetch = false;
            }
        }
    }

    public void prefetchAd() {
        if (Build.VERSION.SDK_INT < 19) {
            return;
        }
        synchronized (this) {
            // Starts at most one prefetch at a time: a non-null handler means one is pending or
            // waiting to be promoted.
            if (this.prefetch && this.prefetchRequestHandler == null) {
                StringBuilder sb = new StringBuilder();
                if (this.parameters != null) {
                    for (String key : this.parameters.keySet()) {
                        // Joins the parameters into a query string, so {a=1, b=x y} becomes
                        // "a=1&b=x%20y". The whole string is then encoded again below, and once
                        // more by the URL builder when it is placed in q.
                        sb.append(String.format("%s%s=%s", new Object[]{sb.length() > 0 ? "&" : "", Uri.encode(key), Uri.encode(this.parameters.get(key))}));
                    }
                }
                final MRAIDInterstitialViewController prefetchController = new MRAIDInterstitialViewController(this.context, this);
                this.prefetchMRAIDInterstitialViewController = prefetchController;
                final Interstitial interstitial = this;
                this.prefetchRequestHandler = new DefaultRequestHandler(new AdRequestUrlBuilder(this.context, this.adUnitId, Uri.encode(sb.toString())), new AdResponseHandler() {
                    public final void processResponse(AdResponse adResponse) {
                        Log.d("obtavel", String.format("prefetched ad %s", new Object[]{adResponse.getURL()}));
                        // A response for a controller that was discarded or replaced after the
                        // request began is dropped.
                        if (prefetchController != interstitial.prefetchMRAIDInterstitialViewController) {
                            return;
                        }
                        interstitial.prefetchAdResponse = adResponse;
                        Uri uri = Uri.parse(adResponse.getURL());
                        // The scheme and host of the request URL become the base URL for the
                        // loaded HTML.
                        interstitial.prefetchMRAIDInterstitialViewController.loadHTML(adResponse.getResponse(), String.format("%s://%s", new Object[]{uri.getScheme(), uri.getHost()}));
                    }

                    public final void processError(AdResponse adResponse) {
                        Log.d("obtavel", String.format("failed to prefetch ad %s", new Object[]{adResponse.getURL()}));
                        interstitial.onFailed(interstitial.prefetchMRAIDInterstitialViewController);
                    }
                });
                this.prefetchAdResponse = null;
                this.prefetchRequestHandler.execute(new RequestData[]{RequestData.getInstance(this.context)});
            }
        }
    }

    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(Map<String, String> map) {
        if (Build.VERSION.SDK_INT < 19) {
            onFailed(null);
            return;
        }
        synchronized (this) {
            // A ready prefetch is moved into the current slot and reported at once, with no
            // network request. The prefetch slot is emptied so the next prefetchAd can fill it.
            if (this.prefetch && this.prefetchReady && !this.adReady) {
                this.mraidInterstitialViewController = this.prefetchMRAIDInterstitialViewController;
                this.requestHandler = this.prefetchRequestHandler;
                this.adResponse = this.prefetchAdResponse;
                this.adReady = this.prefetchReady;
                this.prefetchMRAIDInterstitialViewController = null;
                this.prefetchRequestHandler = null;
                this.prefetchAdResponse = null;
                this.prefetchReady = false;
                if (this.listener != null) {
                    this.listener.onInterstitialLoaded(this);
                }
            } else if (this.requestHandler == null) {
                StringBuilder sb = new StringBuilder();
                if (this.parameters != null) {
                    for (String key : this.parameters.keySet()) {
                        sb.append(String.format("%s%s=%s", new Object[]{sb.length() > 0 ? "&" : "", Uri.encode(key), Uri.encode(this.parameters.get(key))}));
                    }
                }
                AdRequestUrlBuilder adRequestUrlBuilder = new AdRequestUrlBuilder(this.context, this.adUnitId, Uri.encode(sb.toString()));
                // The per-call map becomes extra query parameters; the prefetch path never uses
                // it.
                adRequestUrlBuilder.setExtraParams(map);
                this.mraidInterstitialViewController = new MRAIDInterstitialViewController(this.context, this);
                final Interstitial interstitial = this;
                this.requestHandler = new DefaultRequestHandler(adRequestUrlBuilder, new AdResponseHandler() {
                    public final void processResponse(AdResponse adResponse) {
                        Log.d("obtavel", String.format("requested ad %s", new Object[]{adResponse.getURL()}));
                        interstitial.adResponse = adResponse;
                        Uri uri = Uri.parse(adResponse.getURL());
                        interstitial.mraidInterstitialViewController.loadHTML(adResponse.getResponse(), String.format("%s://%s", new Object[]{uri.getScheme(), uri.getHost()}));
                    }

                    public final void processError(AdResponse adResponse) {
                        Log.d("obtavel", String.format("failed to request ad %s", new Object[]{adResponse.getURL()}));
                        interstitial.onFailed(interstitial.mraidInterstitialViewController);
                    }
                });
                // adResponse stays null until processResponse stores the server's result.
                this.adResponse = null;
                this.requestHandler.execute(new RequestData[]{RequestData.getInstance(this.context)});
            }
        }
    }

    public void showAd() {
        synchronized (this) {
            // Does nothing unless an ad is ready, so calling it before onInterstitialLoaded has no
            // effect.
            if (this.adReady) {
                this.mraidInterstitialViewController.show();
            }
        }
    }

    public MRAIDInterstitialViewController getMRAIDViewController() {
        return this.mraidInterstitialViewController;
    }

    public void onLoaded(MRAIDInterstitialViewController controller) {
        synchronized (this) {
            // An identity comparison picks the slot. The prefetch controller only marks the
            // prefetch as ready, with no listener call. Any other controller marks the current ad
            // ready and reports it.
            if (controller == this.prefetchMRAIDInterstitialViewController) {
                this.prefetchReady = true;
            } else {
                this.adReady = true;
                if (this.listener != null) {
                    this.listener.onInterstitialLoaded(this);
                }
            }
        }
    }

    public void onFailed(MRAIDInterstitialViewController controller) {
        // Below API 19 no controllers exist, so the failure is reported straight to the listener.
        if (Build.VERSION.SDK_INT < 19) {
            if (this.listener != null) {
                this.listener.onInterstitialFailed(this);
            }
            return;
        }
        synchronized (this) {
            // A prefetch failure is silent and only empties the prefetch slot. A failure of any
            // other controller empties the current slot and notifies the listener.
            if (controller == this.prefetchMRAIDInterstitialViewController) {
                if (this.prefetchMRAIDInterstitialViewController != null) {
                    this.prefetchMRAIDInterstitialViewController.destroy();
                    this.prefetchMRAIDInterstitialViewController = null;
                }
                this.prefetchRequestHandler = null;
                this.prefetchAdResponse = null;
                this.prefetchReady = false;
            } else {
                if (this.mraidInterstitialViewController != null) {
                    this.mraidInterstitialViewController.destroy();
                    this.mraidInterstitialViewController = null;
                }
                this.requestHandler = null;
                this.adResponse = null;
                this.adReady = false;
                if (this.listener != null) {
                    this.listener.onInterstitialFailed(this);
                }
            }
        }
    }

    public void onShow(MRAIDInterstitialViewController controller) {
        if (this.listener != null) {
            this.listener.onInterstitialShow(this);
        }
    }

    public void onShown(MRAIDInterstitialViewController controller) {
        // The impression is sent once the ad is on screen, without waiting for the result, which
        // is only logged.
        final String impressionTrackingUrl = this.adResponse.getImpressionTrackingUrl();
        TrackerRequestHandler.track(impressionTrackingUrl, RequestData.getInstance(this.context).getUserAgent(), new TrackerResponseHandler() {
            public final void processTrackerResponse(String response) {
                Log.d("obtavel", String.format("logged impression %s", new Object[]{impressionTrackingUrl}));
            }

            public final void processTrackerError(Throwable error) {
                Log.d("obtavel", String.format("failed to log impression %s", new Object[]{impressionTrackingUrl}));
            }
        });
        // Starting the next prefetch here lets it load while the current ad is visible.
        if (this.prefetch) {
            prefetchAd();
        }
        if (this.listener != null) {
            this.listener.onInterstitialShown(this);
        }
    }

    public void onDismiss(MRAIDInterstitialViewController controller) {
        synchronized (this) {
            // adReady is cleared first and the listener is told next. Then the controller is
            // destroyed and the handler cleared, so a later loadAd starts fresh.
            this.adReady = false;
            if (this.listener != null) {
                this.listener.onInterstitialDismiss(this);
            }
            if (this.mraidInterstitialViewController != null) {
                this.mraidInterstitialViewController.destroy();
                this.mraidInterstitialViewController = null;
            }
            this.requestHandler = null;
            this.adResponse = null;
        }
    }

    public void onDismissed(MRAIDInterstitialViewController controller) {
        if (this.listener != null) {
            this.listener.onInterstitialDismissed(this);
        }
    }

    public void onBridge(MRAIDInterstitialViewController controller, String command, Map<String, String> params) {
        // Only two bridge commands are handled, hiding and restoring the close button; any other
        // command is ignored.
        if (command.equals("MNHideClose")) {
            controller.hideCloseButton();
        } else if (command.equals("MNUnhideClose")) {
            controller.showCloseButton();
        }
    }
}
