/*
 * Tracks the player's land and buildings across worlds as a list of World objects, with world id n
 * stored at index n-1. The constructor sizes the worlds from the world_sizes resource, and
 * updateNumberOfLands rebuilds them from a total land count. Updates take server JSON and route
 * each entry by its 1-based world number. The batch methods mark the object changed and notify
 * observers once at the end, while the single-building and reset methods do not notify.
 */
package ata.squid.core.models.player;

import android.content.res.Resources;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Property extends Observable {
	/**
	 * Lands per world when a total count is split into worlds; updateNumberOfLands also uses the
	 * literal 62 for the same comparison.
	 */
	public static final int PIMD_NUMBER_OF_LANDS_PER_WORLD = 62;
	private final List<World> worldsList;

	public Property(TechTree tree) {
		worldsList = new ArrayList<World>();
		// One world per configured world size
		Resources res = SquidApplication.sharedApplication.getResources();
		int[] world_sizes_list = res.getIntArray(R.array.world_sizes);

		for (int i = 0; i < world_sizes_list.length; i++) {
			worldsList.add(new World(tree, i + 1, world_sizes_list[i]));
		}
	}

	public long getTotalNumLandsExplored() {
		long count = 0;
		for (World world : worldsList) {
			// A world's land mask has one bit per explored land; the loop tests the low bit and
			// shifts right, so mask 0b1011 adds 3.
			long walker = world.getLandMask();
			while (walker > 0) {
				if ((walker & 1L) == 1) {
					count++;
				}
				walker = walker >> 1;
			}
		}
		return count;
	}


	public List<World> getAllWorlds() {
		return worldsList;
	}

	public ImmutableList<Building> getBuildings() {
		ImmutableList.Builder<Building> builder = ImmutableList.builder();
		for(World a: worldsList)
			builder.addAll(a.getBuildings());
		return builder.build();
	}

	public int getTotalLandCount() {
		int landCount = 0;
		for (World world : getAllWorlds()) {
			landCount += world.getSize();
		}
		return landCount;
	}

	public int getTotalWorlds(){
		return worldsList.size();
	}

	public World getWorld(int realWorldId) {
		// Ids above the number of worlds give null, which removeBuilding and updateBuilding treat
		// as "ignore".
		if (realWorldId > worldsList.size()) {
			return null;
		}
		return worldsList.get(realWorldId - 1); // world id starts with 1.
	}

	public synchronized void removeBuilding(JSONObject o) throws JSONException {
		final World world = getWorld((o.getInt("world")));

		if (world == null) {
			return;
		}

		world.removeBuilding(o);
	}

	/**
	 * Resets the property data of every world
	 */
	public synchronized void reset() {
		for (World w : worldsList)
			w.reset();
	}

	public synchronized void updateBuilding(JSONObject o) throws JSONException {
		final World world = getWorld(o.getInt("world"));

		if (world == null) {
			return;
		}

		world.updateBuilding(o);
	}

	public synchronized void updateBuildings(JSONArray value) throws JSONException {
		for (int i = 0; i < value.length(); i++) {
			updateBuilding(value.getJSONObject(i));
			// changed is set once per building but observers hear one notification after the loop;
			// an empty array never sets changed, so notifyObservers sends nothing.
			setChanged();
		}
		notifyObservers();
	}

	public synchronized void updateLands(JSONObject o) throws JSONException {
		for (World world : worldsList) {
			// Both objects are keyed by the 1-based world number as a string; a world missing from
			// either keeps its current cost or mask.
			if (!o.isNull("next_land_costs") && !o.getJSONObject("next_land_costs").isNull(String.valueOf(worldsList.indexOf(world) + 1))) {
				world.updateNextLandCost(o.getJSONObject("next_land_costs").getLong(Integer.toString(worldsList.indexOf(world) + 1)));
				setChanged();
			}

			if (!o.isNull("land_masks") && !o.getJSONObject("land_masks").isNull(String.valueOf(worldsList.indexOf(world) + 1))) {
				world.updateLand(o.getJSONObject("land_masks").getLong(Integer.toString(worldsList.indexOf(world) + 1)));
				setChanged();
			}
		}
		notifyObservers();
	}

	public synchronized void updateNumberOfLands(TechTree tree, int totalLandCount) {
		worldsList.clear();

		// Rounds up: 130 lands gives (129 / 62) + 1 = 3 worlds, sized 62, 62 and then the
		// remaining 6. Observers are not notified of the rebuild.
		int newWorldsList = ((totalLandCount - 1) / PIMD_NUMBER_OF_LANDS_PER_WORLD) + 1;
		for (int i = 0; i < newWorldsList; i++) {
			if (totalLandCount >= 62) {
				worldsList.add(new World(tree, i + 1, PIMD_NUMBER_OF_LANDS_PER_WORLD));
			} else {
				worldsList.add(new World(tree, i + 1, totalLandCount));
			}
			worldsList.get(i).reset();
			totalLandCount -= PIMD_NUMBER_OF_LANDS_PER_WORLD;
		}
	}

	public ImmutableList<Building> getBuildings(int world_choice) {
		ImmutableList.Builder<Building> builder = ImmutableList.builder();		
		// world_choice is 1-based and, unlike getWorld, is not range checked before the list
		// lookup.
		builder.addAll(worldsList.get(world_choice - 1).getBuildings());
		
		return builder.build();
	}
}
