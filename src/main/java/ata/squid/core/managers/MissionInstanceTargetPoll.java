/*
 * Polls the group-mission target endpoint for one instance, stage and target at a fixed rate, and
 * stores each parsed GroupMissionTarget in the application's account store under the current
 * instance id. Request parameters stay the same between polls unless setInstanceId changes them.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMissionTarget;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class MissionInstanceTargetPoll extends RatePollingConnection {
	private int instanceId;
	public MissionInstanceTargetPoll(Client client, int instanceId, int stage, int target, int immediateInterval, final ScheduledExecutorService executor) {
	    // buildBundle is static because the parameters must exist before the superclass
	    // constructor runs, when no instance method can be called.
	    super(client, immediateInterval, immediateInterval, buildBundle(instanceId, stage, target), executor);
	    this.instanceId = instanceId;
    }
	private static Bundle buildBundle(int instanceId, int stage, int target) {
		Bundle b = new Bundle();
		b.putInt("instance_id", instanceId);
		b.putInt("stage", stage);
		b.putInt("target", target);
	    return b;
    }
	@Override
	protected Bundle updateParameters(Bundle previousParams, JSONObject result) {
		// Returning the same bundle keeps stage and target fixed for every poll.
		return previousParams;
	}

	@Override
	protected void onPollResult(JSONObject result) throws ModelException {
		GroupMissionTarget target = Model.create(GroupMissionTarget.class, result);
		SquidApplication.sharedApplication.accountStore
				.updateGroupMissionTarget(instanceId, target);
	}
	public void setInstanceId(int id) {
		instanceId = id;
		// Changes both the stored field and the request parameters, so later results are filed
		// under the same id that was polled.
		currentParams.putInt("instance_id", id);
	}
	@Override
    protected String getRemotePath() {
	    return "game/group/mission/instance/get_target/";
    }
	@Override
    public void onPollFailure(RemoteClient.Failure error) {
    }

}
