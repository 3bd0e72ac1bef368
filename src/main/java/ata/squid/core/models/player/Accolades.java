/*
 * Keeps the player's achievements from server responses in a map keyed by achievement id, and
 * derives combat and spy stat bonuses from them through the tech tree. A response carrying
 * "user_achievements" triggers the hook, which first queues entries that are new or changed level,
 * then overwrites the map, then notifies observers. Each bonus getter walks an achievement's
 * levels from 1 up to its current level, looks up that level's reward item, and sums one stat from
 * those items. Flat and percentage sums are split by the item's isPercentage flag. Guild getters
 * apply the same walk to a caller-supplied list, and the FromItem getters delegate to the tech
 * tree.
 */
package ata.squid.core.models.player;

import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.meta.Model;
import ata.squid.core.models.tech_tree.Achievement;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.TechTree;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the handler for "user_achievements" responses and tells Observable observers
 * after each handled response.
 */
public class Accolades extends Observable implements ResponseHooks.Hook {
  /**
   * First-in, first-out queue of achievements that arrived new or with a changed level; it keeps
   * growing until getLatestUserAchievement drains it one entry per call.
   */
  public Queue<PlayerAchievement> latestUserAchievements = new LinkedList<PlayerAchievement>();
  public final TechTree techTree;
  /**
   * Holds the latest PlayerAchievement per id; when one response repeats an id, the later array
   * entry wins.
   */
  private final Map<Integer, PlayerAchievement> achievementMap;

  public Accolades(TechTree techTree) {
    this.techTree = techTree;
    achievementMap = Maps.newHashMap();
    // From now on each response holding "user_achievements" reaches responseHookTriggered on this
    // instance.
    ResponseHooks.register("user_achievements", this);
  }

  /**
   * Returns the achievement type's map from level number to reward item id, or null when the tech
   * tree has no such achievement; every caller skips null entries.
   */
  private ImmutableMap<Integer, Integer> getAchievementLevelRewards(PlayerAchievement achievement) {
    Achievement achievementType = techTree.getAchievement(achievement.id);
    if (achievementType != null) {
      return achievementType.levelRewards;
    }
    return null;
  }

  private void updateLatestUserAchievement(JSONArray achievements) throws JSONException, RemoteClient.FriendlyException {
    for (int i = 0; i < achievements.length(); ++i) {
      PlayerAchievement updatedAchievement = Model.create(PlayerAchievement.class, achievements.getJSONObject(i));
      // The map still holds the previous state here, because responseHookTriggered calls this
      // before updateAchievements; e.g. stored level 2 and incoming level 3 queues the entry,
      // incoming level 2 does not.
      if(!achievementMap.containsKey(updatedAchievement.id)) {
        latestUserAchievements.add(updatedAchievement);

      } else if(achievementMap.get(updatedAchievement.id).level != updatedAchievement.level) {
        latestUserAchievements.add(updatedAchievement);
      }
    }
  }

  /**
   * Sums flat attack from reward items over all held achievements. E.g. level 3 with rewards {1:
   * item of attack 5, 3: item of attack 10}, both flat: r=1 adds 5, r=2 has no reward, r=3 adds
   * 10, giving 15.
   */
  public int getAchievementAttackBonus() {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement achievement : achievementMap.values()) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(achievement);
        if (rewards == null) continue;

