/*
 * A land slot that holds its building, which may be null, and whether it is uncovered. Both fields
 * are final.
 */
package ata.squid.core.models.player;

/**
 * One land slot of a world (location is its bit): uncovered or not, and the building on it if any.
 */
public class Land {
	private final Building building;
	private final boolean uncovered;

	public Land(Building building, boolean uncovered, long location) {
		this.building = building;
		this.uncovered = uncovered;
	}

	/**
	 * Builds a slot with no building that is not uncovered.
	 */
	public Land(long location) {
		this(null, false, location);
	}

	public Building getBuilding() {
		return building;
	}

	public boolean isUncovered() {
		return uncovered;
	}
}
