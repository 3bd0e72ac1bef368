/*
 * Describes one catalog item whose plain fields are filled from server JSON by the Model
 * superclass. loadFromJSON then builds the derived data: conversion and combination maps, an
 * applicable-actions bitmask, a deconstruct entry and transient effects. The conversion helpers
 * and isActive read that derived state, so loadFromJSON (or the NonexistentItem constructor) must
 * run before them. Several comparison methods share a sortRank, sortDate and id tie-break, and
 * each writes 0 into a null sortDate on both items before comparing.
 */
package ata.squid.core.models.tech_tree;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel.JsonKey;
import ata.core.meta.JsonModel.NotJson;
import ata.core.meta.JsonModel.Optional;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Item extends Model implements Comparable<Item>, Serializable {
	private static final long serialVersionUID = 51;

	public static final int EQUIPMENT_WORLD = 1;
	
	public static final int INVENTORY_LOCATION = 0;
	/**
	 * Restriction world values; isTimerBox matches TIMER_BOX_WORLD against each restriction's
	 * world.
	 */
	public static final int INVENTORY_WORLD = 0, TIMER_BOX_WORLD = 3;	
	public String name;
	public String description;
	public long cost;
	public int pointsCost;
	public int id;
	@Optional public long boxCostAmount;
	@Optional public Integer boxCostItemId;
	
	@Optional public boolean event_progress_item;
	@Optional public Integer baseId;
	@Optional public boolean tradeable;
	
	/**
	 * Raw server ints decoded by getType and getSortType through enum ordinals; an out-of-range
	 * value decodes as UNKNOWN.
	 */
	protected int type, sortType;
	/**
	 * One-based code decoded by getBoxCostType, so 0 yields null.
	 */
	@Optional protected int boxCostType;
	@Optional public int clanSlot, sortRank;
	@Optional public int lifetime = 0;
	
	/**
	 * Keyed by conversion id parsed from the JSON object keys; set to a possibly empty map after a
	 * successful load.
	 */
	@NotJson public ImmutableMap<Integer, Conversion> conversionMap;
	@Optional public ImmutableMap<Integer, ConversionLookup> upgradeMap;
	@Optional @JsonKey("percentage") public boolean isPercentage;
	@Optional public ImmutableList<Restriction> restrictions;
	@Optional public ImmutableList<Integer> ebQuestRestrictions;
	@Optional public ImmutableList<Integer> storeQuestRestrictions;
	@Optional public ImmutableList<Long> costPerCount;
	@NotJson public ImmutableMap<Integer, Combination> combinationMap;
	@Optional public Integer collectionPackId;
	@Optional public ImmutableList<Integer> boxIds;
	
	@Optional public double attack = 0;
	@Optional public double defense = 0;
	@Optional public double spyAttack = 0;
	@Optional public double spyDefense = 0;
	@Optional public double plunder = 0;
	@Optional public double pvpPlunder;
	@Optional public double pvePlunder;

	@Optional public ImmutableList<Integer> recipePart;

	/**
	 * Server-time bounds checked by isActive; null means no bound on that side.
	 */
	public Long activeStartDate = null, activeEndDate = null;
	public boolean recommended = false;
	
	@NotJson public Deconstruct deconstruct;
	
	@Optional public Integer level;
	
	@Optional public Integer dailyLimit;
	
	@Optional public int unlockAchievementId = 0;

	@Optional public int unlockAchievementLevel = 0;
	
	/**
	 * A null here is replaced with 0 by the comparison methods the first time they run.
	 */
	@Optional public Long sortDate = null;
	
	@Optional public String mediaPath;
	
	@Optional public String typeText, highlightText;

	@Optional public String avatarIconBadge;

	@Optional public String tint;
	
	@Optional public String classDescription;
	
	/**
	 * Combined with baseMaxCount in getMaxCount, where a zero on either side counts as unset.
	 */
	public int maxCount;
	@Optional public Integer baseMaxCount;
		
	@Optional public String assetName;
	
	@Optional public boolean gift, regift;
	
	@Optional public boolean isPlayerChoiceBox;
	
	@Optional public List<Integer> restrictionGroups;
	
	/** Bitmask of the actions this item applies to, filled from "applicable_actions". */
	@NotJson public int applicableActions = 0;

	@Optional public boolean relationshipOnly = false;
	
	@Optional public Integer timerBoxDuration;

	/**
	 * Filled only for ACTIVE_TRANSIENT items; any other type ends up with an empty set.
	 */
	@NotJson public ImmutableSet<TransientType> transientEffects;
	/**
	 * Keyed by the JSON effect name; only the balance loss multiplier effect adds an entry.
	 */
	@NotJson public ImmutableMap<String, TransientData> transientEffectsData;

	@Optional public Integer defaultConversionId;

	@Optional public ImmutableList<Integer> speedupType;
	@Optional public Integer speedupDuration;
	
	@Optional public List<String> stickerNames;
	
	@Optional public Integer maxActiveCount;
	
	@Optional public Boolean sellItemDisabled;
	
	/**
	 * Returned by isActive only when the server time lies within the optional start and end
	 * bounds.
	 */
	private boolean active;
	
	@Optional public Integer transmuteFromId, transmuteToId;
	@Optional public Integer prizeRewardTokenBonusPercentage;
	@Optional public Integer showcaseFilterType;

	/**
	 * Vaild types of items for Item.type
	 */
	public enum Type {
		/**
		 * Declaration order is the wire encoding, because fromInt indexes values() and toInt
		 * returns the ordinal, so inserting a constant shifts every later server value.
		 */
		UNKNOWN, PERMANENT, ATTACK, DEFENSE, SPY_ATTACK, SPY_DEFENSE, SPEAKER, REGEN,
		ACTIVE_TRANSIENT, ASSET, INVITATION, GUILD_PERMANENT, PERMANENT_PUBLIC,
		EQUIPMENT, AVATAR, GUILD_ITEM, MAGIC_BOX, GIFT_BOMB_STORE, BUILDING_TOKEN, EVENT_PROGRESS, GUILD_AVATAR,
		GUILD_ACTIVE_TRANSIENT, GUILD_CONSUME_ON_PURCAHSE, GUILD_GROUP_MISSION_ITEM, TIMER_BOX, EGG_BOX, PET_FOOD, SPEEDUP,
		STICKER, CHAT_GAME;

		public static Type fromInt(int i) {
			try {
				// A negative or too large index throws ArrayIndexOutOfBoundsException, a subclass
				// of the caught exception, so it becomes UNKNOWN.
				return Type.values()[i];
			} catch (IndexOutOfBoundsException e) {
				return UNKNOWN;
			}
		}

		public static int toInt(Type type) {
			return type.ordinal();
		}
	}

	/**
	 * Valid types of items for Item.sortType
	 */
	public enum SortType {
		/**
		 * Same ordinal encoding as Type: reordering or inserting constants changes how server sort
		 * types decode.
		 */
		UNKNOWN, PERMANENT, ATTACK, DEFENSE, SPY_ATTACK, SPY_DEFENSE, SPEAKER, PERMANENT_PAID, ATTACK_PAID, DEFENSE_PAID,
		SPY_ATTACK_PAID, SPY_DEFENSE_PAID, REGEN, PERMANENT_RESET, MITHRIL, ABILITY_MITHRIL, STAT_MITHRIL,
		VANITY_MITHRIL, INVITATION, ACHIEVEMENT_BONUS, SORT_SHOWCASE_ITEM, PERMANENT_MITHRIL, ATTACK_MITHRIL, DEFENSE_MITHRIL,
		SPY_ATTACK_MITHRIL, SPY_DEFENSE_MITHRIL, PERMANENT_DROP, ATTACK_DROP, DEFENSE_DROP, SPY_ATTACK_DROP, SPY_DEFENSE_DROP,
		AVATAR, CLAN, MATERIALS, GROUP_MISSION_TOKEN_DROP, ACTIVE_TRANSIENT_DROP, ACTIVE_TRANSIENT_DATE, BUILDING_TOKEN, EVENT_PROGRESS,
		CASTLE_ITEM, VIP_ITEM, GUILD_AVATAR, STICKER, CHIBI, SOCIAL_ITEM, SHARD, PREMIUM_ITEM,
		FURNI_UPGRADE_MATERIAL, CHAT_GAME, AUGMENTER_MEDAL, TRADER_TOKEN_BUNDLES, KEYS_ACTIVATORS;

		public static SortType fromInt(int i) {
			try {
				return SortType.values()[i];
			} catch (IndexOutOfBoundsException e) {
				DebugLog.d(Item.class.getCanonicalName(), "received out-of-bounds SortType");
				return UNKNOWN;
			}
		}

		public static int toInt(SortType type) {
			return type.ordinal();
		}
		
		/**
		 * Only these three constants count; PERMANENT_MITHRIL and the other *_MITHRIL constants
		 * return false.
		 */
		public boolean isMithril() {
			return this == ABILITY_MITHRIL || this == STAT_MITHRIL || this == VANITY_MITHRIL;
		}

		/**
		 * REGEN counts as paid along with the five *_PAID constants.
		 */
		public boolean isPaid() {
			return this == PERMANENT_PAID || this == ATTACK_PAID || this == DEFENSE_PAID
					|| this == SPY_ATTACK_PAID || this == SPY_DEFENSE_PAID || this == REGEN;
		}
	}

	public static enum EquipmentLocation {
		/**
		 * Ids are explicit, run from 1 to 13, and do not depend on ordinals.
		 */
		HEAD(1), BODY(2), SHOULDERS(3), ARMS(4), GLOVES(5), LEGS(6), FEET(7), MAIN_HAND(8), OFF_HAND(9),
		TRINKET(10), RING_1(11), RING_2(12), AVATAR(13);

		private int equipment_location_id;

		EquipmentLocation(int location_id){
			this.equipment_location_id = location_id;
		}

		public int getEquipmentLocationId(){
			return this.equipment_location_id;
		}
		/**
		 * Linear scan over the values; an id with no match, such as 0 or 14, returns null.
		 */
		public static EquipmentLocation fromInt(int i){
			for (EquipmentLocation e:EquipmentLocation.values()){
				if (e.getEquipmentLocationId() == i)
					return e;
			}
			return null;
		}

		public static int fromEquipmentLocation(EquipmentLocation eType) {
			return eType.getEquipmentLocationId();
		}
	}

	public static class Restriction extends Model implements Serializable {
		private static final long serialVersionUID = 43;
		public int world;
		public int location;
		// 0 when the server sends none
		@Optional public int id;
	}
	
	/**
	 * The server codes are one-based, so each constant's code is its ordinal plus one.
	 */
	public static enum BoxCostType {
		BOX_COST_ITEM, BOX_COST_POINT, BOX_COST_BALANCE;
		
		public static BoxCostType fromInt(int i) {
			try {
				// Shifts down by one: 1 gives BOX_COST_ITEM, 3 gives BOX_COST_BALANCE, and 0 or 4
				// give null.
				return BoxCostType.values()[i - 1];
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
		}
	}
	
	public BoxCostType getBoxCostType() {
		return BoxCostType.fromInt(boxCostType);
	}
	
	/**
	 * Pairs an item id with a conversion id; this is the value type of upgradeMap.
	 */
	public static class ConversionLookup extends Model implements Serializable {
		private static final long serialVersionUID = 1L;
		public int itemId, conversionId;
	}
	
	/**
	 * Returns the key of the first conversion, in map iteration order, whose inputs include the
	 * item, or -1 when none does.
	 */
	public int getConversionIdWithInputItem(int item_id) {
		for (Map.Entry<Integer, Conversion> entry : conversionMap.entrySet()) {
			if (entry.getValue().getItems().containsKey(item_id))
				return entry.getKey();
		}
		return -1;
	}
	
	/**
	 * Adds the required count over every conversion that uses the item: needing 2 in one
	 * conversion and 3 in another gives 5, and an unused item gives 0.
	 */
	public int getCostWithInputItem(int item_id) {
		int tmp = 0;
		for (Map.Entry<Integer, Conversion> entry : conversionMap.entrySet()) {
			if (!entry.getValue().getItems().containsKey(item_id))
				continue;
			tmp += entry.getValue().getItems().get(item_id);
		}
		return tmp;
	}
	
  /**
   * Castle items share the image of their base item, so they return baseId in place of their own
   * id.
   */
  public int getImageId() {
    if (getSortType() == SortType.CASTLE_ITEM)
      return baseId;
    return id;
  }
  
  /**
   * Gives the location of the first restriction for the world, or null when there are no
   * restrictions or none matches.
   */
  public Integer getLocationId(int world_id){
    if(this.restrictions!=null){
      for(Item.Restriction r:this.restrictions){
        if(r.world == world_id){
          return r.location;
        }
      }
    }

    return null;
  }
  
  /**
   * Returns the complete input map of the first conversion that lists the given item id, or an
   * empty map when no conversion does.
   */
  public ImmutableMap<Integer, Integer> getRequirementMap(int id){
    Map<Integer,Integer> requirementMap = new HashMap<Integer,Integer>();

    for(Integer key : this.conversionMap.keySet()){
      if(this.conversionMap.get(key).getItems().keySet().contains(id)){
        return this.conversionMap.get(key).getItems();
      }
    }

    return ImmutableMap.of();
  }
  
  /**
   * @return the type
   */
  public Type getType() {
  	return Type.fromInt(this.type);
  }
  
  public SortType getSortType() {
  	return SortType.fromInt(this.sortType);
  }

	/**
	 * True only when defaultConversionId is set and names an existing conversion key.
	 */
	public boolean hasMarketplaceConversion() {
		return defaultConversionId != null && conversionMap.size() > 0 && conversionMap.containsKey(defaultConversionId);
	}
	
	/**
	 * The bounds are inclusive: with start 100 and server time 100, the method falls through and
	 * returns the active flag.
	 */
	public boolean isActive() {
		long currentServerTime = SquidApplication.sharedApplication.getCurrentServerTime();
		if (activeStartDate != null && currentServerTime < activeStartDate) {
			return false;
		}
		if (activeEndDate != null && currentServerTime > activeEndDate) {
			return false;
		}
		return active;
	}

	/**
	 * Needs a positive cost and no points cost; an item with both a cost and a points cost is not
	 * sellable.
	 */
	public boolean isSellable() {
		return cost > 0 && pointsCost == 0;
	}
	
	public boolean isBox() {
		return collectionPackId != null;
	}
	
	public boolean isKey() {
		return boxIds != null;
	}
	
	/**
	 * Expects restrictions to be non-null, unlike getLocationId, which checks for null first.
	 */
	public boolean isTimerBox() {
		for (Restriction restriction : restrictions) {
			if (restriction.world == TIMER_BOX_WORLD) {
				return true;
			}
		}
		return false;
	}

	public boolean isTransmutable() {
		return transmuteToId != null;
	}
	
	/**
	 * The copy collapses duplicate speedup types into a single set entry.
	 */
	public Set<Integer> getSpeedupType() {
		return ImmutableSet.copyOf(speedupType);
	}

	@Override
	protected void loadFromJSON(JSONObject json) throws ModelException {
		// Runs first so annotated fields such as type are set before the type check on derived
		// effects below.
		super.loadFromJSON(json);
		
		// Builders are assigned to fields only after parsing succeeds, so a format error leaves
		// the four collections unchanged.
		ImmutableMap.Builder<Integer, Conversion> conversionMapBuilder = ImmutableMap.builder();
		ImmutableMap.Builder<Integer, Combination> combinationMapBuilder = ImmutableMap.builder();
		ImmutableSet.Builder<TransientType> transientEffectsBuilder = ImmutableSet.builder();
		ImmutableMap.Builder<String, TransientData> transientEffectsDataBuilder = ImmutableMap.builder();
		
		try {
			// isNull is true both for a missing key and for an explicit JSON null.
			if (!json.isNull("conversion_map")) {
				JSONObject conversionMapJson = json.getJSONObject("conversion_map");
				Iterator<String> conversionMapIDKeys = conversionMapJson.keys();
				while (conversionMapIDKeys.hasNext()) {
					Conversion.Builder conversionBuilder = new Conversion.Builder();
					String inputID = conversionMapIDKeys.next();
					JSONObject inputMap = conversionMapJson.getJSONObject(inputID);
					conversionBuilder.setOutputCount(inputMap.getInt("output_count"));
					JSONArray inputItems = inputMap.getJSONArray("input_items");
					for (int i = 0; i < inputItems.length(); i++) {
						JSONObject item = inputItems.getJSONObject(i);
						conversionBuilder.addItem(item.getInt("item_id"), item.getInt("count"));
					}
					// The object key is the conversion id; a key that is not numeric throws
					// NumberFormatException, which is not the JSONException handled below.
					conversionMapBuilder.put(Integer.valueOf(inputID), conversionBuilder.build());
				}
			}
			if (!json.isNull("combination_map")) {
				JSONObject combinationMapJson = json.getJSONObject("combination_map");
				Iterator<String> combinationMapIDKeys = combinationMapJson.keys();
				while(combinationMapIDKeys.hasNext()) {
					Combination.Builder combinationBuilder = new Combination.Builder();
					String inputID = combinationMapIDKeys.next();
					JSONObject inputMap = combinationMapJson.getJSONObject(inputID);
					combinationBuilder.setItemId(inputMap.getInt("item_id"));
					combinationBuilder.setConversionId(inputMap.getInt("conversion_id"));
					combinationMapBuilder.put(Integer.valueOf(inputID), combinationBuilder.build());
				}
			}
			if (!json.isNull("deconstruct")) {
				this.deconstruct = Deconstruct.buildFromJson(json.getJSONObject("deconstruct"));
			}
			// Bits are ORed into the current value: attack 1, spy_attack 2, group mission 4 and 8,
			// mission 0x10 and 0x20. For example, attack plus mission_attack gives 0x11.
			if (!json.isNull("applicable_actions")) {
				JSONObject actions = json.getJSONObject("applicable_actions");
				if (!actions.isNull("attack")) {
					this.applicableActions |= 1;
				}
				if (!actions.isNull("spy_attack")) {
					this.applicableActions |= 2;
				}
				if (!actions.isNull("mission_attack")) {
					this.applicableActions |= 0x10;
				}
				if (!actions.isNull("mission_spy_attack")) {
					this.applicableActions |= 0x20;
				}
				if (!actions.isNull("group_mission_attack")) {
					this.applicableActions |= 4;
				}
				if (!actions.isNull("group_mission_spy_attack")) {
					this.applicableActions |= 8;
				}
			}
			// Effect flags come only from ACTIVE_TRANSIENT items; a positive attack or defense
			// gives the stat attack flag, and a positive spy stat gives the spy flag.
			if (Type.fromInt(type) == Type.ACTIVE_TRANSIENT) {
				if ((!json.isNull("attack") && json.getInt("attack") > 0) ||
					(!json.isNull("defense") && json.getInt("defense") > 0)) {
					transientEffectsBuilder.add(TransientType.TRANSIENT_EFFECT_STAT_ATTACK);
				}
				if ((!json.isNull("spy_attack") && json.getInt("spy_attack") > 0) ||
					(!json.isNull("spy_defense") && json.getInt("spy_defense") > 0)) {
					transientEffectsBuilder.add(TransientType.TRANSIENT_EFFECT_STAT_SPY);
				}
				if (!json.isNull("chat_message_rgb_effect")) {
					transientEffectsBuilder.add(TransientType.TRANSIENT_EFFECT_VANITY);
				}
				if (!json.isNull("clan_member_hiding_effect")) {
					transientEffectsBuilder.add(TransientType.TRANSIENT_EFFECT_ALLY);
				}
				// The damage effect is the only one that carries data: its proc rate and
				// multiplier are stored under the JSON key name.
				if (!json.isNull("balance_loss_multiplier_effect")) {
					JSONObject balanceLossMultiplierEffect = json.getJSONObject("balance_loss_multiplier_effect");
					double chance = balanceLossMultiplierEffect.getDouble("proc_rate");
					double amount = balanceLossMultiplierEffect.getDouble("multiplier");
					TransientType type = TransientType.TRANSIENT_EFFECT_DAMAGE;
					transientEffectsBuilder.add(type);
					transientEffectsDataBuilder.put("balance_loss_multiplier_effect", new TransientData(type, chance, amount));
				}
			}
		} catch (JSONException e) {
			// Every JSON format error in the derived fields becomes a ModelException with a
			// localized message.
			throw new ModelException(ActivityUtils.tr(R.string.error_item_format), e);
		}
		
		// Each collection is non-null, though possibly empty, after a successful load.
		this.conversionMap = conversionMapBuilder.build();
		this.combinationMap = combinationMapBuilder.build();
		this.transientEffects = transientEffectsBuilder.build();
		this.transientEffectsData = transientEffectsDataBuilder.build();
	}
	
	/**
	 * Placeholder for an id missing from the catalog: type and sortType 1 decode to PERMANENT, and
	 * the empty collections let the conversion helpers run without a load.
	 */
	public static class NonexistentItem extends Item {
		public NonexistentItem(int item_id) {
			this.id=item_id;
			this.name="Unknown - Reopen Game";
			this.description="Unknown Item - Reopen Game";
			this.type = 1;
			this.sortType = 1;
			this.conversionMap = ImmutableMap.of();
			this.transientEffects = ImmutableSet.of();
			this.transientEffectsData = ImmutableMap.of();
		}
	}
	
	/**
	 * Zero on one side means take the other side; otherwise the smaller limit wins. For example,
	 * 10 and 5 give 5, and 0 and 5 give 5.
	 */
	private int getMaxCount(int itemMax, int baseMax) {
		if (itemMax == 0) {
			return baseMax;
		}
		if (baseMax == 0) {
			return itemMax;
		}
		return Math.min(itemMax, baseMax);
	}
	
	public int getMaxCount() {
		if (baseMaxCount == null) {
			return maxCount;
		}
		return getMaxCount(maxCount, baseMaxCount);
	}

  /**
   * Ascending by sortRank, then sortDate, then id; a null sortDate is first written as 0 on both
   * items, which changes them.
   */
  @Override
  public int compareTo(Item other) {
    if (this.sortDate == null)
      this.sortDate = 0L;

    if (other.sortDate == null)
      other.sortDate = 0L;

    return ComparisonChain.start().
        compare(this.sortRank, other.sortRank).
        compare(this.sortDate, other.sortDate).
        compare(this.id, other.id).result();
  }


  /**
   * Uses exactly the same key order as compareTo.
   */
  public int compareByDate(Item other) {
    if (this.sortDate == null)
      this.sortDate = 0L;

    if (other.sortDate == null)
      other.sortDate = 0L;

    return ComparisonChain.start().
        compare(this.sortRank, other.sortRank).
        compare(this.sortDate, other.sortDate).
        compare(this.id, other.id).result();
  }

  /**
   * Items of the same type use compareTo, reversed for avatars. Otherwise avatars sort after
   * everything, PERMANENT_PUBLIC sorts after the remaining types, and any other pair falls back to
   * compareTo, whatever their types.
   */
  public int compareByType(Item other) {
    Item.Type myType = this.getType();
    Item.Type otherType = other.getType();

    if (myType == otherType) {
      int compared = this.compareTo(other);
      if (myType == Item.Type.AVATAR) {
        // Avatars are ordered in reverse.
        return -compared;
      } else {
        return compared;
      }
    }

    if (myType == Item.Type.AVATAR) {
      return 1;
    }
    if (otherType == Item.Type.AVATAR) {
      return -1;
    }

    if (myType == Item.Type.PERMANENT_PUBLIC) {
      return 1;
    }

    if (otherType == Item.Type.PERMANENT_PUBLIC) {
      return -1;
    }

    return this.compareTo(other);
  }
  
  /**
   * Names are lowercased and stripped of anything outside ASCII letters and digits, so "Sword-Of
   * Fire" compares as "swordoffire"; date and id break ties.
   */
  public int compareByName(Item other) {
    if (this.sortDate == null)
      this.sortDate = 0L;

    if (other.sortDate == null)
      other.sortDate = 0L;
    
    return ComparisonChain.start().
        compare(this.name.toLowerCase().replaceAll("[^a-zA-Z0-9]+",""), other.name.toLowerCase().replaceAll("[^a-zA-Z0-9]+","")).
        compare(this.sortDate, other.sortDate).
        compare(this.id, other.id).result();
  }
  
  /**
   * Points cost decides first, then cost, so any item with a lower points cost comes before one
   * with a higher points cost.
   */
  public int compareByCost(Item other) {
    if (this.sortDate == null)
      this.sortDate = 0L;

    if (other.sortDate == null)
      other.sortDate = 0L;
    
    return ComparisonChain.start().
        compare(this.pointsCost, other.pointsCost).
        compare(this.cost, other.cost).
        compare(this.sortDate, other.sortDate).
        compare(this.id, other.id).result();
  }
  
  /**
   * Non-percentage items sort before percentage items, then by the sum of the four attack and
   * defense stats; plunder values are not counted.
   */
  public int compareByStats(Item other) {
    if (this.sortDate == null)
      this.sortDate = 0L;

    if (other.sortDate == null)
      other.sortDate = 0L;

    double myStats = defense + spyDefense + attack + spyAttack;
    double otherStats = other.defense + other.spyDefense + other.attack + other.spyAttack;
    return ComparisonChain.start().
        compare(this.isPercentage, other.isPercentage).
        compare(myStats, otherStats).
        compare(this.sortDate, other.sortDate).
        compare(this.id, other.id).result();
  }
}
