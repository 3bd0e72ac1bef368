/*
 * Models an achievement as loaded data: its type code, text, maximum level, and per-level
 * descriptions, item rewards and client data, all keyed by level. Nested models describe a level's
 * mission and its item rewards. NonexistentAchievement builds an object from only an id, with
 * fixed text asking the player to reopen the game.
 */
package ata.squid.core.models.tech_tree;

import ata.core.meta.JsonModel.Optional;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.List;

public class Achievement extends Model implements Serializable {
  private static final long serialVersionUID = 43L;
  
  /**
   * Values for the type field; because type is a plain int, nothing limits it to these.
   */
  public static class Type {
    public static final int NONE = 0;
    public static final int BATTLE = 1;
    public static final int KINGDOM = 2;
    public static final int CLAN = 3;
    public static final int COMMUNITY = 4;
    public static final int EPICBATTLE = 101;
    public static final int LEADERBOARD = 102;
  }
  
  /**
   * Sets levelDescriptions to an empty map, not null, so lookups by level return null instead of
   * throwing. maxLevel stays 0, and the optional maps stay null.
   */
  public static class NonexistentAchievement extends Achievement {
    public NonexistentAchievement(int id) {
      this.id = id;
      name = "Unknown - Reopen Game";
      description = "Unknown Achievement - Reopen Game";
      caption = "Nonexistent";
      levelDescriptions = ImmutableMap.of();
    }
  }

  public static class LevelRewardItemInfo extends Model implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id;
    /**
     * Both the item id and its count are stored as strings.
     */
    public String count;
  }

  public static class MissionInfo extends Model implements Serializable {
    private static final long serialVersionUID = 1L;
    public String name;
    public String description;
    public int appearsBefore; //level of the achievement that the mission appears before
    @Optional public ImmutableMap<Integer, Integer> requiredAchievements; //achievementId to level
  }

  public static class LevelClientData extends Model implements Serializable {
    private static final long serialVersionUID = 1L;
    @Optional public MissionInfo missionInfo;
    @Optional public List<LevelRewardItemInfo> itemRewards;
  }

  public int id;
  public int type;
  public String name;
  public String description;
  public String caption;
  public int maxLevel;
  public boolean active;
  public ImmutableMap<Integer, String> levelDescriptions; //level to description
  @Optional public ImmutableMap<Integer, Integer> levelRewards; //level to itemId
  @Optional public ImmutableMap<Integer, LevelClientData> levelClientData; //level to client data
}
