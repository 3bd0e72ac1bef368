/*
 * Holds the player's guild membership, guild war, war instance and event state, filled from
 * optional JSON fields through the Model base class. update(JSONObject) reloads from JSON, and
 * update(GuildInfo) copies from another instance and notifies observers only when the compared
 * fields differ. Both store the guild id held before the change in previousGuildId and rebuild
 * permanentMemberGuildsSet from permanentMemberGuilds.
 */
package ata.squid.core.models.player;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.guild.GuildWarRoundStatus;
import ata.squid.core.models.guild.HappyPeriod;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class GuildInfo extends Model {
    /**
     * Not read from JSON; each update sets it to the guildId held before the new data, so callers
     * can detect a guild change.
     */
    @JsonModel.NotJson
    public int previousGuildId;

    @JsonModel.Optional public String guildName;
    @JsonModel.Optional public int guildId;
    @JsonModel.Optional public int role;

    // Guild War
    @JsonModel.Optional public int warId;
    @JsonModel.Optional public int warState;
    @JsonModel.Optional public int warStateStart;
    @JsonModel.Optional public int warStateEnd;

    // War instances
    @JsonModel.Optional public int instanceId;
    @JsonModel.Optional public int instanceState;
    @JsonModel.Optional public int instanceStateStart;
    @JsonModel.Optional public int instanceStateEnd;
    @JsonModel.Optional public int instanceGroupMissionId;
    @JsonModel.Optional public int instanceGroupMissionType;

    @JsonModel.Optional public GuildWarRoundStatus activeGuildWarRoundStatus;

    // War legacy
    @JsonModel.Optional public ImmutableList<HappyPeriod> happyHours;
    /**
     * Set form of permanentMemberGuilds; both update methods clear it and refill it from the list.
     */
    @JsonModel.NotJson
    public Set<Integer> permanentMemberGuildsSet = new HashSet<Integer>();
    @JsonModel.Optional public List<Integer> permanentMemberGuilds;
    @JsonModel.Optional public int eventId;
    @JsonModel.Optional public int eventType;
    @JsonModel.Optional public int eventState;
    @JsonModel.Optional public long eventStateStart;
    @JsonModel.Optional public long eventStateEnd;
    @JsonModel.Optional public boolean signedUp;
    @JsonModel.Optional public int guildAvatarId;

    /**
     * Compares just the general stuff from GuildInfo
     */
    public boolean equals(final GuildInfo gi) {
    	// Takes a GuildInfo, so it overloads Object.equals instead of overriding it. role, the
    	// event fields, guildAvatarId, instanceGroupMissionType and the permanent member list are
    	// not compared. happyHours is compared by reference, so an equal but separate list counts
    	// as different.
    	return warId == gi.warId &&
                warState == gi.warState &&
                warStateStart == gi.warStateStart &&
                warStateEnd == gi.warStateEnd &&
                instanceId == gi.instanceId &&
                instanceGroupMissionId == gi.instanceGroupMissionId &&
                instanceState == gi.instanceState &&
                instanceStateStart == gi.instanceStateStart &&
                instanceStateEnd == gi.instanceStateEnd &&
                guildId == gi.guildId &&
                ((guildName != null && guildName.equals(gi.guildName)) || (guildName == null && gi.guildName == null)) &&
                signedUp == gi.signedUp &&
                happyHours == gi.happyHours;
    }

    /**
     * Returns the time that the last happy period expires.
     */
    public int getHappyPeriodExpiry() {
        // The list is copied before sorting because it is immutable; the result is the endTime of
        // the period that sorts last under HappyPeriod's natural order, and a null or empty list
        // gives 0.
        if (happyHours != null && !happyHours.isEmpty()) {
            List<HappyPeriod> tmp = new ArrayList<HappyPeriod>(happyHours);
            Collections.sort(tmp);
            return tmp.get(tmp.size()-1).endTime;
        }
        
        return 0;
    }

    public void update(JSONObject j) throws JSONException, ModelException {
    	// Taken before loadFromJSON so the old guild id survives a load that replaces guildId.
    	previousGuildId = guildId;
    	this.loadFromJSON(j);
    	permanentMemberGuildsSet.clear();
    	// A null permanentMemberGuilds after loading leaves the set empty.
    	if (permanentMemberGuilds != null) permanentMemberGuildsSet.addAll(permanentMemberGuilds);
    }

	public void update(GuildInfo n) {
		// When the compared fields match, nothing is copied, so a change to an uncompared field
		// such as role or the permanent member list is dropped and observers are not notified.
		if (equals(n)) return;
		this.previousGuildId = guildId;
		this.guildName = n.guildName;
		this.guildId = n.guildId;
		this.warId = n.warId;
		this.warState = n.warState;
		this.warStateStart = n.warStateStart;
		this.warStateEnd = n.warStateEnd;
		this.instanceId = n.instanceId;
		this.instanceGroupMissionId = n.instanceGroupMissionId;
		this.instanceState = n.instanceState;
		this.instanceStateStart = n.instanceStateStart;
		this.instanceStateEnd = n.instanceStateEnd;
		this.signedUp = n.signedUp;
		this.happyHours = n.happyHours;
		this.role = n.role;
		this.permanentMemberGuilds = n.permanentMemberGuilds;
		this.permanentMemberGuildsSet.clear();
		// Same null handling as above, applied to the incoming list.
		if (this.permanentMemberGuilds != null) this.permanentMemberGuildsSet.addAll(this.permanentMemberGuilds);
		// Only this path notifies observers; update(JSONObject) does not.
		this.setChanged();
		this.notifyObservers();
	}
}
