/*
 * Reroll settings for a collection pack in a given context, built through Model.create with the
 * cost type decoded from its int code after the generic load.
 */
package ata.squid.core.models.collection_pack;

import ata.core.meta.Model;
import ata.core.meta.ModelException;

import org.json.JSONObject;

public class RolledCollectionPackConfig extends Model {
	public String context;
	public long collectionPackItemId;
	public long rerollCostAmount;
	public long rerollCostId;
	public RerollCostType rerollCostType;

	public static RolledCollectionPackConfig create(JSONObject data) throws ModelException {
		return Model.create(RolledCollectionPackConfig.class, data);
	}

	@Override
	protected synchronized void loadFromJSON(JSONObject obj) throws ModelException {
		super.loadFromJSON(obj);
		// A missing "reroll_cost_type" defaults to -1, which maps to UNKNOWN.
		this.rerollCostType = RerollCostType.fromInt(obj.optInt("reroll_cost_type", -1));
	}

	public enum RerollCostType {
		UNKNOWN(-1),
		ITEM(1),
		POINTS(2),
		BALANCE(3);

		public final int type;

		RerollCostType(int type) {
			this.type = type;
		}

		public static RerollCostType fromInt(int value) {
			// Linear scan over the constants; any unmatched code, e.g. 0 or 4, also yields
			// UNKNOWN.
			for (final RerollCostType it : RerollCostType.values()) {
				if (it.type == value) {
					return it;
				}
			}
			return UNKNOWN;
		}
	}
}
