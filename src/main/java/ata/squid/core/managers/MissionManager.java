/*
 * Caches the mission list from the server and keeps it in step with later mission calls. getList
 * replaces the cache; attempt applies a result to the account store and to the cached mission's
 * mastery; getDifficulty sends the cached mission ids and writes the returned difficulties back.
 * Until getList has succeeded the cache is empty, so attempt finds no mission to update and
 * getDifficulty sends no ids. Every read and write of the list holds the manager's monitor, and
 * readers get immutable copies.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.mission.Mission;
import ata.squid.core.models.mission.MissionResult;
import ata.squid.core.stores.AccountStore;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category Managers
 */

public class MissionManager extends BaseRemoteManager {
    private final String TAG = getClass().getCanonicalName();

    /**
     * Guarded by this manager's monitor, including from response callbacks that lock
     * MissionManager.this.
     */
    private final List<Mission> missions = new ArrayList<Mission>();
    private final AccountStore accountStore;

    public MissionManager(Client c, AccountStore accountStore) {
        super(c);
        this.accountStore = accountStore;
    }

    /**
     * Linear scan that returns null when the id is not cached.
     */
    private synchronized Mission getMissionById(int missionId) {
        for (Mission mission : missions) {
            if (mission.id == missionId) {
                return mission;
            }
        }

        return null;
    }

    /**
     * Returns a fresh list so the caller can use the ids after the lock is released.
     */
    private synchronized List<Integer> getMissionIds() {
        List<Integer> ids = new ArrayList<Integer>();

        for (Mission mission : missions) {
            ids.add(mission.id);
        }

        return ids;
    }

    /**
     * Only cached missions whose id appears in the map change; ids in the map with no cached
     * mission are ignored.
     */
    private synchronized void updateMissionDifficulty(ImmutableMap<Integer, Integer> map) {
        for (Mission mission : missions) {
            if (map.containsKey(mission.id))
                mission.difficulty = map.get(mission.id);
        }
    }

    public void attempt(int missionId, final RemoteClient.Callback<MissionResult> cb) {
        List<Integer> tranItemIds = new ArrayList<Integer>();

        Bundle b = new Bundle();
        b.putInt("mission_id", missionId);
        b.putIntegerArrayList("transient_item_id", (ArrayList<Integer>) tranItemIds);

        client.performRemoteCall("game/mission/attempt/", b, new ChainCallback<MissionResult>(cb) {
            @Override
            public MissionResult chain(JSONObject response) throws JSONException, RemoteClient.FriendlyException {
            	MissionResult result = Model.create(MissionResult.class, response);
            	accountStore.update(response);
            	// Looked up by the id in the response, not by the missionId argument.
            	Mission mission = getMissionById(result.missionId);
            	
            	// With no cached mission (for example before getList), previousMastery is not set
            	// here. With a cached mastery of 40 and a result mastery of 60, the result reports
            	// 40 as previous and the cache becomes 60.
            	if (mission != null) {
            		result.previousMastery = mission.mastery;
            		mission.mastery = result.mastery;
            	}
            	
                return result;
            }
        });
    }

    public void getDifficulty(RemoteClient.Callback<ImmutableMap<Integer,Integer>> cb) {
        Bundle b = new Bundle();
        b.putLong("current_attack", accountStore.getAttack());
        b.putLong("current_spy_attack", accountStore.getSpyAttack());
        // Copied into an ArrayList because the bundle accepts only that type.
        b.putIntegerArrayList("mission_id", new ArrayList<Integer>(getMissionIds()));
        client.performRemoteCall("game/mission/get_mission_difficulty/", b, new ChainCallback<ImmutableMap<Integer,Integer>>(cb) {
				@Override
				public ImmutableMap<Integer, Integer> chain(JSONObject response)
						throws JSONException, ModelException {
					ImmutableMap<Integer, Integer> map = JSONObjects.buildImmutableMap(
							response, Integer.class);
					// The map's keys are matched against the cached mission ids.
					updateMissionDifficulty(map);
					return map;
				}
        });
    }

    /**
     * The lock covers starting the request; the callback's clear and addAll run later and take the
     * lock again.
     */
    public synchronized void getList(final RemoteClient.Callback<ImmutableList<Mission>> callback) {
        Bundle b = new Bundle();
        b.putLong("current_attack", accountStore.getAttack());
        b.putLong("current_spy_attack", accountStore.getSpyAttack());
        client.performRemoteCall(
        		"game/mission/get_mission_list/",
        		b,
        		new ModelListCallback<Mission>(callback, Mission.class){
        			@Override
        			public ImmutableList<Mission> chain(JSONObject response) throws JSONException, ModelException{
        				ImmutableList<Mission> list = super.chain(response);
        				// The callback runs after getList has returned and released its lock, so
        				// it locks again; clearing and refilling in one block keeps readers from
        				// seeing a half-filled list.
        				synchronized (MissionManager.this) {
        					missions.clear();
        					missions.addAll(list);
        				}
        				return list;        				
        			}
        		});
    }

    public synchronized ImmutableList<Mission> getMissionList() {
        ImmutableList.Builder<Mission> missions = new ImmutableList.Builder<Mission>();
        // The returned list is a snapshot of the cache, but its Mission objects are shared, so
        // later mastery or difficulty changes show through them.
        missions.addAll(this.missions);
        return missions.build();
    }

    public synchronized ImmutableList<Mission> getPendingMissionList() {
        ImmutableList.Builder<Mission> missions = new ImmutableList.Builder<Mission>();

        for (Mission mission : this.missions) {
            // A mastery of exactly 100 counts as finished; 99 is still pending.
            if (mission.mastery == 100)
                continue;
            missions.add(mission);
        }

        return missions.build();
    }
    
    public void getUnlockHint(RemoteClient.Callback<String> cb) {
        client.performRemoteCall("game/mission/get_mission_unlock_hint/", new ChainCallback<String>(cb) {
			@Override
			public String chain(JSONObject response) throws JSONException {
				// getString throws JSONException when the response has no hint field.
				return response.getString("hint");
			}
        });
    }
}
