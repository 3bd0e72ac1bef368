/*
 * Polls the group mission get_target endpoint for one instance, stage and target. Each reply is
 * stored as a GroupMissionTarget in the cached GuildProfile for the group, but only while that
 * profile is loaded. On failure it clears the stored target unless the profile's guild still has a
 * target and is on the same instance as this poll. setInstanceId lets the poll follow a new
 * instance without being rebuilt, updating both the field used in the failure check and the
 * request parameters.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.core.models.guild.GuildProfile;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

/*
 * Poll the get_target method for group missions
 */
public class GroupInstancePoll extends RatePollingConnection {
    private final int groupId;
    private int instanceId;

    public GroupInstancePoll(
            Client client, int groupId,
            int instanceId, int stage, int target,
            int interval, final ScheduledExecutorService executorService) {
        // The same interval is given for both timing arguments of the superclass. buildBundle is
        // static because it has to run before super returns.
        super(client, interval, interval, buildBundle(instanceId, stage, target), executorService);
        this.groupId = groupId;
        this.instanceId = instanceId;
    }

    private static Bundle buildBundle(int instanceId, int stage, int target) {
        Bundle params = new Bundle();
        params.putInt("instance_id", instanceId);
        params.putInt("stage", stage);
        params.putInt("target", target);
        return params;
    }

    @Override
    public void onPollFailure(RemoteClient.Failure e) {
        // If no profile for the group is loaded, a failure does nothing.
        if (GuildProfile.isProfileLoaded(groupId)) {
            GuildProfile profile = GuildProfile.getGuildById(groupId);

            // The target is kept only if all four conditions hold. A null target info, a null
            // guild, a null instance or a different instance id clears it.
            boolean matchingInstances = profile.groupMissionTargetInfo != null
                    && profile.guild != null
                    && profile.guild.instance != null
                    && profile.guild.instance.id == instanceId;

            if (!matchingInstances) {
                profile.updateGroupMissionTarget(null);
            }
        }
    }

    @Override
    protected void onPollResult(JSONObject rv) throws ModelException {
        // A reply for a group whose profile is not loaded is dropped without being parsed.
        if (GuildProfile.isProfileLoaded(groupId)) {
            GuildProfile profile = GuildProfile.getGuildById(groupId);

            GroupMissionTarget target = Model.create(GroupMissionTarget.class, rv);
            profile.updateGroupMissionTarget(target);
        }
    }

    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
        // currentParams is the superclass's request bundle, and updateParameters returns it
        // unchanged, so later requests carry the new id.
        currentParams.putInt("instance_id", instanceId);
    }

    @Override
    protected String getRemotePath() {
        return "game/group/mission/instance/get_target/";
    }

    @Override
    protected Bundle updateParameters(Bundle params, JSONObject result) {
        return params;
    }
}
