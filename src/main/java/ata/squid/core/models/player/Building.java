/*
 * Pairs a tech-tree building definition with the player's level of it and a changing unit count;
 * only the count can change, and its accessors lock on the instance.
 */
package ata.squid.core.models.player;

public class Building {
    private final ata.squid.core.models.tech_tree.Building building;
    private final int level;
    private int unitCount; // number of units

    public Building(ata.squid.core.models.tech_tree.Building building, int level, int count) {
        this.building = building;
        this.level = level;
        unitCount = count;
    }

    public synchronized void decUnitCount(final int n) {
        // Removing more than is held clamps to zero, e.g. 3 units minus 5 leaves 0, so the count
        // never goes negative.
        if (unitCount >= n)
            unitCount -= n;
        else
            unitCount = 0;
    }

    public ata.squid.core.models.tech_tree.Building getBuilding() {
        return building;
    }

    public int getId() {
        return building.id;
    }

    public int getLevel() {
        return level;
    }

    public synchronized int getUnitCount() {
        return unitCount;
    }

    public synchronized void setUnitCount(int n) {
        unitCount = n;
    }
}
