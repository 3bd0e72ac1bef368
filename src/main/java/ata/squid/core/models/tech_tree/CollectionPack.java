/*
 * Models a collection pack as a list of choices. Each choice holds timed, rarity-tagged groups of
 * item, companion and companion-skin rewards. Two views are derived from it using the shared
 * application's server clock, tech tree, quests and inventory. getPossibleRewards pools every
 * choice, keeps only what is active now, and returns one list sorted rarest first. As a side
 * effect it records in secondsToPossibleRewardsUpdate how long until the nearest examined start or
 * end date passes. getMinimumRewardInfo simulates each choice separately against ownership and
 * stack limits and keeps the smallest per-rarity reward count over the available choices.
 */
package ata.squid.core.models.tech_tree;

import android.util.Pair;
import android.util.SparseIntArray;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.UserQuest;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CollectionPack extends Model implements Serializable {
	private static final long serialVersionUID = 0L;
	
	public static enum RewardType {
		ITEM, EVENT_PROGRESS, PET, PET_SKIN;
		
		/**
		 * Maps a server index to a type by ordinal, so 0 gives ITEM and 3 gives PET_SKIN; any
		 * index outside 0 to 3, negative included, yields null instead of throwing.
		 */
		public static RewardType fromInt(int index) {
			try {
				return values()[index];
			} catch(IndexOutOfBoundsException e) {
				return null;
			}
		}
	}
	
	public static enum Rarity {
		COMMON, RARE, SUPER, ULTRA;
		
		/**
		 * Subtracts one before indexing, so 1 gives COMMON and 4 gives ULTRA, while 0, 5 or
		 * anything else out of range yields null. The declared order COMMON, RARE, SUPER, ULTRA is
		 * the ordinal order both sorts in this class rely on.
		 */
		public static Rarity fromInt(int index) {
			try {
				return values()[index - 1]; // server values use 1-indexed
			} catch(IndexOutOfBoundsException e) {
				return null;
			}
		}
	}
	
	/**
	 * ID of the collection pack
	 */
	public int id;
	
	/**
	 * getMinimumRewardInfo evaluates each choice separately, while getPossibleRewards pools all of
	 * them; it must be non-null before either method runs, since both iterate it directly.
	 */
	ImmutableList<ChoiceReward> collectionChoices;
	
	/**
	 * Seconds until the nearest future start or end date seen during the last getPossibleRewards
	 * call, or null when none lies ahead.
	 */
	@JsonModel.Optional
	private Long secondsToPossibleRewardsUpdate;
	
	public static class RewardGroupItem extends Model implements Serializable {
		private static final long serialVersionUID = 0L;

		/**
		 * ID of the reward item
		 */
		public int rewardId;
		
		/**
		 * Amount of the reward item given
		 */
		public int rewardAmount;
		
		/**
		 * Start date for this specific reward item (can be null)
		 */
		@JsonModel.Optional
		public Long startDate;
		
		/**
		 * End date for this specific reward item (can be null)
		 */
		@JsonModel.Optional
		public Long endDate;
	}
	
	public static class ChoiceReward extends Model implements Serializable {
		private static final long serialVersionUID = 0L;

		/**
		 * getMinimumRewardInfo adds the per-rarity counts of these groups together before
		 * comparing the choice with the others.
		 */
		ImmutableList<ChoiceItemReward> choiceItems;
	}
	
	public static class ChoiceItemReward extends Model implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * How many times rewards are given from this collection item
		 */
		int totalGiven; 
		
		/**
		 * ID's of items available to be given when collecting this
		 */
		ImmutableMap<Integer, RewardGroupItem> itemIds; 
		
		/**
		 * ID's of companions available to be given when collecting this
		 */
		ImmutableMap<Integer, RewardGroupItem> companionIds; 
		
		/**
		 * ID's of companion skins available to be given when collecting this
		 */
		ImmutableMap<Integer, RewardGroupItem> companionSkinIds; 
		
		/**
		 * Unix timestamp for start of availability. Optional.
		 */
		@JsonModel.Optional
		Long startDate; 
		
		/**
		 * Unix timestamp for end of availability. Optional.
		 */
		@JsonModel.Optional
		Long endDate;
		
		/**
		 * Integer that corresponds to the Rarity enum
		 */
		private int rarity;
		
		/**
		 * Converts the stored 1-based server value and returns null when it is out of range.
		 */
		Rarity getRarity() {
			return Rarity.fromInt(this.rarity);
		}
	}
	
	/**
	 * Flattened reward entry built by both query methods; as a non-static inner class, each
	 * instance keeps a reference to its enclosing pack.
	 */
	public class CollectionReward {
		public int unitId;
		public int amount;
		public RewardType type;
		public Rarity rarity;
		
		public CollectionReward(int unitId, int amount, RewardType type, Rarity rarity) {
			this.unitId = unitId;
			this.amount = amount;
			this.type = type;
			this.rarity = rarity;
		}
	}
	
	/**
	 * Keeps the smallest strictly positive gap between a date and now. Example: with now at 1000,
	 * a start at 1300 sets 300, and an end at 1100 then lowers it to 100. An end at 900 (gap -100)
	 * or a null date changes nothing.
	 */
	private void updatePossibleRewardsUpdateTimestamp(Long timestamp, int currentServerTime) {
		if (timestamp == null) {
			return;
		}
		
		final long timeUntilReward = timestamp - currentServerTime;
		final Long tenativeRewardViewUpdateTime = this.secondsToPossibleRewardsUpdate;
		
		if (timeUntilReward > 0 && (tenativeRewardViewUpdateTime == null || timeUntilReward < tenativeRewardViewUpdateTime)) {
			this.secondsToPossibleRewardsUpdate = timeUntilReward;
		}
	}

	public ArrayList<CollectionReward> getPossibleRewards() {
		// Cleared first so the countdown reflects only the dates examined in this call.
		secondsToPossibleRewardsUpdate = null;
		final int currentServerTime = SquidApplication.sharedApplication.getCurrentServerTime();
		final TechTree techTree = SquidApplication.sharedApplication.techTree;
		
		final HashMap<Integer, CollectionReward> itemRewards = new HashMap<>();
		final HashMap<Integer, CollectionReward> petRewards = new HashMap<>();
		final HashMap<Integer, CollectionReward> petSkinRewards = new HashMap<>();
		
		final List<UserQuest> userQuests = QuestData.getAllUserQuests();
		// Collected once up front so each item's quest restriction check is a single set lookup.
		final HashSet<Integer> inProgressQuestIds = new HashSet<>();
		
		for (UserQuest quest : userQuests) {
			if(quest.isInProgress()) {
				inProgressQuestIds.add(quest.quest_id);
			}
		}
		
		for (ChoiceReward choice : collectionChoices) {
			for (ChoiceItemReward choiceItem : choice.choiceItems) {
				// Groups that give nothing are skipped before their dates are examined, so they
				// never affect the countdown.
				if(choiceItem.totalGiven <= 0) {
					continue;
				}
				
				final Long startDate = choiceItem.startDate;
				final Long endDate = choiceItem.endDate;
				
				// Dates are fed into the countdown before the active check, so a group that has
				// not started yet still schedules a refresh at its start time.
				updatePossibleRewardsUpdateTimestamp(startDate, currentServerTime);
				updatePossibleRewardsUpdateTimestamp(endDate, currentServerTime);
				
				if ((endDate != null && currentServerTime >= endDate) || // this choice_item expired
					(startDate != null && currentServerTime < startDate)) { // this choice_item hasn't started
					continue;
				}
				
				final Rarity rarity = choiceItem.getRarity();
			
				for (Map.Entry<Integer, RewardGroupItem> rewardItem : choiceItem.itemIds.entrySet()) {	
					final RewardGroupItem rewardGroupItem = rewardItem.getValue();
					final Long rewardItem_startDate = rewardGroupItem.startDate;
					final Long rewardItem_endDate = rewardGroupItem.endDate;
					
					// Per-reward dates reach the countdown only when the enclosing group is
					// active, because inactive groups were skipped above.
					updatePossibleRewardsUpdateTimestamp(rewardItem_startDate, currentServerTime);
					updatePossibleRewardsUpdateTimestamp(rewardItem_endDate, currentServerTime);
					
					if ((rewardItem_endDate != null && currentServerTime >= rewardItem_endDate) ||  // this rewardItem expired
						(rewardItem_startDate != null && currentServerTime < rewardItem_startDate)) { // this rewardItem hasn't started
						continue;
					}
					
					final int itemId = rewardItem.getKey();
					final Item item = techTree.getItem(itemId);
					
					// An item with a null or empty restriction list is always eligible; otherwise
					// at least one listed quest id must be in progress for the player.
					boolean hasActiveQuest = true;
					
					final ImmutableList<Integer> restrictions = item.ebQuestRestrictions;
					
					if (restrictions != null && restrictions.size() > 0) {
						hasActiveQuest = false;
						
						// check if qs required to show this shop item are active
						for (Integer restriction : restrictions) {
							if(inProgressQuestIds.contains(restriction)) {
								hasActiveQuest = true;
								break;
							}
						}
					} 
					
					if(!hasActiveQuest) {
						continue;
					}
					
					// Keyed by unit id, so an item offered by several groups or choices appears
					// once, with the amount and rarity of the last group processed.
					itemRewards.put(itemId, new CollectionReward(itemId, rewardGroupItem.rewardAmount, RewardType.ITEM, rarity));
				}
				
				if (choiceItem.companionIds != null && choiceItem.companionIds.size() > 0) {
					for (Map.Entry<Integer, RewardGroupItem> rewardItem : choiceItem.companionIds.entrySet()) {	
						final RewardGroupItem rewardGroupItem = rewardItem.getValue();
						final Long rewardItem_startDate = rewardGroupItem.startDate;
						final Long rewardItem_endDate = rewardGroupItem.endDate;
						
						updatePossibleRewardsUpdateTimestamp(rewardItem_startDate, currentServerTime);
						updatePossibleRewardsUpdateTimestamp(rewardItem_endDate, currentServerTime);
						
						if ((rewardItem_endDate != null && currentServerTime >= rewardItem_endDate) ||  // this rewardItem expired
							(rewardItem_startDate != null && currentServerTime < rewardItem_startDate)) { // this rewardItem hasn't started
							continue;
						}
						
						// Companions get the same per-unit-id de-duplication as items but no quest
						// restriction check.
						petRewards.put(rewardItem.getKey(), new CollectionReward(rewardItem.getKey(), rewardGroupItem.rewardAmount, RewardType.PET, rarity));
					}
				}
				
				if (choiceItem.companionSkinIds != null && choiceItem.companionSkinIds.size() > 0) {
					for (Map.Entry<Integer, RewardGroupItem> rewardItem : choiceItem.companionSkinIds.entrySet()) {	
						final RewardGroupItem rewardGroupItem = rewardItem.getValue();
						final Long rewardItem_startDate = rewardGroupItem.startDate;
						final Long rewardItem_endDate = rewardGroupItem.endDate;
						
						updatePossibleRewardsUpdateTimestamp(rewardItem_startDate, currentServerTime);
						updatePossibleRewardsUpdateTimestamp(rewardItem_endDate, currentServerTime);
						
						if ((rewardItem_endDate != null && currentServerTime >= rewardItem_endDate) ||  // this rewardItem expired
							(rewardItem_startDate != null && currentServerTime < rewardItem_startDate)) { // this rewardItem hasn't started
							continue;
						}
						
						
						petSkinRewards.put(rewardItem.getKey(), new CollectionReward(rewardItem.getKey(), rewardGroupItem.rewardAmount, RewardType.PET_SKIN, rarity));
					}
				}
			}
		}
		
		final ArrayList<CollectionReward> rewards = new ArrayList<CollectionReward>();
		// Pets are appended before items and skins. Collections.sort is stable, so this order
		// survives only between entries with equal rarity and equal unit id, such as an item and a
		// pet both with id 5.
		rewards.addAll(petRewards.values());
		rewards.addAll(itemRewards.values());
		rewards.addAll(petSkinRewards.values());
		
		Collections.sort(rewards, new Comparator<CollectionReward>() {			
			@Override
			public int compare(CollectionReward lhs, CollectionReward rhs) {
				int c = -lhs.rarity.compareTo(rhs.rarity); // reversed so rarity desc
				if(c != 0) {
					return c;
				}
				
				// Within one rarity, ties go by ascending unit id, so ULTRA 40 comes before ULTRA
				// 90, and both come before any SUPER entry.
				return lhs.unitId - rhs.unitId;
			}
		});
		
		return rewards;
	}
	
	/**
	 * Placeholder with no choices, so getPossibleRewards returns an empty list and
	 * getMinimumRewardInfo returns (false, null).
	 */
	public static class NonexistentCollectionPack extends CollectionPack {
		NonexistentCollectionPack(int id) {
			this.id = id;
			this.collectionChoices = ImmutableList.of();
		}
	}

	
	/**
	 * @return a pair containing 
	 * -Boolean indicating if the choice_id claim is available.
	 * -The minimum number of total_given (per rarity) expected if the choice_id is 
	 *      avilable to be claimed.
	 */
	public Pair<Boolean, EnumMap<Rarity, Integer>> getMinimumRewardInfo()
	{
		int currentServerTime = SquidApplication.sharedApplication.getCurrentServerTime();

		final TechTree techTree = SquidApplication.sharedApplication.techTree;
		final Inventory inventory = SquidApplication.sharedApplication.accountStore.getInventory();
		boolean hasAvailableChoice = false;
		// Minimum number of rewards per rarity the user
		// will get, taken over all available choices
		EnumMap<Rarity, Integer> minimalRewards = null;

		for(ChoiceReward choiceReward : collectionChoices)
		{

			// Running base-item counts keyed by base id and scoped to one choice, so items sharing
			// a base within that choice see the amounts already granted to earlier ones.
			SparseIntArray itemIdToBaseItemCount = new SparseIntArray();
			
			// Per-rarity count of rewards this choice could still deliver; a rarity gets an entry
			// only when some reward adds at least one.
			EnumMap<Rarity, Integer> tmpRewards = new EnumMap<Rarity, Integer>(Rarity.class);


			for (ChoiceItemReward choiceItem : choiceReward.choiceItems) {
				if(choiceItem.totalGiven <= 0) {
					continue;
				}
				
				final Long startDate = choiceItem.startDate;
				final Long endDate = choiceItem.endDate;
				if ((endDate != null && currentServerTime >= endDate) || // this choice_item expired
					(startDate != null && currentServerTime < startDate)) { // this choice_item hasn't started
					continue;
				}
				
				// Local copy of the claim count, used up by each reward below; the group's own
				// field stays unchanged.
				int totalGiven = choiceItem.totalGiven;

				Rarity rarity = choiceItem.getRarity();

				// Rewards already counted for this rarity
				// in the current choice
				int cur_start_rewards = 0;
				if(tmpRewards.get(rarity) != null)
				{
					cur_start_rewards =  tmpRewards.get(rarity);
				}

				List<CollectionReward> collectionRewards = new ArrayList<CollectionReward>();
				// the three loops add to the above list
				for(Map.Entry<Integer, RewardGroupItem> item : choiceItem.itemIds.entrySet()) 
				{
					collectionRewards.add(new CollectionReward(item.getKey(), 
									item.getValue().rewardAmount, 
									RewardType.ITEM, rarity)
							);
				}

				if (choiceItem.companionIds != null && choiceItem.companionIds.size() > 0) {
					for(Map.Entry<Integer, RewardGroupItem> item : choiceItem.companionIds.entrySet())
					{
						collectionRewards.add(new CollectionReward(item.getKey(), 
										item.getValue().rewardAmount, 
										RewardType.PET, rarity)
								);
					}
				}
				if (choiceItem.companionSkinIds != null && choiceItem.companionSkinIds.size() > 0) {
					for(Map.Entry<Integer, RewardGroupItem> item : choiceItem.companionSkinIds.entrySet())
					{
						collectionRewards.add(new CollectionReward(item.getKey(), 
										item.getValue().rewardAmount, 
										RewardType.PET_SKIN, rarity)
								);
					}
				}

				// Every entry here shares one rarity, so the sort effectively orders items,
				// companions and skins together by ascending unit id, and that order decides which
				// rewards use up the claims first.
				Collections.sort(collectionRewards, 
					(CollectionReward o1, CollectionReward o2) -> {
						if (o1.rarity.ordinal() < o2.rarity.ordinal()) {
							return -1;
						} else if(o1.rarity == o2.rarity) {
							int id1 = o1.unitId;
							int id2 = o2.unitId;
							return id1-id2;
						}
						return 1;
					});



				for (CollectionReward val : collectionRewards)
				{
					int unitID = val.unitId;
					// Read again because the previous reward may have raised this rarity's total.
					if(tmpRewards.get(rarity) != null)
					{
						cur_start_rewards = tmpRewards.get(rarity);
					}
					// Count how many of this reward the player
					// can still receive and use up the remaining
					// claims accordingly.
					if(val.type == RewardType.PET)
					{
						techTree.getCompanion(unitID);
						boolean hasPetInInventory = inventory.getPet(unitID) != null;
						// A companion counts only if it is not owned: with a quota of 1, an owned
						// one gives 0 and an unowned one gives min(1, amount*claims). Example:
						// amount 1, 3 claims left and not owned gives 1 and leaves 2 claims.
						int userPetQuota = 1;
						int petsRequired = Math.min((userPetQuota - (hasPetInInventory ? 1 : 0)),
								(val.amount * totalGiven));
						int compareValue = cur_start_rewards + petsRequired;

						if(compareValue > cur_start_rewards)
						{
							
							// Claims used are the rewards counted divided by the per-claim amount,
							// rounded up, so 2 items at amount 3 still use one whole claim.
							totalGiven = (int)( totalGiven - Math.ceil((double) (compareValue - cur_start_rewards) / val.amount));
							tmpRewards.put(rarity, compareValue);
						}

					}
					else if (val.type == RewardType.PET_SKIN)
					{
						techTree.getCompanionSkin(unitID);
						// Skins follow the same one-per-player rule as companions, checked against
						// the skins already owned.
						boolean hasPetSkinInInventory = inventory.getUserPetSkin(unitID) != null;
						int userPetSkinQuota = 1;
						// clamp the number of reward companion skins
						int petSkinRequired = Math.min((userPetSkinQuota - (hasPetSkinInInventory ? 1 : 0)), 
								val.amount * totalGiven);
						int compareValue = cur_start_rewards + petSkinRequired;
						if(compareValue > cur_start_rewards)
						{
							totalGiven = (int)( totalGiven - Math.ceil((double) (compareValue - cur_start_rewards) / val.amount));
							tmpRewards.put(rarity, compareValue);
						}                            

					} 
					else if ( val.type == RewardType.ITEM)
					{
						Item itemInfo = techTree.getItem(unitID);
						PlayerItem playerItem = inventory.getItem(unitID);

						// A max count of zero or less is treated below as having no per-item stack
						// limit.
						int itemStackableMaxQuota = itemInfo.maxCount;

						// clamp the number of reward items
						int itemCountRequired = totalGiven*val.amount;
						int currentItemCount = (playerItem != null ? playerItem.getCount() : 0);

						// for baseItemQuota, the steps are
						// 1. baseMaxCount is defined (if it isn't, then we do not care)
						// 2. lookup previous baseItemCount (if we previously looked up)
						// 3. lookup base count from inventory
						if((itemInfo.baseId != null)
							&& (itemInfo.baseMaxCount != null))
						{
							Integer baseMaxCount = itemInfo.baseMaxCount;
							int baseItemCount; 
							// Only the first item of a base id in this choice reads the inventory;
							// later ones reuse the cached count, which has already been increased.
							int previousLookupIndex = itemIdToBaseItemCount.indexOfKey(itemInfo.baseId);
							if(previousLookupIndex < 0)
							{
								baseItemCount = inventory.getBaseItemCountForItem(unitID);
								itemIdToBaseItemCount.put(itemInfo.baseId, baseItemCount);
							}
							else
							{
								baseItemCount = itemIdToBaseItemCount.valueAt(previousLookupIndex);
							}
							// Once the base has reached its cap, this item adds nothing and uses
							// no claims.
							if(baseItemCount < baseMaxCount)
							{
								int availableRewards;
								if(itemStackableMaxQuota > 0)
								{
									int remainingItemQuota = itemStackableMaxQuota - currentItemCount;
									int remainingBaseItemQuota = baseMaxCount-baseItemCount;
									// Example: max count 5 with 3 held and base cap 10 with 9 held
									// gives min(2, 1) = 1.
									availableRewards = Math.min(remainingItemQuota, remainingBaseItemQuota);
								}
								else // no max count for itemInfo
								{
									availableRewards = baseMaxCount-baseItemCount;
								}
								// The cached base count grows by the group's original claim count
								// times amount, capped by what is available, and not by the
								// locally reduced claims.
								int baseRewardCount = baseItemCount + Math.min(availableRewards, choiceItem.totalGiven*val.amount);  
								itemIdToBaseItemCount.put(itemInfo.baseId, baseRewardCount);

								itemCountRequired = Math.min(availableRewards, itemCountRequired);

								int compareValue = cur_start_rewards + itemCountRequired;

								if(compareValue > cur_start_rewards)
								{
									totalGiven = (int)( totalGiven - Math.ceil((double) (compareValue - cur_start_rewards) / val.amount));
									tmpRewards.put(rarity, compareValue);
								}

							}
						}
						else // case where base id or base max count is not defined.
						{
							// Without a base cap, only the stack limit applies. Example: max count
							// 5 with 3 held and 4 claims of amount 1 gives 2 available and a count
							// of 2, leaving 2 claims. With no stack limit, the full claims*amount
							// counts.
							int itemStackableRemainingCount =itemStackableMaxQuota - currentItemCount;

							int availableRewards = itemStackableMaxQuota > 0 
								? itemStackableRemainingCount : (totalGiven * val.amount);                        

							itemCountRequired = Math.min(availableRewards,  
									totalGiven * val.amount);
							int compareValue = cur_start_rewards + itemCountRequired;
							if(compareValue > cur_start_rewards)
							{
								totalGiven = (int)( totalGiven - Math.ceil((double) (compareValue - cur_start_rewards) / val.amount));
								tmpRewards.put(rarity, compareValue);
							}
						}

					}
				}


			}

			// A choice is available only if it could deliver at least one reward; choices that add
			// nothing are not merged, so they never lower the minimum.
			if(tmpRewards.size() > 0)
			{
				hasAvailableChoice = true;

				if(minimalRewards == null)
				{
					minimalRewards = tmpRewards;
				}
				else
				{
					// Keeps only the rarities present in both maps, each at the smaller value.
					// Example: {RARE 3, ULTRA 1} merged with {RARE 2} gives {RARE 2}. The map can
					// end up empty while the flag stays true.
					EnumMap<Rarity, Integer> tmpBestRewardList = new EnumMap<Rarity, Integer>(Rarity.class);
					for(Map.Entry<Rarity, Integer> minClaimForRaityType : minimalRewards.entrySet())
					{
						// look up the given rarities exits in the new
						// tmpRewardList, if it does exits, then set it
						// choose whichever is smaller out of the 
						// values in tmpReward list;
						Rarity rarityType = minClaimForRaityType.getKey();
						Integer claimPerRarity = minClaimForRaityType.getValue();
						Integer newRewards = tmpRewards.get(rarityType);
						if(newRewards != null)
						{
							tmpBestRewardList.put(rarityType, Math.min(claimPerRarity, newRewards));
						}
					}
					minimalRewards = tmpBestRewardList;
				}
				


				
			}
		}
		// minimalRewards is null exactly when no choice was available.
		if(hasAvailableChoice)
			return Pair.create(true, minimalRewards);
		else
			return Pair.create(false,  minimalRewards);
	}
	
	/**
	 * Returns the value left by the latest getPossibleRewards call, so that call must come first
	 * for a current countdown.
	 */
	public Long getSecondsToPossibleRewardsUpdate() {
		return secondsToPossibleRewardsUpdate;
	}
}
