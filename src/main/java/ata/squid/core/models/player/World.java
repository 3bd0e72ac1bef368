/*
 * Keeps one world's lands, each keyed by a single-bit location id (1, 2, 4, up to 1L << (size -
 * 1)), plus a second map that holds only the buildings placed on them. Server JSON, scout results
 * and a land bitmask update these maps by putting a new Land in place of the old one. Buildings
 * are built from tech tree templates looked up by id. Most methods are synchronized on the world,
 * and the list getters return copies in ascending location order.
 */
package ata.squid.core.models.player;

import ata.squid.core.models.fight.FightResult;
import ata.squid.core.models.tech_tree.TechTree;

import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class World {
	
	private final int id;
	private Map<Long, Land> lands; // location as long to the land information
	private Map<Long, Building> buildings; 
	private int size;
	/**
	 * Set only by updateNextLandCost and cleared to 0 by reset.
	 */
	private long nextLandCost;
	private final TechTree techTree;
	
	public World(TechTree techTree, int id, int size) {
		this.id = id;
		this.size = size;
		this.techTree = techTree;
		lands = new TreeMap<Long, Land>();
		// reset builds the land entries and the buildings map, which the other methods need before
		// use.
		reset();
	}
	
	public synchronized void addScoutResult(FightResult.ScoutResultBuilding result) {
		for (ImmutableList<Long> pair: result.worldAndLocation){
			long w = pair.get(0);
			long location_id = pair.get(1);
			// Each pair is read as [world id, location id], and pairs for other worlds are
			// skipped.
			if(w != this.id){
				continue;
			}
			ata.squid.core.models.tech_tree.Building buildingr = techTree.getBuilding(result.id);
			// The scouted land is stored as uncovered, with a unit count equal to the template's
			// unit cap at the scouted level. The buildings map is kept in step by storing the same
			// Building object.
			lands.put(location_id, new Land(new Building(buildingr, result.level, buildingr.stats.get(result.level).unitCap), true, location_id));
			buildings.put(location_id, lands.get(location_id).getBuilding());
			}
		
	}
	
	public synchronized ImmutableList<Building> getBuildings() {
		return ImmutableList.copyOf(buildings.values());
	}
	
	public int getId() {
		return id;
	}
	
	public synchronized long getLandMask() {
		long mask = 0;
		
		// Bit i of the mask is set when land 1L << i is uncovered. A land must exist for every
		// index below size, as reset creates them.
		for (int index = 0; index < size; index++) {
			if (lands.get(1L << index).isUncovered()) {
				mask |= 1L << index;
			}
		}
		
		return mask;
	}

	public synchronized Land getLandSlot(long land_id) {
		return lands.get(land_id);
	}

	public synchronized ImmutableList<Land> getLands() {
		return ImmutableList.copyOf(lands.values());
	}
	
	public synchronized long getNextLandCost() {
		return nextLandCost;
	}
	
	public int getSize() {
		return size;
	}
	
	public synchronized void removeBuilding(JSONObject jsonObject) throws JSONException {
		Building b1 = lands.get(jsonObject.getLong("location")).getBuilding();
		// Removes the building only when its stored id and level both match the JSON, so a removal
		// naming a different building leaves the land unchanged.
		if (b1 != null && b1.getId() == jsonObject.getInt("id") && b1.getLevel() == jsonObject.getInt("level")) {
			lands.put(jsonObject.getLong("location"), new Land(null, true, jsonObject.getLong("location") ));
			buildings.remove(jsonObject.getLong("location"));
		} 
	}
	
	public synchronized void reset() {
		lands = new TreeMap<Long, Land>();
		// Adds lands for bits 0 through size - 1 and drops any buildings and the next land cost.
		for (int i = size - 1; i >= 0; i--) {
			lands.put(1L << i, new Land(1L << i));
		}
		buildings = new TreeMap<Long, Building>();
		nextLandCost = 0;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
	
	public synchronized void updateBuilding(JSONObject buildingJson) throws JSONException {
		long location_id = buildingJson.getLong("location");
		if (lands == null)
			return;

		Building b = lands.get(location_id).getBuilding();
		// A new Building is made only when the id, level or unit count differ, so an identical
		// update keeps the existing object.
		if (b == null ||
		    b.getId() != buildingJson.getInt("id") ||
		    b.getLevel() != buildingJson.getInt("level") ||
		    b.getUnitCount() != buildingJson.getInt("unit_count")) {

			ata.squid.core.models.tech_tree.Building templateBuilding = techTree.getBuilding(buildingJson.getInt("id"));
			lands.put(location_id, new Land(new Building(templateBuilding, 
							    buildingJson.getInt("level"),
							    buildingJson.getInt("unit_count")), true, location_id));
			buildings.put(location_id, lands.get(location_id).getBuilding());
		}
	}
	
	public synchronized void updateLand(long land_mask) {
		for (int index = 0; index < size; index++) {
			boolean oldUncoveredFlag = lands.get(1L << index).isUncovered();
			// The mask is shifted right on each pass, so its lowest bit always belongs to the
			// current index. Size 3 with mask 0b101 leaves lands 1 and 4 uncovered and land 2
			// covered.
			boolean newUncoveredFlag = (land_mask & 1) == 1;
			if (oldUncoveredFlag != newUncoveredFlag) {
				// Only lands whose flag changes are replaced, and each keeps its building.
				lands.put(1L << index, new Land(lands.get(1L << index).getBuilding(),
						!oldUncoveredFlag, 1L << index));
			}
			land_mask >>= 1;
		}
	}
	
	public synchronized void updateNextLandCost(long nextLandCost) {
		this.nextLandCost = nextLandCost;
	}
	
	

	
}
