/*
 * Extends a fight result with the group mission target and instance it was fought against, plus
 * optional target text and a flag saying whether an action was performed.
 */
package ata.squid.core.models.groupmission;

import ata.core.meta.JsonModel;
import ata.core.meta.ModelException;
import ata.squid.core.models.fight.FightResult;

import org.json.JSONObject;

public class GroupMissionFightResult extends FightResult {
    public GroupMissionTarget instanceTargetPacket;
    public GroupMissionInstance groupMissionInstance;
    @JsonModel.Optional public String targetInfo;
    @JsonModel.Optional public boolean actionPerformed = false;
    

    /**
     * Only wraps the inherited JSON load in the object's lock, so it cannot run at the same time
     * as another synchronized method on the same instance.
     */
    @Override
    protected synchronized void loadFromJSON(JSONObject jObj) throws ModelException {
        super.loadFromJSON(jObj);
    }
}
