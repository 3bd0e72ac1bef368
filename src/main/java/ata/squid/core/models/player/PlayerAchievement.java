/*
 * Achievement progress entry read from JSON, where the id may arrive as "id" or "achievement_id";
 * instances sort with the most recently updated first.
 */
package ata.squid.core.models.player;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.kaw.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerAchievement extends Model implements Comparable<PlayerAchievement>{
	@JsonModel.Optional public int id;
	public int level;
	public long lastUpdated;

	@Override
	protected void loadFromJSON(JSONObject j) throws ModelException {
		super.loadFromJSON(j);
		try {
			if (!j.isNull("id"))
				id = j.getInt("id");
			else
				id = j.getInt("achievement_id");
		
		} catch (JSONException e) {
			throw new ModelException(ActivityUtils.tr(R.string.error_json), e);
		}
	}

	@Override
	public int compareTo(PlayerAchievement another) {
		// Subtracts this value from the other one for descending order, e.g. this=100 and
		// another=200 gives 100, so this sorts after the newer entry.
		return (int)(another.lastUpdated - lastUpdated);
	}
}
