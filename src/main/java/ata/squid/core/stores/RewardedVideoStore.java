/*
 * Tracks per-placement rewarded-video eligibility sent by the server and runs the watch flow that
 * turns a request into a granted reward. Placement state arrives as a response hook under the
 * placements key, in the login packet, or from an explicit refreshGameState call. Each arrival
 * rebuilds the immutable map and fires a property change. watch chooses between a server-side skip
 * and a real ad view. A real view needs startWatch, a shown ad, then finishWatch, all sharing one
 * random watch id. A timer tied to a skip item's expiry re-queries state when the ability to skip
 * ads changes.
 */
package ata.squid.core.stores;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.common.video_ads.AppLovinVideoManager;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.rewarded_video.RewardedVideoPlacementState;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableMap;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoStore implements ResponseHooks.Hook {
  private static final String PLACEMENTS_KEY = "rewarded_video_placements";
  public static final String PLACEMENT_STATES_PROPERTY_NAME =
      "RewardedVideoStore.placementStateMap";
  public static final String AD_LOADED_PROPERTY_NAME = "RewardedVideoStore.adLoaded";

  public static final String PLACEMENT_BOOSTER = "booster";

  /**
   * Null until the first successful parse, and reset to null when parsing fails; every getter
   * treats null as "no placement known".
   */
  private ImmutableMap<String, RewardedVideoPlacementState> placementStateMap;

  private final SquidApplication core;

  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);


  public RewardedVideoStore(SquidApplication core) {
    this.core = core;
  }

  /**
   * Remembers whether the skip item was active at the last check, so refreshGameState runs only on
   * a transition.
   */
  private boolean lastCanSkipAd = false;
  private Timer timer = null;
  /**
   * Runs on each inventory change and again from its own timer. Each call cancels any pending
   * timer. If the skip item is still unexpired, it schedules a new timer for the moment of expiry,
   * so the switch to false is caught even without another inventory change.
   */
  private void fetchGameStateIfNecessary() {
    PlayerItem item = core.accountStore.inventory.getItem(
        core.getResources().getInteger(R.integer.video_ad_skip_item_id));
    int now = core.getCurrentServerTime();
    // Both values are server time in seconds; a missing item or a missing expiry counts as not
    // skippable.
    boolean canSkipAd = item != null && item.expireDate != null && item.expireDate > now;

    if (lastCanSkipAd != canSkipAd) {
      lastCanSkipAd = canSkipAd;
      // Only a change in skip ability costs a server round trip.
      refreshGameState();
    }

    // Cancelling first keeps at most one pending timer.
    if (timer != null) {
      timer.cancel();
      timer = null;
    }

    if (canSkipAd) {
      timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          fetchGameStateIfNecessary();
        }
      }, (item.expireDate - now) * 1000L);
    }
  }

  /**
   * Shared lookup for all public getters; returns null both before any state arrives and for
   * unknown placements.
   */
  private RewardedVideoPlacementState getPlacementStateOrNull(String placement) {
    if (placementStateMap == null) {
      return null;
    }

    return placementStateMap.getOrDefault(placement, null);
  }

  /**
   * Asks the server to grant the reward without showing an ad, and may be given a null callback.
   * On failure it refreshes placement state before telling the caller, so the getters reflect the
   * server's view.
   */
  private void skipWatch(String placement, JSONObject requestData, UUID watchId,
                         final RemoteClient.Callback<JSONObject> callback) {
    core.rewardedVideoManager.skipWatch(placement, requestData, watchId,
        new RemoteClient.Callback<JSONObject>() {
          @Override
          public void onSuccess(JSONObject jsonObject) throws RemoteClient.FriendlyException {
            if (callback != null) {
              callback.onSuccess(jsonObject);
            }
          }

          @Override
          public void onFailure(RemoteClient.Failure error) {
            refreshGameState();

            if (callback != null) {
              callback.onFailure(error);
            }
          }
        });
  }

  /**
   * Three steps: register the watch with the server, show the ad, then finish the watch with the
   * same watch id and request data so the server can pair the two calls. callback must be non-null
   * here.
   */
  private void startWatch(String placement, final JSONObject requestData, final UUID watchId,
                          final RemoteClient.Callback<JSONObject> callback) {
    core.rewardedVideoManager.startWatch(placement, requestData, watchId, new RemoteClient.Callback<JSONObject>() {
      @Override
      public void onSuccess(JSONObject jsonObject) {
        core.appLovinVideoManager.showAd(placement, new AppLovinVideoManager.AdWatchedCallback() {
          @Override
          public void onAdWatchSuccess() {
            core.rewardedVideoManager.finishWatch(placement, requestData, watchId, callback);
          }

          @Override
          public void onAdWatchFailure() {
            // An ad that was not fully watched never reaches finishWatch, so no reward is
            // requested.
            callback.onFailure(new RemoteClient.Failure(core.getString(R.string.ad_watch_failed)));
          }
        });
      }

      @Override
      public void onFailure(RemoteClient.Failure error) {
        callback.onFailure(error);
      }
    });
  }

  public void addPropertyChangeListener(PropertyChangeListener pcl) {
    changeSupport.addPropertyChangeListener(pcl);
  }

  /**
   * False when no state is known for the placement.
   */
  public boolean canSkip(String placement) {
    RewardedVideoPlacementState state = getPlacementStateOrNull(placement);
    if (state == null) {
      return false;
    }

    return state.canSkip;
  }

  /**
   * Watchable when the server says so, or when the next allowed watch time has been reached by
   * server time. Example: nextWatchTime at server second 500 and current time 500 gives true,
   * because "not after" includes equality.
   */
  public boolean canWatch(String placement) {
    RewardedVideoPlacementState state = getPlacementStateOrNull(placement);
    if (state == null) {
      return false;
    }
    else if (state.canWatch) {
      return true;
    }
    else {
      // Server time is in seconds, while Date needs milliseconds.
      return state.nextWatchTime != null && !state.nextWatchTime.after(new Date(ATAApplication
          .sharedApplication.getCurrentServerTime() * 1000L));
    }
  }

  /**
   * Zero when no state is known; getMaxWatches falls back to 0 and getNextWatchTime to null in the
   * same case.
   */
  public int getAvailableWatches(String placement) {
    RewardedVideoPlacementState state = getPlacementStateOrNull(placement);
    if (state == null) {
      return 0;
    }

    return state.availableWatches;
  }

  public int getMaxWatches(String placement) {
    RewardedVideoPlacementState state = getPlacementStateOrNull(placement);
    if (state == null) {
      return 0;
    }

    return state.maxWatches;
  }

  public Date getNextWatchTime(String placement) {
    RewardedVideoPlacementState state = getPlacementStateOrNull(placement);
    if (state == null) {
      return null;
    }

    return state.nextWatchTime;
  }

  /**
   * The old value false and new value true always differ, so every call reaches listeners.
   */
  public void onAdLoaded() {
    changeSupport.firePropertyChange(AD_LOADED_PROPERTY_NAME, false, true);
  }

  /**
   * Fetches placement state and sends it through responseHookTriggered, the same path as
   * hook-delivered state; a failure only logs and keeps the current map.
   */
  public void refreshGameState() {
    core.rewardedVideoManager.getGameState(new RemoteClient.Callback<JSONObject>() {
      @Override
      public void onSuccess(JSONObject jsonObject) throws RemoteClient.FriendlyException {
        responseHookTriggered(jsonObject);
      }

      @Override
      public void onFailure(RemoteClient.Failure error) {
        DebugLog.e("Unable to refresh rewarded video state");
      }
    });
  }

  public void registerHooks() {
    ResponseHooks.register(PLACEMENTS_KEY, this);
  }

  public void removePropertyChangeListener(PropertyChangeListener pcl) {
    changeSupport.removePropertyChangeListener(pcl);
  }

  @Override
  public void responseHookTriggered(JSONObject jsonObject) throws ModelException {
    ImmutableMap<String, RewardedVideoPlacementState> oldPlacementStatusMap = placementStateMap;

    try {
      placementStateMap = JSONObjects.buildImmutableMap(jsonObject, null, String.class, RewardedVideoPlacementState.class);
    }
    catch (JSONException e) {
      // A malformed payload clears all state, so every placement reads as unwatchable until the
      // next good payload.
      placementStateMap = null;
    }
    changeSupport.firePropertyChange(PLACEMENT_STATES_PROPERTY_NAME, oldPlacementStatusMap,
        placementStateMap);
  }

  /**
   * Spends points instead of watching. It marks requestData with use_points, changing the caller's
   * object in place, then runs startWatch and finishWatch back to back under a fresh watch id
   * without showing an ad.
   */
  public void skipWithPoints(final String placement, final JSONObject requestData,
                             final RemoteClient.Callback<JSONObject> callback) {
    try {
      requestData.put("use_points", true);
    } catch (JSONException e) {
      callback.onFailure(new RemoteClient.Failure(core.getString(R.string.other_ad_error)));
    }

    final UUID watchId = UUID.randomUUID();
    core.rewardedVideoManager.startWatch(placement, requestData, watchId,
        new RemoteClient.Callback<JSONObject>() {
      @Override
      public void onSuccess(JSONObject jsonObject) {
        core.rewardedVideoManager.finishWatch(placement, requestData, watchId, callback);
      }

      @Override
      public void onFailure(RemoteClient.Failure error) {
        callback.onFailure(error);
      }
    });
  }

  public void updateWithInventory(Inventory inventory) {
    // Seeds the last known skip state from the current inventory, so the first observer call
    // refreshes only on a real change.
    lastCanSkipAd = inventory.hasItem(core.getResources().getInteger(R.integer.video_ad_skip_item_id));
    // Every later inventory change rechecks skip ability.
    inventory.addObserver((obs, arg) -> fetchGameStateIfNecessary());
  }

  public void updateWithLoginPacket(JSONObject payload) throws JSONException, ModelException {
    // optJSONObject yields null when the key is absent or not an object.
    JSONObject placementData = payload.optJSONObject(PLACEMENTS_KEY);
    responseHookTriggered(placementData);
  }

  /**
   * The checks run in a fixed order. A loaded ad is required first, even for a skip, and a skip
   * takes priority over a real watch. Each refusal reaches the callback as a localized failure.
   */
  public void watch(String placement, JSONObject requestData,
                    RemoteClient.Callback<JSONObject> callback) {
    if (core.appLovinVideoManager.isAdReady()) {
      UUID watchId = UUID.randomUUID();
      if (canSkip(placement)) {
        skipWatch(placement, requestData, watchId, callback);
      }
      else if (canWatch(placement)) {
        startWatch(placement, requestData, watchId, callback);
      }
      else {
        callback.onFailure(new RemoteClient.Failure(core.getString(R.string.cannot_watch_ad)));
      }
    }
    else {
      callback.onFailure(new RemoteClient.Failure(core.getString(R.string.ad_load_failed)));
    }
  }

  @Override
  public String friendlyName() {
    return "rewardedVideo";
  }
}
