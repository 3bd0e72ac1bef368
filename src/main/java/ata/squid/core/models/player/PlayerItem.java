/*
 * One item the player holds, with its count split into a nested map keyed by world and then by
 * location; the getters read outer key 0 as inventory and outer key 1 as equipped. Each JSON load
 * writes one entry from "count", "world" and "location", and update merges another item's entries
 * into this one. Only the inventory count goes into JSON, so the parcel writes the text form
 * followed by the serialized map, and CREATOR reads them back in that order.
 */
package ata.squid.core.models.player;

import android.os.Parcel;
import android.os.Parcelable;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.kaw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class PlayerItem extends Model implements Parcelable {
	@JsonModel.NotJson
	public static final Parcelable.Creator<PlayerItem> CREATOR = new Parcelable.Creator<PlayerItem>() {
		@SuppressWarnings("unchecked")
		public PlayerItem createFromParcel(Parcel in) {
			PlayerItem item = Model.openParcel(PlayerItem.class, in);
			// The JSON keeps only the inventory count, so the counts by world and location,
			// equipped ones included, follow it in the parcel.
			item.countsByLocation = (HashMap<Integer, HashMap<Integer, Integer>>) in.readSerializable();
			return item;
		}

		public PlayerItem[] newArray(int size) {
			return new PlayerItem[size];
		}
	};
	@JsonModel.Optional public int id;
	@JsonModel.Optional public long lastModified;
	@JsonModel.Optional public Long expireDate;
	// used to track the item's count. Initialized when loaded from JSON. Stored
	// as countsByLocation[world][location] = count
	protected HashMap<Integer, HashMap<Integer, Integer>> countsByLocation;

	/**
	 * Sums every entry under every outer key; countsByLocation exists only after a load or
	 * setCount, so this and the other getters need one of those first.
	 */
	public int getCount() {
		int count = 0;
		for (HashMap<Integer, Integer> countHash : countsByLocation.values())
			for (Integer _count : countHash.values())
				count += _count;
		return count;
	}

	public int getEquippedCount() {
		int equipCount = 0;
		// A missing outer key 1 means nothing is equipped, and this returns 0 without looking up
		// the map.
		if (!countsByLocation.containsKey(1)) {
			return 0;
		}
		for (Integer _count : countsByLocation.get(1).values())
			equipCount += _count;

		return equipCount;
	}

	// In use means equipped somewhere
	public boolean isItemInUse() {
		return getEquippedCount() > 0;
	}

	public int getEquippedCountInLocations(final Set<Integer> locations) {
		int equipCount = 0;
		if (!countsByLocation.containsKey(1)) {
			return 0;
		}

		// Adds only the equipped entries whose location is in the set, e.g. entries {2:1, 5:3}
		// with set {5} give 3.
		for (final Integer key : countsByLocation.get(1).keySet())
			if (locations.contains(key))
				equipCount += countsByLocation.get(1).get(key);


		return equipCount;
	}
	
	public List<Integer> getEquippedLocations(){
		List<Integer> locations = new ArrayList<Integer>();	
		if (!countsByLocation.containsKey(1)) {
			return locations;
		}
		// Keeps locations with a positive equipped count, in HashMap iteration order, so the list
		// order is not defined.
		for (final int location : countsByLocation.get(1).keySet())
			if (countsByLocation.get(1).get(location) > 0){
				locations.add(location);
			}

		return locations;
		
	}


	public int getInventoryCount() {
		int inventoryCount = 0;
		if (!countsByLocation.containsKey(0)) {
			return 0;
		}
		for (Integer _count : countsByLocation.get(0).values())
			inventoryCount += _count;

		return inventoryCount;
	}

	/** Adds the inventory count to the serialized item. */
	@Override
	public synchronized JSONObject convertToJSON() throws ModelException {
		JSONObject json = super.convertToJSON();
		try {
			// Only the outer-key-0 inventory count is written; equipped counts are carried by the
			// parcel's serialized map.
			json.put("count", getInventoryCount());
		} catch (JSONException e) {
		}
		return json;
	}

	@Override
	protected void loadFromJSON(JSONObject j) throws ModelException {
		super.loadFromJSON(j);
		try {
			// The id comes from "id", then the nested item's "id", then "item_id"; when all are
			// missing, the JSONException becomes a ModelException.
			if (!j.isNull("id"))
				id = j.getInt("id");
			else if (!j.isNull("item") && !j.getJSONObject("item").isNull("id"))
				id = j.getJSONObject("item").getInt("id");
			else
				id = j.getInt("item_id");

			//getting the item location
			int location = 0;
			int world = 0;
			// Without both keys, the count goes to world 0, location 0, which is the inventory
			// bucket.
			if(j.has("location") && j.has("world")){
				location = j.getInt("location");
				world = j.getInt("world");
			}
			setCount(j.getInt("count"), world, location);

		} catch (JSONException e) {
			throw new ModelException(ActivityUtils.tr(R.string.error_json), e);
		}
	}

	/**
	 * Updates or initializes the countsByLocation hash
	 */
	public void setCount(int count, int world, int location){
		if(countsByLocation == null){
			countsByLocation = new HashMap<Integer, HashMap<Integer, Integer>>();
		}

		// Sets rather than adds, e.g. setCount(4, 1, 2) and then setCount(1, 1, 2) leaves 1 at
		// that spot.
		if(!countsByLocation.containsKey(world)){
			HashMap<Integer, Integer> temp = new HashMap<Integer, Integer>();
			temp.put(location, count);
			countsByLocation.put(world, temp);
		}
		else{
			countsByLocation.get(world).put(location, count);
		}
	}

	public void update(PlayerItem item) {
		// Pairs in the incoming item overwrite ours, but pairs it lacks keep their old counts, so
		// a location absent from the update is not zeroed.
		for(Map.Entry<Integer, HashMap<Integer, Integer>> entry : item.countsByLocation.entrySet()) {
			for(Map.Entry<Integer, Integer> entry2 : entry.getValue().entrySet()) {
				this.setCount(entry2.getValue(), entry.getKey(), entry2.getKey());
			}
		}

		// Copied even when null, so a missing expiry in the update clears this one.
		expireDate = item.expireDate;
	}

	public int describeContents() {
		return 0;
	}


	public void writeToParcel(Parcel arg0, int arg1) {
		// The order must match CREATOR: the text form first, then the serialized map.
		DebugLog.v("MissionResult.writeToParcel", this.toString());
		arg0.writeString(this.toString());
		arg0.writeSerializable(countsByLocation);
	}
}
