/*
 * Models a building as loaded data with stats keyed by level, plus int codes for kind, sort group
 * and token that getters expose. Buildings order by their level 1 stats. NonexistentBuilding fills
 * levels 1 to 20 so level lookups and comparison still find data.
 */
package ata.squid.core.models.tech_tree;

import ata.core.meta.JsonModel.Optional;
import ata.core.meta.Model;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Building extends Model implements Serializable, Comparable<Building> {
  public static enum Type {
    HOME,
    ATTACK_DEFENSE,
    ATTACK,
    DEFENSE,
    SPY_ATTACK_DEFENSE,
    SPY_ATTACK,
    SPY_DEFENSE,
    HYBRID;
    
    /**
     * Uses the code as the ordinal, HOME being 0 and HYBRID 7; any code outside 0 to 7 returns
     * null.
     */
    public static Type fromInt(int i) {
      try {
        return Type.values()[i];
      } catch (IndexOutOfBoundsException e) {
        return null;
      }
    }
  }
  
  public static enum SortType {
    MISC,
    UNIT,
    UNIT_SPY,
    DEFENSE,
    DEFENSE_SPY,
    HYBRID;
    
    public static SortType fromInt(int i) {
      // Unlike Type.fromInt, this does not catch, so a code outside 0 to 5 throws
      // ArrayIndexOutOfBoundsException.
      return SortType.values()[i];
    }
  }

  public static class NonexistentBuilding extends Building {
    public NonexistentBuilding(int id) {
      this.id = id;
      this.name = "Unknown - Reopen Game";
      this.description = "Unknown Building - Reopen Game";
      
      ImmutableMap.Builder<Integer, BuildingStats> statsBuilder = new ImmutableMap.Builder<Integer, BuildingStats>();
      // This one instance is shared by all 20 levels.
      BuildingStats badStats = new BuildingStats();
      badStats.name = "Unknown Unit - Reopen Game";
      
      for (int i = 1; i <= 20; i++) {
        statsBuilder.put(i, badStats);
      }
      this.stats = statsBuilder.build();
    }
  }

  private int sortType;
  private int tokenId;
  private int type;

  public int id;
  public String name;
  public String description;
  public boolean active;
  public ImmutableMap<Integer, BuildingStats> stats; // building level => stats

  @Optional
  public ImmutableList<Integer> restrictedToWorlds;

  public SortType getSortType() {
    return SortType.fromInt(sortType);
  }
  
  public int getTokenId() {
    return tokenId;
  }
  
  public Type getType() {
    return Type.fromInt(type);
  }

  @Override
  public int compareTo(Building another) {
    // Needs a level 1 entry in both stats maps. Cost sorts ascending, but the blended values
    // compare another against this, so higher values sort first: with equal costs, attacks of 10
    // and 7 put the 10 first.
    return ComparisonChain.start().compare(stats.get(1).cost, another.stats.get(1).cost)
        .compare(another.stats.get(1).getBlendedAttack(), stats.get(1).getBlendedAttack())
        .compare(another.stats.get(1).getBlendedDefense(), stats.get(1).getBlendedDefense())
        .compare(another.stats.get(1).getBlendedSpyAttack(), stats.get(1).getBlendedSpyAttack())
        .compare(another.stats.get(1).getBlendedSpyDefense(), stats.get(1).getBlendedSpyDefense())
        .result();
  }
}