        // Rewards are cumulative: every level reached so far counts, not only the current one, and
        // a level of 0 or less adds nothing.
        for(int r = 1; r <= achievement.level; ++r) {
          if(rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            // Only items whose isPercentage flag is false count toward the flat sum.
            if(item.isPercentage != true) {
              bonus += item.attack;
            }
          }
        }
      }
      return bonus;
    }
  }

  /**
   * Same level walk as the flat attack sum, but only percentage items count; the result is a
   * whole-number total of their attack values.
   */
  public int getAchievementAttackPercentageBonus() {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement achievement : achievementMap.values()) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(achievement);
        if (rewards == null) continue;

        for(int r = 1; r <= achievement.level; ++r) {
          if(rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            if(item.isPercentage) {
              bonus += item.attack;
            }
          }
        }
      }
      return bonus;
    }
  }

  /**
   * Flat defense sum, walked level by level like the attack sum.
   */
  public int getAchievementDefenseBonus() {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement achievement : achievementMap.values()) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(achievement);
        if (rewards == null) continue;

        for(int r = 1; r <= achievement.level; ++r) {
          if(rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            if(item.isPercentage != true) {
              bonus += item.defense;
            }
          }
        }
      }
      return bonus;
    }
  }

  /**
   * Percentage defense sum, counting only items whose isPercentage flag is true.
   */
  public int getAchievementDefensePercentageBonus() {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement achievement : achievementMap.values()) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(achievement);
        if (rewards == null) continue;

        for(int r = 1; r <= achievement.level; ++r) {
          if(rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            if(item.isPercentage) {
              bonus += item.defense;
            }
          }
        }
      }
      return bonus;
    }
  }

  /**
   * An unknown id yields 0, so an achievement not held looks the same as one held at level 0.
   */
  public synchronized int getAchievementLevel(int achievementId) {
    PlayerAchievement achievement = achievementMap.get(achievementId);
    if (achievement != null) {
      return achievement.level;
    }
    return 0;
  }

  /**
   * Flat spy attack sum over held achievements, using the same cumulative level walk.
   */
  public int getAchievementSpyAttackBonus() {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement achievement : achievementMap.values()) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(achievement);
        if (rewards == null) continue;

        for(int r = 1; r <= achievement.level; ++r) {
          if(rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            if(item.isPercentage != true) {
              bonus += item.spyAttack;
            }
          }
        }
      }
      return bonus;
    }
  }

  /**
   * Percentage spy attack sum over held achievements.
   */
  public int getAchievementSpyAttackPercentageBonus() {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement achievement : achievementMap.values()) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(achievement);
        if (rewards == null) {
          continue;
        }
        for (int r = 1; r <= achievement.level; ++r) {
          if (rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            if (item.isPercentage) {
              bonus += item.spyAttack;
            }
          }
        }
      }
      return bonus;
    }
  }

  /**
   * Flat spy defense sum over held achievements.
   */
  public int getAchievementSpyDefenseBonus() {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement playerAchievement : achievementMap.values()) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(playerAchievement);
        if (rewards == null) {
          continue;
        }
        for (int r = 1; r <= playerAchievement.level; ++r) {
          if (rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            if (item.isPercentage != true) {
              bonus += item.spyDefense;
            }
          }
        }
      }
      return bonus;
    }
  }

  /**
   * Percentage spy defense sum over held achievements.
   */
  public int getAchievementSpyDefensePercentageBonus() {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement achievement : achievementMap.values()) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(achievement);
        if (rewards == null) {
          continue;
        }
        for (int r = 1; r <= achievement.level; ++r) {
          if (rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            if (item.isPercentage) {
              bonus += item.spyDefense;
            }
          }
        }
      }
      return bonus;
    }
  }

  /**
   * Returns the achievements whose type is in the given list, sorted.
   */
  public synchronized ImmutableList<PlayerAchievement> getAchievements(final List<Integer> displayableTypes) {
    List<PlayerAchievement> achievements = new ArrayList<PlayerAchievement>();
    for (PlayerAchievement achievement : achievementMap.values()) {
      Achievement achievementType = techTree.getAchievement(achievement.id);
      // Achievements missing from the tech tree are dropped, since their type cannot be checked
      // against the list.
      if (achievementType != null && displayableTypes.contains(achievementType.type)) {
        achievements.add(achievement);
      }
    }
    // Order comes from PlayerAchievement's natural ordering.
    Collections.sort(achievements);
    // The copy is immutable, so callers cannot change the list, and later map updates do not show
    // up in it.
    return ImmutableList.copyOf(achievements);
  }

  /**
   * Reads the supplied guild list rather than the player's map, but resolves rewards through this
   * instance's tech tree with the same cumulative walk and flat filter.
   */
  public int getGuildAchievementAttackBonus(ImmutableList<PlayerAchievement> guildAchievements) {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement achievement : guildAchievements) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(achievement);
        if (rewards == null) continue;
        for(int r = 1; r <= achievement.level; ++r) {
          if(rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            if(item.isPercentage != true) {
              bonus += item.attack;
            }
          }
        }
      }
      return bonus;
    }
  }

  /**
   * The double from the tech tree is cast to int, which drops the fraction toward zero, e.g. 7.9
   * becomes 7.
   */
  public int getGuildAchievementAttackBonusFromItem(ImmutableList<PlayerItem> items) {
    return (int)techTree.getBonusFromItems(items, false, "attack");
  }

  /**
   * Percentage attack sum over the guild list.
   */
  public int getGuildAchievementAttackPercentageBonus(ImmutableList<PlayerAchievement> guildAchievements) {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement achievement : guildAchievements) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(achievement);
        if (rewards == null) continue;
        for(int r = 1; r <= achievement.level; ++r) {
          if(rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            if(item.isPercentage) {
              bonus += item.attack;
            }
          }
        }
      }
      return bonus;
    }
  }

  /**
   * Unlike the flat variant, the percentage total keeps its fractional part.
   */
  public double getGuildAchievementAttackPercentageBonusFromItem(ImmutableList<PlayerItem> items) {
    return techTree.getBonusFromItems(items, true, "attack");
  }

  /**
   * Flat defense sum over the guild list.
   */
  public int getGuildAchievementDefenseBonus(ImmutableList<PlayerAchievement> guildAchievements) {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement achievement : guildAchievements) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(achievement);
        if (rewards == null) continue;
        for(int r = 1; r <= achievement.level; ++r) {
          if(rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            if(item.isPercentage != true) {
              bonus += item.defense;
            }
          }
        }
      }
      return bonus;
    }
  }

  /**
   * Flat defense from items, truncated to int like the attack variant.
   */
  public int getGuildAchievementDefenseBonusFromItem(ImmutableList<PlayerItem> items) {
    return (int)techTree.getBonusFromItems(items, false, "defense");
  }

  /**
   * Percentage defense sum over the guild list.
   */
  public int getGuildAchievementDefensePercentageBonus(ImmutableList<PlayerAchievement> guildAchievements) {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement achievement : guildAchievements) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(achievement);
        if (rewards == null) continue;
        for(int r = 1; r <= achievement.level; ++r) {
          if(rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            if(item.isPercentage) {
              bonus += item.defense;
            }
          }
        }
      }
      return bonus;
    }
  }

  public double getGuildAchievementDefensePercentageBonusFromItem(ImmutableList<PlayerItem> items) {
    return techTree.getBonusFromItems(items, true, "defense");
  }

  /**
   * Flat spy attack sum over the guild list.
   */
  public int getGuildAchievementSpyAttackBonus(ImmutableList<PlayerAchievement> guildAchievements) {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement achievement : guildAchievements) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(achievement);
        if (rewards == null) continue;
        for(int r = 1; r <= achievement.level; ++r) {
          if(rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            if(item.isPercentage != true) {
              bonus += item.spyAttack;
            }
          }
        }
      }
      return bonus;
    }
  }

  /**
   * Flat spy attack from items, truncated to int.
   */
  public int getGuildAchievementSpyAttackBonusFromItem(ImmutableList<PlayerItem> items) {
    return (int)techTree.getBonusFromItems(items, false, "spyAttack");
  }

  /**
   * Percentage spy attack sum over the guild list.
   */
  public int getGuildAchievementSpyAttackPercentageBonus(ImmutableList<PlayerAchievement> guildAchievements) {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement achievement : guildAchievements) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(achievement);
        if (rewards == null) continue;
        for(int r = 1; r <= achievement.level; ++r) {
          if(rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            if(item.isPercentage) {
              bonus += item.spyAttack;
            }
          }
        }
      }
      return bonus;
    }
  }

  public double getGuildAchievementSpyAttackPercentageBonusFromItem(ImmutableList<PlayerItem> items) {
    return techTree.getBonusFromItems(items, true, "spyAttack");
  }

  /**
   * Flat spy defense sum over the guild list.
   */
  public int getGuildAchievementSpyDefenseBonus(ImmutableList<PlayerAchievement> guildAchievements) {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement achievement : guildAchievements) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(achievement);
        if (rewards == null) continue;
        for(int r = 1; r <= achievement.level; ++r) {
          if(rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            if(item.isPercentage != true) {
              bonus += item.spyDefense;
            }
          }
        }
      }
      return bonus;
    }
  }

  /**
   * Flat spy defense from items, truncated to int.
   */
  public int getGuildAchievementSpyDefenseBonusFromItem(ImmutableList<PlayerItem> items) {
    return (int)techTree.getBonusFromItems(items, false, "spyDefense");
  }

  /**
   * Percentage spy defense sum over the guild list.
   */
  public int getGuildAchievementSpyDefensePercentageBonus(ImmutableList<PlayerAchievement> guildAchievements) {
    synchronized (this) {
      int bonus = 0;
      for (PlayerAchievement achievement : guildAchievements) {
        ImmutableMap<Integer, Integer> rewards = getAchievementLevelRewards(achievement);
        if (rewards == null) continue;
        for(int r = 1; r <= achievement.level; ++r) {
          if(rewards.containsKey(r)) {
            Item item = techTree.getItem(rewards.get(r));
            if(item.isPercentage) {
              bonus += item.spyDefense;
            }
          }
        }
      }
      return bonus;
    }
  }

  public double getGuildAchievementSpyDefensePercentageBonusFromItem(ImmutableList<PlayerItem> items) {
    return techTree.getBonusFromItems(items, true, "spyDefense");
  }

  /**
   * Removes and returns the oldest queued achievement, or null once the queue is empty; the
   * emptiness check keeps Queue.remove from throwing.
   */
  public synchronized PlayerAchievement getLatestUserAchievement() {
    if(!(latestUserAchievements.isEmpty()))
      return latestUserAchievements.remove();
    return null;
  }

  @Override
  public void responseHookTriggered(JSONObject tree) throws JSONException, RemoteClient.FriendlyException {
    // Queueing must come before the map update; done the other way round, every incoming entry
    // would already match the map and nothing would be queued.
    updateLatestUserAchievement(tree.getJSONArray("user_achievements"));
    updateAchievements(tree.getJSONArray("user_achievements"));
    // java.util.Observable only delivers notifyObservers after setChanged, so without this call
    // observers would never hear of the update.
    setChanged();
    notifyObservers();
  }

  /**
   * Adds or replaces entries by id; ids absent from the array stay in the map, so no achievement
   * is ever removed here.
   */
  public synchronized void updateAchievements(JSONArray achievements) throws JSONException, RemoteClient.FriendlyException {
    for (int i = 0; i < achievements.length(); ++i) {
      PlayerAchievement newPlayerAchievement = Model.create(PlayerAchievement.class, achievements.getJSONObject(i));
      achievementMap.put(newPlayerAchievement.id, newPlayerAchievement);
    }
  }

  @Override
  public String friendlyName() {
    return "achievements";
  }
}
