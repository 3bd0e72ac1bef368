/*
 * Holds two server-sent rewarded-video settings, a booster unlock item id and a list of transient
 * item ids, and finds which of those items the player currently has active. Both are set only by
 * updateWithLoginPacket, so getActiveTransientPlayerItem relies on a login packet having been
 * applied first.
 */
package ata.squid.core.stores;

import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;

import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoTransientItemStore {
  private static final String BOOSTER_UNLOCK_ITEM_ID_KEY = "rewarded_video_booster_unlock_item_id";
  private static final String TRANSIENT_ITEM_IDS_KEY = "rewarded_video_transient_item_ids";

  private int boosterUnlockItemId;
  private ImmutableList<Integer> transientItemIdList;

  private final SquidApplication core;



  public RewardedVideoTransientItemStore(SquidApplication core) {
    this.core = core;
  }

  /**
   * Walks the ids in list order and returns the first owned item whose expiry is still later than
   * server time, or null if none qualifies.
   */
  public PlayerItem getActiveTransientPlayerItem() {
    PlayerItem answer = null;
    long now = core.getCurrentServerTime();
    for (Integer itemId : transientItemIdList) {
      PlayerItem transientItem = core.accountStore.inventory.getItem(itemId);

      if (transientItem != null) {
        if (transientItem.expireDate != null && transientItem.expireDate > now) {
          answer = transientItem;
          break;
        }
      }
    }

    return answer;
  }

  public int getBoosterUnlockItemId() {
    return boosterUnlockItemId;
  }

  public ImmutableList<Integer> getTransientItemIdList() {
    return transientItemIdList;
  }

  public void updateWithLoginPacket(JSONObject payload) throws JSONException, ModelException {
    // Defaults to 0 when the key is missing or not numeric.
    boosterUnlockItemId = payload.optInt(BOOSTER_UNLOCK_ITEM_ID_KEY, 0);

    // Unlike the booster id, this key is required: getJSONArray throws JSONException when it is
    // absent, leaving the previous list in place.
    JSONArray jsonArray = payload.getJSONArray(TRANSIENT_ITEM_IDS_KEY);
    transientItemIdList = JSONObjects.buildImmutableList(jsonArray, null, Integer.class);
  }

  public String friendlyName() {
    return "rewardedVideoTransientItem";
  }
}
