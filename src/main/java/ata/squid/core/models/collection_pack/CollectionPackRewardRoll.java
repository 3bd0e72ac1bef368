/*
 * One rolled reward from a collection pack: id, type and amount.
 */
package ata.squid.core.models.collection_pack;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.tech_tree.CollectionPack;

import org.json.JSONObject;

public class CollectionPackRewardRoll extends Model {
	public long rewardId;
	public CollectionPack.RewardType rewardType;
	public long amount;

	@Override
	protected synchronized void loadFromJSON(JSONObject obj) throws ModelException {
		super.loadFromJSON(obj);
		// Reward type is read separately as an int, using 0 when "reward_type" is absent.
		this.rewardType = CollectionPack.RewardType.fromInt(obj.optInt("reward_type", 0));
	}
}
