package ata.squid.core.models.mission;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class MissionResult extends Model {
	public int missionId;
	public boolean won;
	public int mastery;
	// The mastery before this attempt; set by MissionManager, not sent by the server
	@JsonModel.NotJson public int previousMastery;
	@JsonModel.Optional public int droppedItemId;
	public long unitsLost;
	@JsonModel.Optional public String missionUnlockMessage;
}
