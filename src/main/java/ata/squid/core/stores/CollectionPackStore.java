package ata.squid.core.stores;

import android.os.Bundle;

import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.collection_pack.CollectionPackJob;
import ata.squid.core.models.collection_pack.CollectionPackRewardRoll;
import ata.squid.core.models.collection_pack.RolledCollectionPackConfig;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches rolled collection pack configs and reward rolls keyed by context string, and tracks the
 * single active multi open job; listeners subscribe by property name.
 */
public class CollectionPackStore {
  public static String PACKET_KEY = "rolled_collection_pack_configs";
  public static String ROLLED_REWARDS_PROPERTY_NAME = "CollectionPackStore.rolledCollectionPackRewards";
  public static String MULTI_OPEN_ACTIVE_JOB_PROPERTY_NAME = "CollectionPackStore.multiOpenActiveJob";

  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  private Map<String, RolledCollectionPackConfig> rolledCollectionPackConfigs = new HashMap<>();
  private Map<String, List<CollectionPackRewardRoll>> rolledCollectionPackRewards = new HashMap<>();

  /**
   * Tracks multi open jobs and multi open state
   */
  private CollectionPackJob multiOpenActiveJob;
  private final Object multiOpenActiveJobLock = new Object();
  private int multiOpenMaxQueueAmount = 0;

  private void updateRolledCollectionPackRewards(String context, List<CollectionPackRewardRoll> rewards) {
    // A copy of the old map is taken because the live map is mutated next and fired as the new
    // value; if both sides pointed at the same map, the change event would be suppressed.
    Map<String, List<CollectionPackRewardRoll>> oldValue = new HashMap<>(rolledCollectionPackRewards);
    rolledCollectionPackRewards.put(context, rewards);
    changeSupport.firePropertyChange(ROLLED_REWARDS_PROPERTY_NAME, oldValue, rolledCollectionPackRewards);
  }

  public void addPropertyChangeListener(String key, PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(key, listener);
  }

  /**
   * Retrieves the most recently fetched list of collection pack rewards for the given context.
   * If there is a cached value for this context, it will call onSuccess on the given callback immediately
   * without going to the server.
   * Otherwise, if it needs to get them from the server, the callback will be called after receiving a response.
   * Warning: you can't call this with the same context and a new callback expecting to get data again --
   * this method uses the cached value if available.
   */
  public void fetchRolledCollectionPackRewards(final String context, final RemoteClient.Callback<List<CollectionPackRewardRoll>> callback) {
    // A context that was reset maps to null, so it is treated like a context that was never
    // fetched and goes to the server.
    List<CollectionPackRewardRoll> rewardRolls = rolledCollectionPackRewards.get(context);

    if (rewardRolls != null) {
      try {
        callback.onSuccess(rewardRolls);
      } catch (RemoteClient.FriendlyException e) {
        // callback is dereferenced just above, so a null callback fails before reaching this
        // check.
        if (callback != null) {
          callback.onFailure(e.makeFailure());
        }
      }
    } else {
      SquidApplication.sharedApplication.collectionPackManager.fetchRolledCollectionPackRewardsRemote(
          context,
          new BaseRemoteManager.ChainCallback<List<CollectionPackRewardRoll>>(callback) {
              @Override
              public List<CollectionPackRewardRoll> chain(JSONObject result) throws ModelException, JSONException {
                // The remote fetch reads rewards from "array", while a reroll reads them from
                // "collection_pack_reward_rolls".
                List<CollectionPackRewardRoll> rolledRewards =
                    JSONObjects.buildList(result.getJSONArray("array"), CollectionPackRewardRoll.class);
                // Cached before returning so later calls for this context are answered without a
                // request.
                updateRolledCollectionPackRewards(context, rolledRewards);
                return rolledRewards;
              }
          }
      );
    }
  }

  public CollectionPackJob getMultiOpenActiveJob() {
    return multiOpenActiveJob;
  }

  public int getMultiOpenMaxQueueAmount() {
    return multiOpenMaxQueueAmount;
  }

  public RolledCollectionPackConfig getRolledCollectionPackConfig(String context) {
    return rolledCollectionPackConfigs.get(context);
  }

