/*
 * Shows the thirteen equipment slots of a player, either the signed-in player's own or another
 * user's, and opens a slot or item screen when a slot is tapped. onLogin reads the user_id extra
 * and passes it to setupUserEquipments. That method builds the view-id-to-location map and four
 * parallel per-slot view lists, then runs checkSlots over every slot before filling the own or the
 * remote header. For the own player, initializeOwnSlots first groups inventory items by location
 * so checkSlot can find them, and checkSlot adds up the stat totals that setOwnInfo later shows.
 * Each slot view's tag keeps the equipped item id, which onSlotClick reads back.
 */
package ata.squid.kaw.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.Profile;
import ata.squid.kaw.R;
import ata.squid.kaw.widget.EquipmentImageView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EquipmentsActivity extends BaseActivity {
	
	/**
	 * Only one of these two center panels is shown: setOwnInfo shows the own-profile one with the
	 * stat totals, and setRemoteInfo shows the remote one with name, class and avatar.
	 */
	@Injector.InjectView(R.id.equipments_center_layout_own_profile)				public ViewGroup ownProfileCenterLayout;
	@Injector.InjectView(R.id.equipments_center_layout_remote_profile)			public ViewGroup remoteProfileCenterLayout;
	
	@Injector.InjectView(R.id.equipments_remote_user_name_text)					public TextView  remoteUserNameField;
	@Injector.InjectView(R.id.equipments_remote_user_class)						public TextView  remoteUserClass;
	
	/**
	 * Filled only by setOwnInfo from the totals checkSlot summed; they are left untouched when
	 * another user's equipment is shown.
	 */
	@Injector.InjectView(R.id.equipments_attack_value)							public TextView totalAttackValue;
	@Injector.InjectView(R.id.equipments_defense_value)							public TextView totalDefenseValue;
	@Injector.InjectView(R.id.equipments_spy_attack_value)						public TextView totalSpyAttackValue;
	@Injector.InjectView(R.id.equipments_spy_defense_value)						public TextView totalSpyDefenseValue;
	@Injector.InjectView(R.id.equipments_plunder_pve_value)						public TextView totalPlunderPveValue;
	@Injector.InjectView(R.id.equipments_plunder_pvp_value)						public TextView totalPlunderPvpValue;
	@Injector.InjectView(R.id.equipments_active_number)							public TextView activeEquipmentsCount;
	
	/**
	 * Each slot has four views: the image, a count of items it could take, a count of new items,
	 * and the layout wrapping that new count. initializeMap puts them at the same index in four
	 * lists.
	 */
	@Injector.InjectView(R.id.equipments_tiles_arm)   							public EquipmentImageView tilesArm;
	@Injector.InjectView(R.id.equipments_tiles_arm_count)						public TextView		   tilesArmCount;
	@Injector.InjectView(R.id.equipments_tiles_arm_new_count)					public TextView		   tilesArmNewCount;
	@Injector.InjectView(R.id.equipments_tiles_arm_new_count_layout)				public ViewGroup		   tilesArmNewCountLayout;
	
	@Injector.InjectView(R.id.equipments_tiles_head)  							public EquipmentImageView tilesHead;
	@Injector.InjectView(R.id.equipments_tiles_head_count) 						public TextView    	   tilesHeadCount;
	@Injector.InjectView(R.id.equipments_tiles_head_new_count)					public TextView    	   tilesHeadNewCount;
	@Injector.InjectView(R.id.equipments_tiles_head_new_count_layout)			public ViewGroup       tilesHeadNewCountLayout;
	
	@Injector.InjectView(R.id.equipments_tiles_rings1)							public EquipmentImageView tilesRings1;
	@Injector.InjectView(R.id.equipments_tiles_rings1_count) 					public TextView    	   tilesRings1Count;
	@Injector.InjectView(R.id.equipments_tiles_rings1_new_count)					public TextView    	   tilesRings1NewCount;
	@Injector.InjectView(R.id.equipments_tiles_rings1_new_count_layout)			public ViewGroup       tilesRings1NewCountLayout;
	
	@Injector.InjectView(R.id.equipments_tiles_rings2)							public EquipmentImageView tilesRings2;
	@Injector.InjectView(R.id.equipments_tiles_rings2_count) 					public TextView    	   tilesRings2Count;
	@Injector.InjectView(R.id.equipments_tiles_rings2_new_count)					public TextView    	   tilesRings2NewCount;
	@Injector.InjectView(R.id.equipments_tiles_rings2_new_count_layout)			public ViewGroup       tilesRings2NewCountLayout;
	
	@Injector.InjectView(R.id.equipments_tiles_legs)								public EquipmentImageView tilesLegs;
	@Injector.InjectView(R.id.equipments_tiles_legs_count) 						public TextView    	   tilesLegsCount;
	@Injector.InjectView(R.id.equipments_tiles_legs_new_count)					public TextView    	   tilesLegsNewCount;
	@Injector.InjectView(R.id.equipments_tiles_legs_new_count_layout)			public ViewGroup       tilesLegsNewCountLayout;
	
	@Injector.InjectView(R.id.equipments_tiles_weapons)							public EquipmentImageView tilesWeapons;
	@Injector.InjectView(R.id.equipments_tiles_weapons_count) 					public TextView    	   tilesWeaponsCount;
	@Injector.InjectView(R.id.equipments_tiles_weapons_new_count)				public TextView    	   tilesWeaponsNewCount;
	@Injector.InjectView(R.id.equipments_tiles_weapons_new_count_layout)			public ViewGroup       tilesWeaponsNewCountLayout;
	
	@Injector.InjectView(R.id.equipments_tiles_magic)							public EquipmentImageView tilesMagic;
	@Injector.InjectView(R.id.equipments_tiles_magic_count) 						public TextView     	   tilesMagicCount;
	@Injector.InjectView(R.id.equipments_tiles_magic_new_count)					public TextView     	   tilesMagicNewCount;
	@Injector.InjectView(R.id.equipments_tiles_magic_new_count_layout)			public ViewGroup        tilesMagicNewCountLayout;
	
	@Injector.InjectView(R.id.equipments_tiles_shoulders)						public EquipmentImageView tilesShoulders;
	@Injector.InjectView(R.id.equipments_tiles_shoulders_count) 					public TextView    	   tilesShouldersCount;
	@Injector.InjectView(R.id.equipments_tiles_shoulders_new_count)				public TextView    	   tilesShouldersNewCount;
	@Injector.InjectView(R.id.equipments_tiles_shoulders_new_count_layout)		public ViewGroup        tilesShouldersNewCountLayout;
	
	@Injector.InjectView(R.id.equipments_tiles_boots)							public EquipmentImageView tilesBoots;
	@Injector.InjectView(R.id.equipments_tiles_boots_count) 						public TextView      tilesBootsCount;
	@Injector.InjectView(R.id.equipments_tiles_boots_new_count)					public TextView      tilesBootsNewCount;
	@Injector.InjectView(R.id.equipments_tiles_boots_new_count_layout)			public ViewGroup        tilesBootsNewCountLayout;
	
	@Injector.InjectView(R.id.equipments_tiles_secondary)						public EquipmentImageView tilesSecondary;
	@Injector.InjectView(R.id.equipments_tiles_secondary_count) 					public TextView 	   tilesSecondaryCount;
	@Injector.InjectView(R.id.equipments_tiles_secondary_new_count)				public TextView 	   tilesSecondaryNewCount;
	@Injector.InjectView(R.id.equipments_tiles_secondary_new_count_layout)		public ViewGroup        tilesSecondaryNewCountLayout;
	
	@Injector.InjectView(R.id.equipments_tiles_hands)							public EquipmentImageView tilesHands;
	@Injector.InjectView(R.id.equipments_tiles_hands_count) 						public TextView    	   tilesHandsCount;
	@Injector.InjectView(R.id.equipments_tiles_hands_new_count)					public TextView    	   tilesHandsNewCount;
	@Injector.InjectView(R.id.equipments_tiles_hands_new_count_layout)			public ViewGroup        tilesHandsNewCountLayout;
	
	@Injector.InjectView(R.id.equipments_tiles_armor)							public EquipmentImageView tilesArmor;
	@Injector.InjectView(R.id.equipments_tiles_armor_count) 						public TextView    tilesArmorCount;
	@Injector.InjectView(R.id.equipments_tiles_armor_new_count)					public TextView    tilesArmorNewCount;
	@Injector.InjectView(R.id.equipments_tiles_armor_new_count_layout)			public ViewGroup        tilesArmorNewCountLayout;
	
	@Injector.InjectView(R.id.equipments_tiles_avatar)							public EquipmentImageView tilesAvatar;
	/**
	 * Avatar tile of the remote panel. It is in neither equipmentLocationMap nor slotList, so
	 * checkSlot never touches it, and onSlotClick recognises it by id as the AVATAR location.
	 */
	@Injector.InjectView(R.id.equipments_tiles_avatar_remote)					public EquipmentImageView tilesAvatarRemote;
	@Injector.InjectView(R.id.equipments_tiles_avatar_count) 					public TextView    tilesAvatarCount;
	@Injector.InjectView(R.id.equipments_tiles_avatar_new_count)					public TextView    tilesAvatarNewCount;
	@Injector.InjectView(R.id.equipments_tiles_avatar_new_count_layout)			public ViewGroup        tilesAvatarNewCountLayout;
	
	/**
	 * Own view only: the candidate items for each location, built by initializeOwnSlots. It stays
	 * null for a remote profile, where checkSlot scans the profile's equipped items instead.
	 */
	Map<Item.EquipmentLocation, List<PlayerItem>> equipmentsMapByLocation = null;
	/**
	 * Maps each slot view id to its location, so the view alone tells checkSlot and onSlotClick
	 * which location it stands for.
	 */
	Map<Integer,Item.EquipmentLocation> equipmentLocationMap = null;
	/**
	 * These four lists share one order, so a slot's index in slotList picks its count views from
	 * the other three.
	 */
	ImmutableList<EquipmentImageView> slotList = null;
	ImmutableList<TextView> slotCountList = null;
	ImmutableList<ViewGroup> slotNewCountLayoutList = null;
	ImmutableList<TextView> slotNewCountList = null;
	private boolean isOwnEquipmentView = false;
	/**
	 * Passed to the new-equipment count lookup in checkSlot; it is never changed in this class.
	 */
	private int world = 1;
	/**
	 * Tag value marking an empty slot; onSlotClick compares the slot tag against it to decide
	 * whether a remote slot has an item to open.
	 */
	private static int unequippedTiles = -1;
	
	/**
	 * Totals that only checkSlot adds to. The attack and defense totals are longs, so each
	 * compound addition of a double is narrowed back to a whole number.
	 */
	private int activeEquipmentCount = 0;
	private long userTotalAttack = 0;
	private long userTotalDefense = 0;
	private long userTotalSpyAttack = 0;
	private long userTotalSpyDefense = 0;
	private double userTotalPlunderPveBonus =0 ;
	private double userTotalPlunderPvpBonus = 0;

	/**
	 * Must run once the slot views exist, because it reads their ids. It rebuilds every lookup and
	 * zeroes the totals, so a later checkSlots starts its sums afresh.
	 */
	private void initializeMap(){
		equipmentLocationMap =  new ImmutableMap.Builder<Integer,Item.EquipmentLocation>()
				.put(tilesArm.getId() , Item.EquipmentLocation.ARMS)
				.put(tilesHead.getId() , Item.EquipmentLocation.HEAD)
				.put(tilesRings1.getId(),Item.EquipmentLocation.RING_1)
				.put(tilesRings2.getId(),Item.EquipmentLocation.RING_2)
				.put(tilesLegs.getId(),Item.EquipmentLocation.LEGS)
				.put(tilesWeapons.getId(),Item.EquipmentLocation.MAIN_HAND)
				.put(tilesMagic.getId(),Item.EquipmentLocation.TRINKET)
				.put(tilesShoulders.getId() ,Item.EquipmentLocation.SHOULDERS)
				.put(tilesBoots.getId() ,Item.EquipmentLocation.FEET)
				.put(tilesSecondary.getId() ,Item.EquipmentLocation.OFF_HAND)
				.put(tilesHands.getId() ,Item.EquipmentLocation.GLOVES)
				.put(tilesArmor.getId() ,Item.EquipmentLocation.BODY)
				.put(tilesAvatar.getId(),Item.EquipmentLocation.AVATAR).build();
		
		slotList = new ImmutableList.Builder<EquipmentImageView>()
		.add(tilesArm)
		.add(tilesHead)
		.add(tilesRings1)
		.add(tilesRings2)
		.add(tilesLegs)
		.add(tilesWeapons)
		.add(tilesMagic)
		.add(tilesShoulders)
		.add(tilesBoots)
		.add(tilesSecondary)
		.add(tilesHands)
		.add(tilesArmor)
		.add(tilesAvatar)
		.build();
		
		slotCountList = new ImmutableList.Builder<TextView>()
		.add(tilesArmCount)
		.add(tilesHeadCount)
		.add(tilesRings1Count)
		.add(tilesRings2Count)
		.add(tilesLegsCount)
		.add(tilesWeaponsCount)
		.add(tilesMagicCount)
		.add(tilesShouldersCount)
		.add(tilesBootsCount)
		.add(tilesSecondaryCount)
		.add(tilesHandsCount)
		.add(tilesArmorCount)
		.add(tilesAvatarCount)
		.build();
		
		slotNewCountList = new ImmutableList.Builder<TextView>()
		.add(tilesArmNewCount)
		.add(tilesHeadNewCount)
		.add(tilesRings1NewCount)
		.add(tilesRings2NewCount)
		.add(tilesLegsNewCount)
		.add(tilesWeaponsNewCount)
		.add(tilesMagicNewCount)
		.add(tilesShouldersNewCount)
		.add(tilesBootsNewCount)
		.add(tilesSecondaryNewCount)
		.add(tilesHandsNewCount)
		.add(tilesArmorNewCount)
		.add(tilesAvatarNewCount)
		.build();
		
		slotNewCountLayoutList = new ImmutableList.Builder<ViewGroup>()
		.add(tilesArmNewCountLayout)
		.add(tilesHeadNewCountLayout)
		.add(tilesRings1NewCountLayout)
		.add(tilesRings2NewCountLayout)
		.add(tilesLegsNewCountLayout)
		.add(tilesWeaponsNewCountLayout)
		.add(tilesMagicNewCountLayout)
		.add(tilesShouldersNewCountLayout)
		.add(tilesBootsNewCountLayout)
		.add(tilesSecondaryNewCountLayout)
		.add(tilesHandsNewCountLayout)
		.add(tilesArmorNewCountLayout)
		.add(tilesAvatarNewCountLayout)
		.build();
		
		// Zeroed here because checkSlot only ever adds to these totals and checkSlots resets only
		// the equipped count.
		activeEquipmentCount = 0;
		userTotalAttack = 0;
		userTotalDefense = 0;
		userTotalSpyAttack = 0;
		userTotalSpyDefense = 0;
		userTotalPlunderPveBonus = 0;
		userTotalPlunderPvpBonus = 0;
	}
	
	/**
	 * Own view only; call it after checkSlots so the equipped count and totals are final. Each
	 * value is formatted into the equipment_value_positive string.
	 */
	private void setOwnInfo(){
		remoteProfileCenterLayout.setVisibility(View.GONE);
		ownProfileCenterLayout.setVisibility(View.VISIBLE);
		activeEquipmentsCount.setText(String.valueOf(activeEquipmentCount));
		totalAttackValue.setText(ActivityUtils.tr(R.string.equipment_value_positive, 
				Utility.formatDecimal(userTotalAttack,true)));
		
		totalDefenseValue.setText(ActivityUtils.tr(R.string.equipment_value_positive, 
				Utility.formatDecimal(userTotalDefense,true)));
		
		totalSpyAttackValue.setText(ActivityUtils.tr(R.string.equipment_value_positive, 
				Utility.formatDecimal(userTotalSpyAttack,true)));
		
		totalSpyDefenseValue.setText(ActivityUtils.tr(R.string.equipment_value_positive, 
				Utility.formatDecimal(userTotalSpyDefense,true)));
		
		// The percent sign is appended after the translated string rather than placed inside it.
		totalPlunderPveValue.setText(ActivityUtils.tr(R.string.equipment_value_positive, 
				TunaUtility.formatFloatDecimal(userTotalPlunderPveBonus))+"%");
		
		totalPlunderPvpValue.setText(ActivityUtils.tr(R.string.equipment_value_positive, 
				TunaUtility.formatFloatDecimal(userTotalPlunderPvpBonus))+"%");
		
	}
	
	/**
	 * Fills the remote header. The avatar tile's tag gets the profile's avatar id, so onSlotClick
	 * can open that avatar's details.
	 */
	private void setRemoteInfo(final Profile profile){
		ownProfileCenterLayout.setVisibility(View.GONE);
		remoteProfileCenterLayout.setVisibility(View.VISIBLE);
		remoteUserNameField.setText(profile.username);
		remoteUserClass.setText(profile.getClassDescription());
		tilesAvatarRemote.setEquipment(profile.avatarId, false, 0, true);
		tilesAvatarRemote.setTag(R.string.EQUIPMENT_LOCATION, profile.avatarId);
	}
	
	/**
	 * Resets only the equipped count before visiting each slot. For a remote profile every count
	 * badge is hidden afterwards, since checkSlot fills those badges only for the own player.
	 */
	private void checkSlots(List<EquipmentImageView> slots, final boolean own, final Profile profile){
		activeEquipmentCount = 0;
		for(EquipmentImageView slot : slots){
			checkSlot(slot, own, profile);
		}
		
		if(!own){
			for(int i=0; i< slotCountList.size(); i++){
				slotCountList.get(i).setVisibility(View.GONE);
				slotNewCountList.get(i).setVisibility(View.GONE);
				slotNewCountLayoutList.get(i).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Finds the item equipped at this slot's location, draws it and stores its id in the slot tag.
	 * For the own view it also adds the item's stats and updates the slot's count badges.
	 */
	private void checkSlot(final EquipmentImageView slot, final boolean own, final Profile profile){
		Item.EquipmentLocation key = equipmentLocationMap.get(slot.getId());
		List<PlayerItem> keyList = null;
		// The own view looks only at the items grouped under this location. A remote profile's
		// full equipped list is scanned instead, and the location check below picks the match.
		if(own){
			keyList = equipmentsMapByLocation.get(key);
		}else{
			keyList = profile.equippedItems;
		}
		boolean itemEquipped = false;
		PlayerItem equippedItem = null;
		// The tag holds the equipped item id, or unequippedTiles for an empty slot
		slot.setTag(R.string.EQUIPMENT_LOCATION, unequippedTiles); 
		// An item counts as equipped here when any of its equipped locations converts to this
		// slot's key, and the first such item wins. For example, a ring equipped at RING_2 matches
		// only the RING_2 slot.
		if(keyList != null){
			for(PlayerItem item : keyList){
				for(Integer integerLocation : item.getEquippedLocations()){
					if(Item.EquipmentLocation.fromInt(integerLocation) == key){
						itemEquipped = true;
						equippedItem = item;
					}
				}
				if(itemEquipped) {
					break;
				}
			}
		}
		
		if(itemEquipped){
			// The tech tree entry supplies the level, type and stats; only the id is taken from
			// the player item.
			Item item = core.techTree.getItem(equippedItem.id);
			slot.setBackgroundResource(R.drawable.kaw_inventory_tiles_full);
			slot.setEquipment(equippedItem.id, false, item.level, true);
			// The avatar slot is drawn like the others but is not counted as active equipment.
			if(item.getType() != Item.Type.AVATAR){
				activeEquipmentCount++;
			}
			if(own){
				// Percentage items are turned into absolute values by the account store before
				// they are added. Flat items add their raw numbers.
				if(item.isPercentage){
					userTotalAttack += core.accountStore.getMaxAttackAbsolutePercentage(item.attack);
					userTotalDefense += core.accountStore.getMaxDefenseAbsolutePercentage(item.defense);
					userTotalSpyAttack += core.accountStore.getMaxSpyAttackAbsolutePercentage(item.spyAttack);
					userTotalSpyDefense += core.accountStore.getMaxSpyDefenseAbsolutePercentage(item.spyDefense);
				}else{
					userTotalAttack += (double) item.attack;
					userTotalDefense += (double) item.defense;
					userTotalSpyAttack += (double) item.spyAttack;
					userTotalSpyDefense += (double) item.spyDefense;
				}
				// Plunder bonuses are summed as doubles and shown with a percent sign by
				// setOwnInfo.
				userTotalPlunderPveBonus += item.pvePlunder;
				userTotalPlunderPvpBonus += item.pvpPlunder;
			}
			slot.setTag(R.string.EQUIPMENT_LOCATION, equippedItem.id);
		}

		// Relies on slotList and the three count lists sharing one order. A slot missing from
		// slotList would give -1, and the get calls below would throw.
		int idx = slotList.lastIndexOf(slot);
		TextView slotNewCountText = slotNewCountList.get(idx);
		ViewGroup newCountLayout = slotNewCountLayoutList.get(idx);
		
		if(own){
			// New items take priority: when any exist, their count is shown and the plain count is
			// hidden.
			int newCount = core.accountStore.getInventory().getNewEquipmentCountForSlot(key.getEquipmentLocationId(), world);
			TextView slotCountText = slotCountList.get(idx);
			if(newCount > 0){				
				slotNewCountText.setText(TunaUtility.formatDecimal(newCount));
				slotCountText.setVisibility(View.GONE);
			}else{
				// With no new items, the new-count views are hidden. An equipped slot hides its
				// plain count, and an empty slot shows how many valid items it could take.
				slotNewCountText.setVisibility(View.GONE);
				newCountLayout.setVisibility(View.GONE);
				if(itemEquipped){
					slotCountText.setVisibility(View.GONE);
				}else{
					// For example, an empty head slot with three valid head items shows 3; with
					// none, the count view is hidden.
					List<Item> availableItems = core.accountStore.getInventory().getValidEquipmentItemsByLocation(key.getEquipmentLocationId(), false);
					int availableItemsCount = availableItems.size();
					if(availableItemsCount == 0){
						slotCountText.setVisibility(View.GONE);
					}else{
						slotCountText.setText(TunaUtility.formatDecimal(availableItemsCount));
					}
				}
			}
			
		}
		
	}
	
	
	/**
	 * Layout click handler for a slot's inner image; its parent view is the slot that holds the id
	 * and the tag. The image is dimmed to alpha 150 as tap feedback and restored to 255 only when
	 * nothing opens.
	 */
	public void onSlotClick(View view){
		ImageView v = (ImageView) view;
		v.setAlpha(150);
		
		boolean isAvatarSlot = false;
		// The remote avatar tile has no entry in equipmentLocationMap, so its parent id is checked
		// directly to treat it as AVATAR.
		if(!isOwnEquipmentView && ((View)view.getParent()).getId() == R.id.equipments_tiles_avatar_remote){
			isAvatarSlot = true;
		}

		Item.EquipmentLocation location = isAvatarSlot ? 
				Item.EquipmentLocation.AVATAR : 
					equipmentLocationMap.get(((View)view.getParent()).getId());
		
		// The unboxing cast needs a tag set by checkSlot or setRemoteInfo; an untagged parent
		// would make it throw.
		int equipmentId = (Integer) ((View)view.getParent()).getTag(R.string.EQUIPMENT_LOCATION);
	
		int location_value = Item.EquipmentLocation.fromEquipmentLocation(location);
		
 		// The own view always opens the slot screen for the location, even for an empty slot. The
 		// remote view opens item details only when the slot holds an item.
 		if(isOwnEquipmentView){
			Intent intent = ActivityUtils.appIntent(EquipmentSlotActivity.class);
			intent.putExtra("slot_equipment_location", location_value);
			startActivity(intent);	
 		}else{
 			if(equipmentId != unequippedTiles){
 				Intent intent = ActivityUtils.appIntent(EquipmentDetailsActivity.class);
 				intent.putExtra("equipment_id", equipmentId);
 				intent.putExtra("equipment_location_id", location_value);
 				intent.putExtra("own_equipment", isOwnEquipmentView);
 				startActivity(intent);
 			}else{
 				v.setAlpha(255);
 			}
 		}
	}
	
	/**
	 * Comparing against the signed-in player's id picks the mode. For another user the profile is
	 * fetched from SharedModel; on ModelException the catch block leaves the slots and header
	 * unfilled.
	 */
	private void setupUserEquipments(final int userId){
		initializeMap();
		if(userId != core.accountStore.getPlayer().userId){
			setTitle(R.string.equipment_title);
			try{
				Profile profile = SharedModel.get(Profile.class, userId);
				checkSlots(slotList.asList(), false, profile);
				setRemoteInfo(profile);
			}catch(ModelException e){
			}
		}else{
			setTitle(R.string.equipment_own_title);
			isOwnEquipmentView = true;
			// initializeOwnSlots must run before checkSlots, which reads equipmentsMapByLocation.
			// setOwnInfo runs after it, to show the totals checkSlots summed.
			initializeOwnSlots();
			checkSlots(slotList.asList(), true, null);
			setOwnInfo();
		}
	}
	
	/**
	 * Groups the inventory by location. Every mapped location starts with an empty list, then each
	 * equipment item is added under each location it is equipped at.
	 */
	public void initializeOwnSlots(){
		Inventory inventory = core.accountStore.getInventory();
		ImmutableMap<Item,PlayerItem> equipments = inventory.getItems(Item.Type.EQUIPMENT);
		List<PlayerItem> tempList = null;
		equipmentsMapByLocation = Maps.newHashMap();
		for(Item.EquipmentLocation location : equipmentLocationMap.values()){
			equipmentsMapByLocation.put(location, new ArrayList<PlayerItem>());
		}
		
		for(PlayerItem item : equipments.values()){
			for(int location : item.getEquippedLocations()){
				tempList = equipmentsMapByLocation.get(Item.EquipmentLocation.fromInt(location));
				
				// A location outside the thirteen mapped slots has no seeded list, so one is
				// created for it here.
				if(tempList == null){
					tempList = new ArrayList<PlayerItem>();
				}
				tempList.add(item);
				equipmentsMapByLocation.put(Item.EquipmentLocation.fromInt(location), tempList);
			}
		}
		
		// Every avatar item is appended to the AVATAR list, whether equipped or not; checkSlot
		// then keeps the first one whose equipped locations include AVATAR.
		ImmutableMap<Item,PlayerItem> avatars = inventory.getItems(Item.Type.AVATAR);
		tempList = equipmentsMapByLocation.get(Item.EquipmentLocation.AVATAR);
		for(PlayerItem item : avatars.values()){
			if(tempList == null){
				tempList = new ArrayList<PlayerItem>();
			}
			tempList.add(item);
		}
		equipmentsMapByLocation.put(Item.EquipmentLocation.AVATAR, tempList);
		
	}
	
	@Override
	public void onLogin() {
		// The layout is set first, so the slot views exist before setupUserEquipments reads them.
		// Without a user_id extra, no slots are filled.
		setContentViewWithChatShell(R.layout.equipments);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle.containsKey("user_id")){
			setupUserEquipments(bundle.getInt("user_id"));
		}
	}
}
