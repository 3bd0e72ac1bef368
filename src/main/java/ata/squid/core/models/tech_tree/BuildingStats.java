/*
 * Serializable stats of one building level; the blended getters combine building and per-unit
 * stats into one figure each.
 */
package ata.squid.core.models.tech_tree;

import ata.core.meta.Model;

import java.io.Serializable;

/**
 * The stats of one level of a building: its own and those of each unit it holds.
 */
public class BuildingStats extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public long cost;
	public long tokenCost;
	public long netWorth;
	public long attack;
	public long defense;
	public long spyAttack;
	public long spyDefense;
	public long unitAttack;
	public long unitDefense;
	public long unitSpyAttack;
	public long unitSpyDefense;
	public int unitCap;
	public long buildRate;
	public int unlockAchievementId;
	public int unlockAchievementLevel;

	// The building's own stat plus that of a full complement of units.

	public double getBlendedAttack() {
		// The cast to double comes before multiplying, so a large unitCap times unitAttack cannot
		// overflow long; attack 100, unitCap 5, unitAttack 20 gives 100 + 5 * 20 = 200.0.
		return attack + (double) unitCap * unitAttack;
	}

	public double getBlendedDefense() {
		return defense + (double) unitCap * unitDefense;
	}

	public double getBlendedSpyAttack() {
		return spyAttack + (double) unitCap * unitSpyAttack;
	}

	public double getBlendedSpyDefense() {
		return spyDefense + (double) unitCap * unitSpyDefense;
	}
}