  // Determine if given jobs data is stale
  public boolean isJobDataStale(JSONArray multiOpenJobsJson) {
    boolean isStale = false;
    if (multiOpenJobsJson != null && multiOpenActiveJob != null) {
      List<CollectionPackJob> jobs = null;

      try {
        jobs = JSONObjects.buildList(multiOpenJobsJson, CollectionPackJob.class);
      } catch (ModelException | JSONException e) {
        DebugLog.e("Failed to parse multi open jobs from JSONArray", e);
      }

      if(jobs != null && !jobs.isEmpty()) {
        CollectionPackJob job = jobs.get(0);
        if (job != null && job.jobId == multiOpenActiveJob.jobId) {
          boolean isValidTransition = multiOpenActiveJob.status.isValidStateTransition(job.status);
          // Stale if the status change is not allowed from the current status, or the processed
          // count went backwards, e.g. 5 processed locally against 3 in the data.
          if (!isValidTransition || job.getTotalProcessed() < multiOpenActiveJob.getTotalProcessed()) {
            isStale = true;
          }
        }
      }
    }
    return isStale;
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }

  public void rerollCollectionPack(final String context, final RemoteClient.Callback<List<CollectionPackRewardRoll>> callback) {
    final Bundle remoteArguments = new Bundle();
    remoteArguments.putString("context", context);
    SquidApplication.sharedApplication.collectionPackManager.rerollCollectionPackRemote(
        context,
        new BaseRemoteManager.ChainCallback<List<CollectionPackRewardRoll>>(callback) {
            @Override
            public List<CollectionPackRewardRoll> chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
              List<CollectionPackRewardRoll> rolledRewards =
                JSONObjects.buildList(result.getJSONArray("collection_pack_reward_rolls"), CollectionPackRewardRoll.class);
              updateRolledCollectionPackRewards(context, rolledRewards);
              JSONObject updates = result.getJSONObject("player_updates");
              // The reroll response also changes the player's account, so those updates are
              // applied along with the new rolls.
              SquidApplication.sharedApplication.accountStore.update(updates);
              return rolledRewards;
            }
    });
  }

  public void resetRolledCollectionPackRewards(String context) {
    // Stores null instead of removing the key; fetchRolledCollectionPackRewards treats both the
    // same.
    rolledCollectionPackRewards.put(context, null);
  }

  public void setMultiOpenMaxQueueAmount(int maxQueueAmount) {
    multiOpenMaxQueueAmount = maxQueueAmount;
  }

  /**
   * Updates multi open jobs data from JSONArray data
   */
  public void updateMultiOpenJobsFromJSONArray(JSONArray jobs) {
    // The lock covers only writes made here; the getter and isJobDataStale read multiOpenActiveJob
    // without it.
    synchronized (multiOpenActiveJobLock) {
      CollectionPackJob previousActiveJob = multiOpenActiveJob;
      List<CollectionPackJob> jobObjects = null;

      // Parse and create collection pack job objects
      try {
        // On a parse failure jobObjects stays null and the else branch clears the active job.
        jobObjects = JSONObjects.buildList(jobs, CollectionPackJob.class);
      } catch (ModelException | JSONException e) {
        DebugLog.e("Failed to update multi open jobs from JSONArray", e);
      }

      if (jobObjects != null && !jobObjects.isEmpty()) {
        // Pick first in list as the active job candidate
        CollectionPackJob job = jobObjects.get(0);
        // Returning early avoids firing a change event when the same job arrives again.
        if (job.equals(multiOpenActiveJob)) {
          // Nothing to update; we have the same job data as previously
          return;
        }

        // A job that has already been viewed is no longer active
        if (job.viewed) {
          multiOpenActiveJob = null;
        } else {
          multiOpenActiveJob = job;
        }
        // PropertyChangeSupport only notifies when old and new differ, so a viewed job replacing
        // an already null active job fires nothing.
        changeSupport.firePropertyChange(MULTI_OPEN_ACTIVE_JOB_PROPERTY_NAME, previousActiveJob, multiOpenActiveJob);
      } else {
        multiOpenActiveJob = null;
        if (previousActiveJob != null) {
          changeSupport.firePropertyChange(MULTI_OPEN_ACTIVE_JOB_PROPERTY_NAME, previousActiveJob, null);
        }
      }
    }
  }

  public void updateWithLoginPacket(JSONObject loginPacket) throws JSONException, ModelException {
    // Replaced rather than cleared, so contexts missing from the new login packet are dropped.
    rolledCollectionPackConfigs = new HashMap<>();
    JSONArray rolledCollectionPackConfigsJSON = loginPacket.getJSONArray(PACKET_KEY);
    for (int i = 0; i < rolledCollectionPackConfigsJSON.length(); i++) {
      RolledCollectionPackConfig rolledCollectionPackConfig = RolledCollectionPackConfig.create(rolledCollectionPackConfigsJSON.getJSONObject(i));
      // A later config with the same context overwrites an earlier one.
      rolledCollectionPackConfigs.put(rolledCollectionPackConfig.context, rolledCollectionPackConfig);
    }
  }
}
