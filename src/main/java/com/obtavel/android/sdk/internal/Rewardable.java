/*
 * Manages rewarded ads, with one shared instance per ad unit id kept in a static map. An ad moves
 * along one path: parameters are encoded into a query string, a DefaultRequestHandler fetches the
 * ad, the HTML is loaded into an MRAIDInterstitialViewController, and that controller calls back
 * into the listener methods here, which set readiness flags and forward events. Two slots exist, a
 * current one and a prefetch one, and loadAd promotes a ready prefetch into the current slot
 * instead of requesting. Callbacks tell the slots apart by comparing the controller they receive
 * with the prefetch controller, and slot changes are made under this instance's lock.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obtavel.android.sdk.ObtaVelReward;
import com.obtavel.android.sdk.ObtaVelRewardable;
import com.obtavel.android.sdk.ObtaVelRewardableListener;
import com.obtavel.android.sdk.ObtaVelSettings;
import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialListener;
import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialViewController;

import java.util.HashMap;
import java.util.Map;

/**
 * ObtaVel rewardables.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class Rewardable extends ObtaVelRewardable implements MRAIDInterstitialListener {
    /**
     * Context object.
     */
    private final Context context;

    /**
     * ObtaVel Ad Unit ID tied to the rewardable.
     */
    private String adUnitId;

    /**
     * Whether to prefetch ads before the user requests an ad.
     */
    private boolean prefetch;

    /**
     * The parameters to include in ad requests.
     */
    private Map<String, String> parameters;

    /**
     * The rewardable loaded flag.
     */
    private boolean adReady;

    /**
     * The prefetched ad rewardable loaded flag.
     */
    private boolean prefetchReady;

    /**
     * Object used to communicate events.
     */
    private ObtaVelRewardableListener listener;

    /**
     * Controller of the current slot; showAd and getMRAIDViewController read it, and it is
     * destroyed and nulled on failure or dismiss.
     */
    private MRAIDInterstitialViewController mraidInterstitialViewController;

    /**
     * Non-null while a current-slot request is in flight or its ad is loaded and not yet
     * dismissed; loadAd starts no new request while it is set.
     */
    private DefaultRequestHandler requestHandler;

    /**
     * Response of the current slot; onShown reads its impression tracking URL.
     */
    private AdResponse adResponse;

    /**
     * Controller of the prefetch slot; a callback carrying this same object is treated as a
     * prefetch event.
     */
    private MRAIDInterstitialViewController prefetchMRAIDInterstitialViewController;

    /**
     * Non-null while a prefetch is in flight or ready, which stops prefetchAd from starting a
     * second one.
     */
    private DefaultRequestHandler prefetchRequestHandler;

    private AdResponse prefetchAdResponse;

    /**
     * Static class to implement singleton pattern.
     */
    final static class Singleton {
        /**
         * Static Rewardable map.
         */
        private static final Map<String, Rewardable> rewardableMap = new HashMap<>();
    }

    /**
     * Static method to build a new rewardable or return an existing rewardable with the given ObtaVel Ad Unit
     * ID.
     *
     * @param context the context to use
     * @param adUnitId the ObtaVel Ad Unit ID
     * @param parameters the parameters to include in the ad requests
     * @return the initialized rewardable
     */
    public static Rewardable getRewardable(final Context context, final String adUnitId,
                                           final Map<String, String> parameters) {
        // The map is read and written without a lock. When an id is already present, the existing
        // instance is returned and the given context and parameters are ignored.
        Rewardable rewardable = Singleton.rewardableMap.get(adUnitId);

        if (rewardable == null) {
            rewardable = new Rewardable(context, adUnitId, parameters);
            Singleton.rewardableMap.put(adUnitId, rewardable);

        }

        return rewardable;
    }

    /**
     * Check whether a rewardable with the given ObtaVel Ad Unit ID has already been created or not.
     *
     * @param adUnitId the ObtaVel Ad Unit ID
     * @return true if the rewardable exists, false otherwise
     */
    public static boolean exists(final String adUnitId) {
        return Singleton.rewardableMap.containsKey(adUnitId);
    }

    /**
     * Public Rewardable constructor.
     *
     * @param context   the context to use
     * @param adUnitId  the ObtaVel Ad Unit ID
     * @param parameters the parameters to include in the ad requests
     */
    public Rewardable(Context context, String adUnitId, Map<String, String> parameters) {
        // Application context, so an instance cached in the static map keeps no Activity alive.
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        // The global prefetch setting is read once here, so later changes to it do not reach
        // existing instances; when it is on, the first prefetch starts straight from the
        // constructor.
        this.prefetch = ObtaVelSettings.getPrefetch();
        this.parameters = parameters;

        if (prefetch) {
            prefetchAd();
        }
    }

    /**
     * Get this rewardable's ObtaVel Ad Unit ID.
     *
     * @return the ObtaVel Ad Unit ID
     */
    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Sets a Listener on the rewardable.
     *
     * @param listener rewardableListener
     */
    @Override
    public void setListener(ObtaVelRewardableListener listener) {
        this.listener = listener;
    }

    /**
     * isRewardableAdReady will return whether or not the rewardable has filled and the ad is ready to be shown.
     *
     * @return True if the rewardable is ready to be shown.
     */
    @Override
    public boolean isAdReady() {
        return adReady;
    }

    /**
     * Get this rewardable's ad request parameters.
     *
     * @return the parameters used for ad requests
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Set new parameters to use in future ad requests.
     *
     * @param parameters the parameters to use in future ad requests
     */
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * Set whether to prefetch {@link Rewardable}s. If false argument is specified, currently prefetched ad responses
     * will be cleared.
     *
     * @param enable true to enable prefetching, false to disable prefetching.
     */
    public void setPrefetch(final boolean enable) {
        // Below KitKat only the flag is stored; prefetchAd would return without doing anything on
        // these versions anyway.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.prefetch = enable;
            return;
        }

        synchronized (this) {
            // True when enabling, or when disabling while already disabled; in the second case
            // prefetchAd sees prefetch false and does nothing. Only turning off an enabled
            // prefetch reaches the branch that clears the slot.
            if (enable || (enable == this.prefetch)) {
                this.prefetch = enable;
                prefetchAd();
            } else {
                if (prefetchMRAIDInterstitialViewController != null) {
                    // The in-flight handler is only dropped, not cancelled; a late response is
                    // discarded because processResponse finds the prefetch controller no longer
                    // matches its captured one.
                    prefetchMRAIDInterstitialViewController.setListener(null);
                    prefetchMRAIDInterstitialViewController.destroy();
                }
                prefetchMRAIDInterstitialViewController = null;
                prefetchRequestHandler = null;
                prefetchAdResponse = null;
                prefetchReady = false;
                prefetch = false;
            }
        }
    }


    /**
     * Prefetch Ad. Prefetch will be ignored if {@link Build.VERSION_CODES#KITKAT} is not satisfied.
     */
    public void prefetchAd() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        synchronized (this) {
            // Starts at most one prefetch at a time, so repeated calls from the constructor,
            // setPrefetch and onShown cannot stack requests.
            if (prefetch && prefetchRequestHandler == null) {
                StringBuilder stringBuilder = new StringBuilder();

                if (parameters != null) {
                    // Builds key=value pairs joined by "&" with each part URI-encoded in HashMap
                    // order; {a: "1 2"} gives "a=1%202". The whole string is encoded again when
                    // passed to AdRequestUrlBuilder, giving "a%3D1%25202".
                    for (String key : parameters.keySet()) {
                        stringBuilder.append(String.format("%s%s=%s", stringBuilder.length() > 0 ? "&" : "",
                                Uri.encode(key), Uri.encode(parameters.get(key))));
                    }
                }

                // The controller is created before the request so its identity can tag this
                // prefetch in later callbacks; this instance is registered as its listener.
                final MRAIDInterstitialViewController prefetchController =
                        new MRAIDInterstitialViewController(context, this);
                prefetchMRAIDInterstitialViewController = prefetchController;
                final Rewardable owner = this;
                prefetchRequestHandler = new DefaultRequestHandler(
                        new AdRequestUrlBuilder(context, adUnitId, Uri.encode(stringBuilder.toString())),
                        new AdResponseHandler() {
                            @Override
                            public void processResponse(AdResponse response) {
                                Log.d("obtavel", String.format("prefetched ad %s", response.getURL()));
                                // The response may arrive after setPrefetch or onFailed has
                                // cleared or replaced the slot; comparing with the captured
                                // controller drops such stale responses.
                                synchronized (owner) {
                                    if (owner.prefetchMRAIDInterstitialViewController != prefetchController) {
                                        return;
                                    }
                                    owner.prefetchAdResponse = response;

                                    // Reference URL is used as the base URL
                                    Uri url = Uri.parse(response.getURL());
                                    // The base URL keeps only the scheme and host of the response
                                    // URL, so path, query and port are dropped.
                                    prefetchController.loadHTML(
                                            response.getResponse(),
                                            String.format("%s://%s", url.getScheme(), url.getHost()));
                                }
                            }

                            @Override
                            public void processError(AdResponse response) {
                                Log.d("obtavel", String.format("failed to prefetch ad %s", response.getURL()));
                                // Passes the prefetch slot's current controller, so onFailed takes
                                // its prefetch branch and clears the slot without telling the
                                // listener; an already empty slot passes null, which still matches
                                // it.
                                owner.onFailed(owner.prefetchMRAIDInterstitialViewController);
                            }
                        });
                // Cleared before the request starts; only processResponse fills it again.
                prefetchAdResponse = null;
                // The shared RequestData instance supplies the device and session details for the
                // request.
                prefetchRequestHandler.execute(RequestData.getInstance(context));
            }
        }
    }

    /**
     * Request a new ad for this rewardable.
     */
    @Override
    public void loadAd() {
        loadAd(null);
    }

    /**
     * Request a new ad for this rewardable. Use this method only if you need to pass free-form targeting information
     * into ad requests in addition to or instead of statically assigning the targeting information through
     * {@link Rewardable#setParameters(Map)}. Such free-form targeting information should not include PII.
     *
     * @param extraParams the extra key/value parameters to include in the ad request
     */
    @Override
    public void loadAd(Map<String, String> extraParams) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Pre-KitKat there is no request at all; onFailed's early branch reports
            // onRewardableFailed to the listener.
            onFailed(null);
            return;
        }

        synchronized (this) {
            // A ready prefetch is promoted only when no current ad is ready: the whole prefetch
            // slot moves into the current slot and the listener hears onRewardableLoaded at once.
            // extraParams play no part on this path, because the prefetch request was built
            // without them.
            if (prefetch && prefetchReady && !adReady) {
                mraidInterstitialViewController = prefetchMRAIDInterstitialViewController;
                requestHandler = prefetchRequestHandler;
                adResponse = prefetchAdResponse;
                adReady = prefetchReady;
                prefetchMRAIDInterstitialViewController = null;
                prefetchRequestHandler = null;
                prefetchAdResponse = null;
                // Emptying the prefetch slot lets the next prefetchAd, called from onShown, start
                // a new request.
                prefetchReady = false;

                if (listener != null) {
                    listener.onRewardableLoaded(this);
                }
            } else if (requestHandler == null) {
                StringBuilder stringBuilder = new StringBuilder();

                if (parameters != null) {
                    for (String key : parameters.keySet()) {
                        stringBuilder.append(String.format("%s%s=%s", stringBuilder.length() > 0 ? "&" : "",
                                Uri.encode(key), Uri.encode(parameters.get(key))));
                    }
                }

                AdRequestUrlBuilder adRequestUrlBuilder = new AdRequestUrlBuilder(context, adUnitId,
                        Uri.encode(stringBuilder.toString()));
                // Extra parameters reach only requests made here, never prefetches.
                adRequestUrlBuilder.setExtraParams(extraParams);
                mraidInterstitialViewController = new MRAIDInterstitialViewController(context, this);
                final Rewardable owner = this;
                requestHandler = new DefaultRequestHandler(adRequestUrlBuilder, new AdResponseHandler() {
                    @Override
                    public void processResponse(AdResponse response) {
                        Log.d("obtavel", String.format("requested ad %s", response.getURL()));
                        // Stores the response for onShown's impression URL, then loads the HTML
                        // into whichever controller the current slot holds when the response
                        // arrives.
                        owner.adResponse = response;

                        // Reference URL is used as the base URL
                        Uri url = Uri.parse(response.getURL());
                        owner.mraidInterstitialViewController.loadHTML(response.getResponse(),
                                String.format("%s://%s", url.getScheme(), url.getHost()));
                    }

                    @Override
                    public void processError(AdResponse response) {
                        Log.d("obtavel", String.format("failed to request ad %s", response.getURL()));
                        // onFailed's current-slot branch destroys the controller, clears the slot
                        // and sends onRewardableFailed.
                        owner.onFailed(owner.mraidInterstitialViewController);
                    }
                });
                // Cleared before the request starts; only processResponse fills it again.
                adResponse = null;
                requestHandler.execute(RequestData.getInstance(context));
            }
        }
    }

    /**
     * showAd will display the rewardable if the ad is ready. It is recommended that the rewardable is shown after
     * the rewardableLoaded callback has been received.
     */
    @Override
    public void showAd() {
        synchronized (this) {
            // With no ready ad the call is silently ignored and no callback is sent.
            if (adReady) {
                mraidInterstitialViewController.show();
            }
        }
    }

    /**
     * Null when no current-slot ad exists, including after a failure or dismiss.
     */
    public MRAIDInterstitialViewController getMRAIDViewController() {
        return this.mraidInterstitialViewController;
    }

    @Override
    public void onLoaded(MRAIDInterstitialViewController mraidInterstitialViewController) {
        synchronized (this) {
            // Controller identity routes the event: a prefetch load only sets prefetchReady
            // silently, and the listener hears of that ad only when loadAd promotes it.
            if (mraidInterstitialViewController == prefetchMRAIDInterstitialViewController) {
                prefetchReady = true;
            } else {
                adReady = true;

                if (listener != null) {
                    listener.onRewardableLoaded(this);
                }
            }
        }
    }

    @Override
    public void onFailed(MRAIDInterstitialViewController mraidInterstitialViewController) {
        // Pre-KitKat, loadAd calls this with null; the listener is told of the failure and no slot
        // is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (listener != null) {
                listener.onRewardableFailed(this);
            }
            return;
        }

        synchronized (this) {
            // A null argument takes the prefetch branch only while the prefetch slot is empty;
            // otherwise it falls to the current-slot branch.
            if (mraidInterstitialViewController == prefetchMRAIDInterstitialViewController) {
                if (prefetchMRAIDInterstitialViewController != null) {
                    prefetchMRAIDInterstitialViewController.destroy();
                }

                prefetchMRAIDInterstitialViewController = null;
                prefetchRequestHandler = null;
                prefetchAdResponse = null;
                prefetchReady = false;
            } else {
                if (this.mraidInterstitialViewController != null) {
                    this.mraidInterstitialViewController.destroy();
                }

                this.mraidInterstitialViewController = null;
                requestHandler = null;
                adResponse = null;
                adReady = false;

                if (listener != null) {
                    listener.onRewardableFailed(this);
                }
            }
        }
    }

    @Override
    public void onShow(MRAIDInterstitialViewController mraidInterstitialViewController) {
        if (listener != null) {
            listener.onRewardableShow(this);
        }
    }

    @Override
    public void onShown(MRAIDInterstitialViewController mraidInterstitialViewController) {
        // Uses the current slot's response and the cached user agent; the tracking outcome is only
        // logged, never passed to the listener.
        final String impressionUrl = adResponse.getImpressionTrackingUrl();
        TrackerRequestHandler.track(impressionUrl, RequestData.getInstance(context).getUserAgent(),
                new TrackerResponseHandler() {
                    @Override
                    public void processTrackerResponse(String response) {
                        Log.d("obtavel", String.format("logged impression %s", impressionUrl));
                    }

                    @Override
                    public void processTrackerError(Throwable error) {
                        Log.d("obtavel", String.format("failed to log impression %s", impressionUrl));
                    }
                });

        // Once an ad is on screen a fresh prefetch starts, so the next loadAd can promote it
        // without waiting.
        if (prefetch) {
            prefetchAd();
        }

        if (listener != null) {
            listener.onRewardableShown(this);
        }
    }

    @Override
    public void onDismiss(MRAIDInterstitialViewController mraidInterstitialViewController) {
        synchronized (this) {
            // The listener hears onRewardableDismiss before the controller is destroyed. Clearing
            // requestHandler here is what lets the next loadAd start a new request.
            adReady = false;

            if (listener != null) {
                listener.onRewardableDismiss(this);
            }

            if (this.mraidInterstitialViewController != null) {
                this.mraidInterstitialViewController.destroy();
            }

            this.mraidInterstitialViewController = null;
            requestHandler = null;
            adResponse = null;
        }
    }

    @Override
    public void onDismissed(MRAIDInterstitialViewController mraidInterstitialViewController) {
        if (listener != null) {
            listener.onRewardableDismissed(this);
        }
    }

    @Override
    public void onBridge(MRAIDInterstitialViewController mraidInterstitialViewController, String command,
                         Map<String, String> params) {
        // Bridge commands from the creative toggle the close button or grant a reward; MNReward
        // builds an ObtaVelReward from the "type" and "amount" strings, null when absent, and is
        // dropped when there is no listener. Any other command is ignored.
        if (command.equals("MNHideClose")) {
            mraidInterstitialViewController.hideCloseButton();
        } else if (command.equals("MNUnhideClose")) {
            mraidInterstitialViewController.showCloseButton();
        } else if (command.equals("MNReward")) {
            if (listener != null) {
                listener.onRewardableRewardUser(this, new ObtaVelReward(params.get("type"), params.get("amount")));
            }
        }
    }
}
