/*
 * Data model pairing a UserRepeatRewardInbox with playerUpdates, which stays a raw JSONObject
 * rather than a typed model.
 */
package ata.squid.core.models.rewards;

import ata.core.meta.Model;

import org.json.JSONObject;

/**
 * Answer of collecting a repeat reward: the reward's next state and the player's updates.
 */
public class RewardCollectedPacket extends Model {
    public UserRepeatRewardInbox userRepeatRewardInbox;
    public JSONObject playerUpdates;
}
