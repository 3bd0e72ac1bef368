/*
 * Holds one user's progress in one hunt event. It is fetched as a RemoteSharedModel from the
 * get_progress path with the id sent as event_id, or refreshed from pushed JSON through
 * updateProgress.
 */
package ata.squid.core.models.hunt_event;

import ata.core.meta.JsonModel;
import ata.core.meta.ModelException;
import ata.core.meta.RemoteSharedModel;

import com.google.common.collect.ImmutableMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEventProgress extends RemoteSharedModel {
    public Integer eventId;
    @JsonModel.Optional
    public Integer currentRank;
    public ImmutableMap<Integer, Integer> topCollectorsProgress;
    public Integer userItemCount;
    @JsonModel.Optional
    public Integer currentRewardTierId;
    public Boolean rewardCollected;
    public Boolean rewardAvailable;

    @Override
    protected String getRemotePath() { return "game/event/get_progress/"; }

    @Override
    protected String getRemoteIdParameter() { return "event_id"; }

    /**
     * loadedSuccessfully runs only after loadFromJSON returns, so a parse failure leaves it
     * uncalled.
     */
    public void updateProgress(JSONObject progressJson) throws JSONException, ModelException {
        loadFromJSON(progressJson);
        loadedSuccessfully();
    }
}
