/*
 * Keeps the player's owned items, grouped by item type, together with equipment slot check times,
 * companions and their skins, timer boxes, per-position slot limits, per-type transient effect
 * expiry dates, buy counts, and unread and pinned item ids. Server responses enter through two
 * hooks: "user_items" replaces whole item types through update, and "user_item_updates" merges
 * single items through updateInventory. Item queries map each PlayerItem id to its Item definition
 * in techTree and keep only entries with a positive count or an expire date later than the current
 * server time. Item mutations call setChanged and notifyObservers so Observable listeners refresh.
 * The bonus getters pass the caller's lists to techTree, with a flag choosing a percentage or a
 * flat value.
 */
package ata.squid.core.models.player;

import android.content.res.Resources;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.meta.JSONObjects;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.companion.CompanionLevelTrack;
import ata.squid.core.models.companion.CompanionRequirementTrack;
import ata.squid.core.models.companion.CompanionType;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.core.models.companion.UserCompanionSkin;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.models.tech_tree.TransientType;
import ata.squid.core.stores.AccountStore;
import ata.squid.kaw.R;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.SortedMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
  Holds lists of items and their equipped counts
*/
public class Inventory extends Observable implements ResponseHooks.Hook {
	/**
	 * Source of Item definitions; every id-based query resolves items through it, and several
	 * methods expect the id to be known there.
	 */
	private final TechTree techTree;

	private final List<EquipmentSlot> equipmentSlots;
	/**
	 * Item type, then item id, then the player's record. Most reads and writes lock on this map,
	 * and update replaces a type's inner map as a whole.
	 */
	private final Map<Item.Type, Map<Integer, PlayerItem>> items;
  /**
   * For each item type, the latest expire date seen for each transient effect; a stored date can
   * be null.
   */
  private final Map<Item.Type, Map<TransientType, Long>> transientEffects;
  private final AccountStore accountStore;
  private Map<Integer, MaxSlot> maxSlots;
  private Map<Integer, Map<Integer, UserCompanion>> userCompanions;
  private Map<Integer, TimerBox> timerPets;
  private Map<Integer, Map<Integer, UserCompanionSkin>> companionSkins;
  private HashSet<Integer> unreadItems;
  private Map<Integer, UserBuyItemCount> userBuyItemCounts;
  private HashSet<Integer> pinnedItems;
	
  /**
   * The inner lists only grow unless updateTimerBoxes is called with deleteAll.
   */
  private Map<Integer, Map<Integer, List<TimerBox>>> timerBoxes;  // Item ID -> position -> timer boxes
  
	/**
	 * Registering in the constructor means this instance starts receiving user_items and
	 * user_item_updates responses as soon as it is built.
	 */
	public Inventory(TechTree techTree, AccountStore accountStore) {
		super();
		
		this.techTree = techTree;
		this.accountStore = accountStore;
		this.items = Maps.newHashMap();
    this.transientEffects = Maps.newHashMap();
		this.equipmentSlots = new ArrayList<EquipmentSlot>();
		this.maxSlots = Maps.newHashMap();
		this.userCompanions = Maps.newHashMap();
		this.timerPets = Maps.newHashMap();
		this.companionSkins = Maps.newHashMap();
		this.unreadItems = new HashSet<Integer>();
		userBuyItemCounts = Maps.newHashMap();
		pinnedItems = new HashSet<Integer>();
		
		timerBoxes = Maps.newHashMap();
		
		ResponseHooks.register("user_items", this);
		ResponseHooks.register("user_item_updates", new UserItemUpdater());

	}
	
	/**
	 * Returns true as soon as any new-style restriction names the location. Otherwise it tries
	 * each old-style restriction group through the tech tree placement check with x set to 1. It
	 * returns false when both lists are null or nothing matches.
	 */
	private boolean checkIfIsValidEquipmentForLocation(Item item, int equipmentLocation) {
		// New-style restrictions
		if (item.restrictions != null) {
			for (Item.Restriction restriction : item.restrictions)
				if (equipmentLocation == restriction.location)
					return true;
		}

		// Old-style restrictions
		if (item.restrictionGroups != null) {
			for (int groupId : item.restrictionGroups) {
				if (techTree.checkIfIsValidPlacement(groupId, 1, equipmentLocation)) { // x defaults to 1
					return true;
				}
			}
		}
		return false;
		
	}
	
	/**
	 * The avatar location reads avatar items and every other location reads equipment. Items whose
	 * count is 0 are skipped even when an unexpired expiry let getItems keep them. Without
	 * includeEquippedItem an item also needs an unequipped copy: an item with count 2 and
	 * inventory count 0 is listed only when includeEquippedItem is true.
	 */
	public List<Item> getValidEquipmentItemsByLocation(int equipmentLocation, boolean includeEquippedItem) {
		ImmutableMap<Item, PlayerItem> playerEquipmentItemList;

		if ((Item.EquipmentLocation.fromInt(equipmentLocation) == Item.EquipmentLocation.AVATAR))
			playerEquipmentItemList = this.getItems(Item.Type.AVATAR);
    else
    	playerEquipmentItemList = this.getItems(Item.Type.EQUIPMENT);
			
		List<Item> validEquipment = new ArrayList<Item>();
		
		for (Item item : playerEquipmentItemList.keySet()) {
			
			if(playerEquipmentItemList.get(item).getCount() == 0)
				continue;
			
			boolean inventory = (playerEquipmentItemList.get(item).getInventoryCount() > 0);
			boolean isValidForLocation = checkIfIsValidEquipmentForLocation(item, equipmentLocation);
			
			if(!includeEquippedItem) {
				if(isValidForLocation && inventory) {
					validEquipment.add(item);
				}
			} else {
				if(isValidForLocation) {
					validEquipment.add(item);
				}
			}
		}
		
		return validEquipment;
	}
		
	/**
	 * Resolves the item's type through techTree and then looks the id up in that type's map. It
	 * returns null for id 0, for ids unknown to techTree, and for types not loaded yet. An entry
	 * is returned whatever its count.
	 */
	public PlayerItem getItem(int itemId) {
    /* Item ID 0 never maps to an item */
    if (itemId == 0)
      return null;
    Item i = techTree.getItem(itemId);
    if (i == null)
      return null;
		synchronized (items) {
	    Item.Type type = i.getType();
			if (items.containsKey(type)) {
        return items.get(type).get(itemId);
			} else {
				return null;
			}			
		}
	}
	
	/**
	 * The companion type must already have skins loaded, because the result is read straight from
	 * that type's inner map.
	 */
	public Collection<UserCompanionSkin> getUserSkins(int companionTypeId) {
		return companionSkins.get(companionTypeId).values();
	}

	/**
	 * Keeps the owned skins of the type whose tech tree skin definition lists the given companion
	 * id. As in getUserSkins, the type must already have skins loaded.
	 */
	public List<UserCompanionSkin> getUserSkinsForCompanion(int companionType, int companionId) {
		List<UserCompanionSkin> skins = new ArrayList<UserCompanionSkin>();
		for (Map.Entry<Integer, UserCompanionSkin> entry : companionSkins.get(companionType).entrySet()) {
			if (techTree.getCompanionSkin(entry.getKey()).companionIds.contains(companionId)) {
				skins.add(entry.getValue());
			}
		}
		return skins;
	}

	/**
	 * The bit masks must overlap: actions 0b0110 against applicableActions 0b0100 gives a nonzero
	 * result, so the item is kept. The entry must also have a positive count or an expire date
	 * later than the current server time.
	 */
	public ImmutableMap<Item, PlayerItem> getItems(Item.Type itemType, int actions) {
		Collection<PlayerItem> itemList;
		synchronized (this.items) {
			itemList = this.items.containsKey(itemType) ? this.items.get(itemType).values(): Collections.<PlayerItem>emptySet();
		}

    ImmutableMap.Builder<Item, PlayerItem> ret = ImmutableMap.builder();
    for (PlayerItem i : itemList) {
      Item item = this.techTree.getItem(i.id);
      if ((item.applicableActions & actions) != 0 && (i.getCount() > 0 || (i.expireDate != null && i.expireDate > SquidApplication.sharedApplication.getCurrentServerTime()))) {
      	ret.put(techTree.getItem(i.id), i);
      }
    }
    return ret.build();
	}

  /*
   * Returns items of all types with the given sort type
   */
  public ImmutableMap<Item, PlayerItem> getItems(Item.SortType itemType) {
    // Scans every type's map and matches on the item definition's sort type, so the item types a
    // sort type spans need not be known here.
    ImmutableMap.Builder<Item, PlayerItem> builder = ImmutableMap.builder();
    synchronized (this.items) {
      for (Map.Entry<Item.Type, Map<Integer, PlayerItem>> entry : items.entrySet()) {
        for (PlayerItem playerItem : entry.getValue().values()) {
          Item item = techTree.getItem(playerItem.id);
          if (item.getSortType() == itemType) {
            if (playerItem.getCount() > 0 || (playerItem.expireDate != null && playerItem.expireDate > SquidApplication.sharedApplication.getCurrentServerTime())) {
              builder.put(item, playerItem);
            }
          }
        }
      }
    }
    return builder.build();
	}

  /*
   * Returns items of the given type, or of all types when the type is null
   */
  public ImmutableMap<Item, PlayerItem> getItems(Item.Type itemType) {
    Collection<PlayerItem> itemList;
    synchronized (this.items) {
      if (itemType == null) {
        // update files items under the response's type key, not the item's own type, so one id can
        // appear under two keys. Keeping only the first copy stops the ImmutableMap builder from
        // getting a duplicate key, which would make build() throw.
        Set<Integer> dupeDetect = Sets.newHashSet();
        itemList = new LinkedList<PlayerItem>();
        for (Map.Entry<Item.Type, Map<Integer, PlayerItem>> entry : items.entrySet()) {
          for (PlayerItem item : entry.getValue().values()) {
            if (!dupeDetect.contains(item.id)) {
              dupeDetect.add(item.id);
              itemList.add(item);
            }
          }
        }
      } else {
        itemList = this.items.containsKey(itemType) ? this.items.get(itemType).values(): Collections.<PlayerItem>emptySet();
      }
    }

    ImmutableMap.Builder<Item, PlayerItem> ret = ImmutableMap.builder();
    for (PlayerItem i : itemList) {
      if (i.getCount() > 0 || (i.expireDate != null && i.expireDate > SquidApplication.sharedApplication.getCurrentServerTime())) {
    	  ret.put(techTree.getItem(i.id), i);
      }
    }
    return ret.build();
  }

  /*
   * Returns items in the inventory with the given sort type
   */
  public ImmutableMap<Item, PlayerItem> getInventoryitems(Item.SortType itemType) {
    // Like getItems by sort type, but an entry also needs a positive inventory count, meaning at
    // least one copy is not equipped.
    ImmutableMap.Builder<Item, PlayerItem> builder = ImmutableMap.builder();
    synchronized (this.items) {
      for (Map.Entry<Item.Type, Map<Integer, PlayerItem>> entry : items.entrySet()) {
        for (PlayerItem playerItem : entry.getValue().values()) {
          Item item = techTree.getItem(playerItem.id);
          if (item.getSortType() == itemType && playerItem.getInventoryCount() > 0 ) {
            if (playerItem.getCount() > 0 || playerItem.expireDate != null && playerItem.expireDate > SquidApplication.sharedApplication.getCurrentServerTime())
              builder.put(item, playerItem);
          }
        }
      }
    }
    return builder.build();
  }


  /**
   * Scans every type's map and compares against the definition's own type. An item filed under a
   * different type key therefore still matches by what it really is.
   */
  public ImmutableMap<Item, PlayerItem> getInventoryitems(Item.Type itemType) {
    ImmutableMap.Builder<Item, PlayerItem> ret = ImmutableMap.builder();
    synchronized (this.items) {
      for (Map.Entry<Item.Type, Map<Integer, PlayerItem>> e : items.entrySet()) {
        for (PlayerItem i : e.getValue().values()) {
          Item item = this.techTree.getItem(i.id);
          if (item.getType() == itemType && i.getInventoryCount() > 0) {
            if (i.getCount() > 0 || (i.expireDate != null && i.expireDate > SquidApplication.sharedApplication.getCurrentServerTime()))
              ret.put(item, i);
          }
        }
      }
    }
    return ret.build();
  }
	
	/* Returns the transmutable items in the inventory, least recently modified first */
	public ImmutableList<PlayerItem> getTransmutableItems() {
		List<PlayerItem> itemList = new ArrayList<PlayerItem>();
		synchronized (this.items) {
			for (Map.Entry<Item.Type, Map<Integer, PlayerItem>> e : items.entrySet()) {
				for (PlayerItem i : e.getValue().values()) {
					Item item = this.techTree.getItem(i.id);
					if (i.getInventoryCount() > 0 && item.isTransmutable()) {
		        itemList.add(i);
		      }
				}
			}
		}

    // Ascending order of lastModified, so the oldest change comes first, for example 100 before
    // 250.
    Collections.sort(itemList, new Comparator<PlayerItem>() {
      @Override
      public int compare(PlayerItem a, PlayerItem b) {
        return Long.compare(a.lastModified, b.lastModified);
      }
    });

    return ImmutableList.copyOf(itemList);
	}
	
	/**
	 * Pets are read from companion type key 1, then looked up by companion id; null when either
	 * key is missing.
	 */
	public UserCompanion getPet(int companionId) {
		if(userCompanions.containsKey(1)) {
			if(userCompanions.get(1).containsKey(companionId)) {
				return this.userCompanions.get(1).get(companionId);
			}
		}
		return null;
	}
	
	/**
	 * Returns the live values view of type 1 companions, or a new empty list when none are loaded.
	 */
	public Collection<UserCompanion> getPets() {
		if(this.userCompanions != null)
			if(userCompanions.get(1) != null)
				return userCompanions.get(1).values();
		return new ArrayList<UserCompanion>();
	}
	
	@Override
	public void responseHookTriggered(JSONObject response) throws JSONException {
		try {
			update(response);
		} catch (ModelException e) {
			throw new JSONException(e.getMessage());
		}		
	}

	@Override
	public String friendlyName() {
		return "inventory";
	}
	
	/**
	 * Builds an InventoryUpdate from the response and merges each listed item one at a time,
	 * unlike update, which replaces whole types.
	 */
	private class UserItemUpdater implements ResponseHooks.Hook {
	
		@Override
		public void responseHookTriggered(JSONObject response)
				throws JSONException, RemoteClient.FriendlyException {
	    InventoryUpdate inventoryUpdate = Model.create(InventoryUpdate.class, response);
			updateInventory(inventoryUpdate);
		}

		@Override
		public String friendlyName() {
			return "User item updater";
		}
	}
	

	/**
	 * Expects an object that maps numeric type keys to arrays of items. Each listed type gets a
	 * freshly built item map and effect map, so items of that type missing from the array are
	 * dropped. Types not listed are left alone. If there are no keys, nothing is marked changed
	 * and notifyObservers sends nothing.
	 */
	public void update(JSONObject r) throws JSONException, ModelException {
		Iterator<String> keys = r.keys();
		// A second iterator is needed because the first one is consumed by the main loop below.
		Iterator<String> items_keys = r.keys();

		// test to see if this really is a list!
		if (items_keys.hasNext()) {
			// Only the first key's value is inspected; if it is an object rather than an array,
			// the whole response is ignored.
			String k = items_keys.next();
			Object o = r.get(k);
			if (o instanceof JSONObject) {
				return;
			}
		}

		while(keys.hasNext()) {
			String key_string = keys.next();
			// Integer.valueOf throws NumberFormatException if a key is not numeric.
			Item.Type k = Item.Type.fromInt(Integer.valueOf(key_string));
			JSONArray a = r.getJSONArray(key_string);
			Map<Integer, PlayerItem> img = Maps.newHashMap();
      Map<TransientType, Long> teIsland = Maps.newHashMap();
      Iterator<TransientType> transientEffectIterator;

			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
        int itemId = o.getInt("id");
        Item item = techTree.getItem(itemId);
        // Entries whose id has no tech tree definition are left out of the new map.
        if (item != null) {
          PlayerItem pi = Model.create(PlayerItem.class, o);
          // A repeated id within one array is merged into the first record through
          // PlayerItem.update instead of replacing it.
          if (img.containsKey(itemId)) {
					  img.get(itemId).update(pi);
          } else {
            img.put(itemId, pi);
          }
          transientEffectIterator = item.transientEffects.iterator();
          // This loop stores the most recent transient effect so that we don't accidentally
          // stop it when an older expires.
          while (transientEffectIterator.hasNext()) {
            TransientType te = transientEffectIterator.next();
            // Keeps the latest expire date per effect across all items of this type, so an effect
            // stays active until its last source expires; a null stored value is always replaced, and
            // an incoming null never replaces a stored date.
            if(!teIsland.containsKey(te) || teIsland.get(te) == null || (pi.expireDate != null && teIsland.get(te) <= pi.expireDate))
              teIsland.put(te, pi.expireDate);
          }
        }
			}
      // The effects and the items are swapped under separate locks, so a reader may briefly see
      // new effects next to old items.
      synchronized (transientEffects) {
        transientEffects.put(k, teIsland);
      }
			synchronized (items) {
				items.put(k, img);
			}
			// Marks a change for each type processed; observers are notified once, after every
			// type is stored.
			setChanged();
		}
		notifyObservers();
	}

	/**
	 * Merges one item record into the map for its tech tree type, creating that type's map if
	 * needed; the id must be known to techTree. Unlike update, existing effect dates of the type
	 * are kept and only merged with this item's date. Observers are notified at the end.
	 */
	public void updateItem(JSONObject o) throws JSONException, ModelException {
		Item item = techTree.getItem(o.getInt("id"));
		Item.Type itemType = item.getType();
    Iterator<TransientType> transientEffectIterator;

		PlayerItem pi = Model.create(PlayerItem.class, o);
		synchronized (items) {
			if (!items.containsKey(itemType)) {
				items.put(itemType, Maps.<Integer, PlayerItem>newHashMap());
			}
			// Marking the change before the write means the notify at the end fires whether the
			// record is merged or inserted.
			setChanged();

      int itemId = o.getInt("id");
      if (items.get(itemType).containsKey(itemId)) {
        items.get(itemType).get(itemId).update(pi);
      } else {
        items.get(itemType).put(itemId, pi);
      }
		}
		if(item.transientEffects != null) {
			synchronized (transientEffects) {
				if (!transientEffects.containsKey(itemType)) {
          transientEffects.put(itemType, Maps.<TransientType, Long>newHashMap());
        }
				transientEffectIterator = item.transientEffects.iterator();
        // This loop stores the most recent transient effect so that we don't accidentally
        // stop it when an older expires.
				while(transientEffectIterator.hasNext()) {
          TransientType te = transientEffectIterator.next();
          // As in the bulk update, a stored null expire date is always replaced; an incoming null
          // never replaces a stored date.
          if(!transientEffects.get(itemType).containsKey(te) || transientEffects.get(itemType).get(te) == null || (pi.expireDate != null && transientEffects.get(itemType).get(te) <= pi.expireDate))
            transientEffects.get(itemType).put(te, pi.expireDate);
				}
			}
		}
		notifyObservers();
	}

	/**
	 * Appends every parsed slot without clearing or matching, so repeated calls can leave several
	 * slots with the same world and location.
	 */
	public void updateEquipmentLocation(JSONArray a) throws JSONException, ModelException {
		synchronized (equipmentSlots) {
			for (int i = 0; i < a.length(); i++) {
				EquipmentSlot o = Model.create(EquipmentSlot.class, a.getJSONObject(i));
				equipmentSlots.add(o);
			}
		}
	}

	/* Used when we only get one item in the update and don't want to load the
	 * entire user_items json blob. */
	public void updateEquipmentLocationLatest(EquipmentSlot slotToUpdate) {
		// Matches on world and location and copies only lastChecked onto the first matching slot.
		// When nothing matches, the given object itself is appended.
		synchronized (equipmentSlots) {
			boolean updated = false;
			for (EquipmentSlot slot : equipmentSlots) {
				if(slot.world == slotToUpdate.world && slot.location == slotToUpdate.location) {
					slot.lastChecked = slotToUpdate.lastChecked;
					updated = true;
					break;
				}
			}
			if(!updated)
				equipmentSlots.add(slotToUpdate);
		}
	}

	/* Copies the last checked times of the given slots onto the known slots
	 * and adds the slots that are not known yet. */
	public void bulkUpdateEquipmentLocationLatest(List<EquipmentSlot> latestSlots) {
		// Indexes the incoming slots by world and then location. When two incoming slots share
		// both, the later one replaces the earlier in the index.
		Map<Integer, Map<Integer, EquipmentSlot>> latestByWorld = new HashMap<Integer, Map<Integer, EquipmentSlot>>();
		for (EquipmentSlot slot : latestSlots) {
			if (!latestByWorld.containsKey(slot.world)) {
				latestByWorld.put(slot.world, new HashMap<Integer, EquipmentSlot>());
			}
			latestByWorld.get(slot.world).put(slot.location, slot);
		}
		Set<EquipmentSlot> matched = new HashSet<EquipmentSlot>();
		synchronized (equipmentSlots) {
			for (EquipmentSlot slot : equipmentSlots) {
				// Stopping here is only reached once every incoming slot has been matched, so the
				// append loop below would add nothing.
				if (matched.size() == latestSlots.size()) {
					return;
				}
				Map<Integer, EquipmentSlot> latestByLocation = latestByWorld.get(slot.world);
				if (latestByLocation != null && latestByLocation.containsKey(slot.location)) {
					EquipmentSlot latestSlot = latestByLocation.get(slot.location);
					slot.lastChecked = latestSlot.lastChecked;
					matched.add(latestSlot);
				}
			}
			// Incoming slots that matched no known slot are appended as they are.
			for (EquipmentSlot slot : latestSlots) {
				if (!matched.contains(slot)) {
					equipmentSlots.add(slot);
				}
			}
		}
	}

	/**
	 * Only item requirements are checked here; others count as satisfied, and a null or empty
	 * result from the level track gives true. The player's count of the item (0 when not owned)
	 * must reach the required value: requiring 3 while owning 2 gives false.
	 */
	public boolean checkCompanionRequirementsSatisfied(CompanionLevelTrack levelTrack,
			List<CompanionRequirementTrack> requirements) {
		Map<CompanionRequirementTrack, Integer> actualValues = levelTrack.getActualRequirementValues(requirements);
		boolean satisfied = true;
		if (actualValues != null && actualValues.size() > 0) {
			for (Map.Entry<CompanionRequirementTrack, Integer> entry : actualValues.entrySet()) {
				// Requirement types are stored as the enum ordinal plus one
				if (entry.getKey().requirementType == CompanionRequirementTrack.RequirementType.ITEM.ordinal() + 1) {
					Item item = techTree.getItem(entry.getKey().unit_id);
					int required = entry.getValue();
					PlayerItem playerItem = getItem(item.id);
					if ((playerItem != null ? playerItem.getCount() : 0) < required) {
						satisfied = false;
					}
				}
			}
		}
		return satisfied;
	}
	
	/**
	 * BOXES and EGGS gather the boxes stored at that position for every timer item id. PET returns
	 * a copy of the timer pets. Any other position returns null, so callers that iterate the
	 * result must pass one of these three.
	 */
	public ArrayList<TimerBox> getAllTimerItemsAtLocation(TimerBox.TimerBoxPosition position) {
		ArrayList<TimerBox> timerBoxList = null;
		if(position.value == TimerBox.TimerBoxPosition.BOXES.value || position.value == TimerBox.TimerBoxPosition.EGGS.value) {
			timerBoxList = new ArrayList<TimerBox>();
			if(timerBoxes != null)
				for(int timerBoxItem : this.timerBoxes.keySet()) {
	        if(this.timerBoxes.get(timerBoxItem).containsKey(position.value)) {
	        List <TimerBox> itemList = this.timerBoxes.get(timerBoxItem).get(position.value);
	        if(itemList != null)
	        	timerBoxList.addAll(itemList);
	        }
				}
		}
		else if(position.value == TimerBox.TimerBoxPosition.PET.value) {
			return new ArrayList<TimerBox>(this.timerPets.values());
		}
		return timerBoxList;
	}

  /**
   * Flattens every item's position lists into one new list.
   */
  public Collection<TimerBox> getAllTimerBoxes() {
    List<TimerBox> a = new ArrayList<TimerBox>();
    if (timerBoxes != null) {
      for (Map<Integer, List<TimerBox>> b : timerBoxes.values()) {
        for (List<TimerBox> c : b.values()) {
          a.addAll(c);
        }
      }
    }
    return a;
  }

  /**
   * Keeps the boxes whose timer item has the given tech tree type; every key in timerBoxes must be
   * known to techTree.
   */
  public Collection<TimerBox> getAllTimerBoxesWithType(Item.Type timerBoxType) {
    List<TimerBox> a = new ArrayList<TimerBox>();
    for (Map.Entry<Integer, Map<Integer, List<TimerBox>>> b : timerBoxes.entrySet()) {
      Item i = techTree.getItem(b.getKey());
      if (i.getType() == timerBoxType)
        for (List<TimerBox> c : b.getValue().values()) {
          a.addAll(c);
        }
    }
    return a;
  }

  /**
   * Same as getAllTimerBoxesWithType, but compares the item's sort type.
   */
  public Collection<TimerBox> getAllTimerBoxesWithSortType(Item.SortType timerBoxType) {
    List<TimerBox> a = new ArrayList<TimerBox>();
    for (Map.Entry<Integer,Map<Integer, List<TimerBox>>> b : timerBoxes.entrySet()) {
      Item i = techTree.getItem(b.getKey());
      if (i.getSortType() == timerBoxType)
        for (List<TimerBox> c : b.getValue().values())  {
          a.addAll(c);
        }
    }
    return a;
  }

	/**
	 * Uses the lastChecked of the last slot matching world and location, or 0 when none matches,
	 * so any item with a positive lastModified counts as new. Equipped items are counted too,
	 * because includeEquippedItem is true.
	 */
	public int getNewEquipmentCountForSlot(int location, int world) {
		long lastChecked = 0;
		synchronized (equipmentSlots) {
			for (EquipmentSlot slot : equipmentSlots) {
				if(slot.world == world && slot.location == location) {
					lastChecked = slot.lastChecked;
				}
			}
		}
		
		int newEquipmentCount = 0;

		List<Item> equipment = this.getValidEquipmentItemsByLocation(location, true);
		for (Item item : equipment) {
			PlayerItem playerItem = this.getItem(item.id);
			if(playerItem.lastModified > lastChecked) {
				newEquipmentCount++;
			}
		}
		return newEquipmentCount;
	}

	/**
	 * Same check-time lookup as getNewEquipmentCountForSlot, but returns ids and skips items with
	 * any copy equipped.
	 */
	public Set <Integer> getNewEquipmentForSlot(int location, int world) {
		Set <Integer> newEquipmentList = new HashSet<Integer>();

		long lastChecked = 0;
		synchronized (equipmentSlots) {
			for (EquipmentSlot slot : equipmentSlots) {
				if(slot.world == world && slot.location == location) {
					lastChecked = slot.lastChecked;
				}
			}
		}

		List<Item> equipment = this.getValidEquipmentItemsByLocation(location, true);
		for (Item item : equipment) {
			PlayerItem playerItem = this.getItem(item.id);
			if(playerItem.lastModified > lastChecked && playerItem.getEquippedCount() == 0) {
				newEquipmentList.add(playerItem.id);
			}
		}
		return newEquipmentList;
	}
	
	/**
	 * Walks the restrictions of each owned equipment item and returns as soon as one slot reports
	 * new equipment.
	 */
	public boolean hasNewEquipment() {
    ImmutableMap<Item, PlayerItem> equipment = this.getItems(Item.Type.EQUIPMENT);
		for (Item eItem : equipment.keySet()) {
			if(eItem == null)
				continue;
      if (eItem.restrictions != null) {
        for (Item.Restriction restriction : eItem.restrictions) {
					// Only slots in world 1 are checked
					if(restriction.world == 1) {
						if(this.getNewEquipmentCountForSlot(restriction.location, restriction.world) > 0)
							return true;
					}
        }
			}
		}
		return false;
	}
	
	/**
	 * Starts at 1, so 1 is returned when no valid equipment is newer. It scans the valid items of
	 * every known slot, equipped ones included. The equipmentSlots lock is held while the nested
	 * queries take the items lock.
	 */
	public long getMostRecentModifiedEquipTime(int world) { 
		long largestTime = 1;
		synchronized (equipmentSlots) {
			for (EquipmentSlot slot : equipmentSlots) {
						List<Item> equipment = this.getValidEquipmentItemsByLocation(slot.location, true);
						for (Item item : equipment) {
							PlayerItem playerItem = this.getItem(item.id);
							if(playerItem.lastModified > largestTime) {
								largestTime = playerItem.lastModified;
							}
						}
			}
		}
		return largestTime;
	}
	
	/**
	 * An item with a base id counts every owned descendant of that base: descendants with counts
	 * 2, not owned and 1 give 3. Otherwise it returns the item's own count, or 0 when not owned.
	 * The id must be known to techTree.
	 */
	public int getBaseItemCountForItem(int id) {
		Item item = techTree.getItem(id);
		if (item.baseId != null) {
			int count = 0;
			List<Item> items = techTree.getDescendantItems(item.baseId);
			for (Item currentItem : items) {
					PlayerItem playerItem = getItem(currentItem.id);
					if (playerItem != null) {
						count += playerItem.getCount();
					}
			}
			return count;
		}
		else {
			PlayerItem playerItem = getItem(id);
			if (playerItem != null) {
				return playerItem.getCount();
			}
		}
	  return 0;	
	}
	
	/**
	 * The boolean passed to techTree chooses a percentage bonus (true) or a flat bonus (false).
	 * The percentage getters return the double as is, and so do both plunder getters, which ask
	 * for the flat value.
	 */
	public double getDefensePercentageBonusFromEquipped(ImmutableList<PlayerItem> items) {
		return techTree.getBonusFromEquipped(items, true, "defense");
	}
	public double getAttackPercentageBonusFromEquipped(ImmutableList<PlayerItem> items) {
		return techTree.getBonusFromEquipped(items, true, "attack");
	}
	public double getSpyDefensePercentageBonusFromEquipped(ImmutableList<PlayerItem> items) {
		return techTree.getBonusFromEquipped(items, true, "spyDefense");
	}
	public double getSpyAttackPercentageBonusFromEquipped(ImmutableList<PlayerItem> items) {
		return techTree.getBonusFromEquipped(items, true, "spyAttack");
	}
	public double getPlunderPvpBonusFromEquipped(ImmutableList<PlayerItem> items) {
		return techTree.getBonusFromEquipped(items, false, "pvpPlunder");
	}
	public double getPlunderPveBonusFromEquipped(ImmutableList<PlayerItem> items) {
		return techTree.getBonusFromEquipped(items, false, "pvePlunder");
	}
	
	/**
	 * Flat bonuses are cast to long, which drops the fraction toward zero, so 12.9 becomes 12.
	 */
	public long getDefenseBonusFromEquipped(ImmutableList<PlayerItem> items) {
		return (long) techTree.getBonusFromEquipped(items, false, "defense");
	}
	public long getAttackBonusFromEquipped(ImmutableList<PlayerItem> items) {
		return (long) techTree.getBonusFromEquipped(items, false, "attack");
	}
	public long getSpyDefenseBonusFromEquipped(ImmutableList<PlayerItem> items) {
		return (long) techTree.getBonusFromEquipped(items, false, "spyDefense");
	}
	public long getSpyAttackBonusFromEquipped(ImmutableList<PlayerItem> items) {
		return (long) techTree.getBonusFromEquipped(items, false, "spyAttack");
	}

	/**
	 * Furniture bonuses follow the same true/false split and long cast as the equipment bonuses.
	 */
	public double getDefensePercentageBonusFromFurniture(ImmutableList<PlayerItem> items) {
		return techTree.getBonusFromFurniture(items, true, "defense");
	}
	public double getAttackPercentageBonusFromFurniture(ImmutableList<PlayerItem> items) {
		return techTree.getBonusFromFurniture(items, true, "attack");
	}
	public double getSpyDefensePercentageBonusFromFurniture(ImmutableList<PlayerItem> items) {
		return techTree.getBonusFromFurniture(items, true, "spyDefense");
	}
	public double getSpyAttackPercentageBonusFromFurniture(ImmutableList<PlayerItem> items) {
		return techTree.getBonusFromFurniture(items, true, "spyAttack");
	}

	public long getDefenseBonusFromFurniture(ImmutableList<PlayerItem> items) {
		return (long) techTree.getBonusFromFurniture(items, false, "defense");
	}
	public long getAttackBonusFromFurniture(ImmutableList<PlayerItem> items) {
		return (long) techTree.getBonusFromFurniture(items, false, "attack");
	}
	public long getSpyDefenseBonusFromFurniture(ImmutableList<PlayerItem> items) {
		return (long) techTree.getBonusFromFurniture(items, false, "spyDefense");
	}
	public long getSpyAttackBonusFromFurniture(ImmutableList<PlayerItem> items) {
		return (long) techTree.getBonusFromFurniture(items, false, "spyAttack");
	}

	/* Misc bonuses */
	
	public double getDefensePercentageBonusFromMisc(ImmutableList<PlayerItem> items) {
		// Miscellaneous bonuses follow the same percentage/flat split as the equipment and
		// furniture bonuses.
		return techTree.getBonusFromMisc(items, true, "defense");
	}
	public double getAttackPercentageBonusFromMisc(ImmutableList<PlayerItem> items) {
		return techTree.getBonusFromMisc(items, true, "attack");
	}
	public double getSpyDefensePercentageBonusFromMisc(ImmutableList<PlayerItem> items) {
		return techTree.getBonusFromMisc(items, true, "spyDefense");
	}
	public double getSpyAttackPercentageBonusFromMisc(ImmutableList<PlayerItem> items) {
		return techTree.getBonusFromMisc(items, true, "spyAttack");
	}

	public long getDefenseBonusFromMisc(ImmutableList<PlayerItem> items) {
		return (long) techTree.getBonusFromMisc(items, false, "defense");
	}
	public long getAttackBonusFromMisc(ImmutableList<PlayerItem> items) {
		return (long) techTree.getBonusFromMisc(items, false, "attack");
	}
	public long getSpyDefenseBonusFromMisc(ImmutableList<PlayerItem> items) {
		return (long) techTree.getBonusFromMisc(items, false, "spyDefense");
	}
	public long getSpyAttackBonusFromMisc(ImmutableList<PlayerItem> items) {
		return (long) techTree.getBonusFromMisc(items, false, "spyAttack");
	}
	
	public double getAttackPercentageBonusFromPets(ImmutableList<UserCompanion> pets) {
		// Pet bonuses cover only attack and spy attack, in both percentage and flat forms.
		return techTree.getBonusFromPets(pets, true, "attack");
	}
	public double getSpyAttackPercentageBonusFromPets(ImmutableList<UserCompanion> pets) {
		return techTree.getBonusFromPets(pets, true, "spyAttack");
	}

	public long getAttackBonusFromPets(ImmutableList<UserCompanion> pets) {
		return (long) techTree.getBonusFromPets(pets, false, "attack");
	}
	public long getSpyAttackBonusFromPets(ImmutableList<UserCompanion> pets) {
		return (long) techTree.getBonusFromPets(pets, false, "spyAttack");
	}
	
	public double getAttackPercentageBonusFromAvatar(ImmutableList<PlayerItem> equip) {
		// Avatar bonuses are asked for only as percentages.
		return techTree.getBonusFromAvatar(equip, true, "attack");
	}

	public double getSpyAttackPercentageBonusFromAvatar(ImmutableList<PlayerItem> equip) {
		return techTree.getBonusFromAvatar(equip, true, "spyAttack");
	}

	/**
	 * Looks the pet up by its timer item id; null when none is stored.
	 */
	public TimerBox getTimerPet(int id) {
		if(timerPets.containsKey(id)) {
			return timerPets.get(id);
		}
		return null;
	}

	/**
	 * Returns the first box for the item and position with the slot number, or null when the item,
	 * the position or the slot is missing.
	 */
	public TimerBox getTimerBox(int itemId, int position, int slotNumber) {
		if(this.timerBoxes.get(itemId) == null || timerBoxes.get(itemId).get(position) == null) {
			return null;
		}

		List<TimerBox> items = this.timerBoxes.get(itemId).get(position);
		for (TimerBox item : items) {
			if (item.slotNumber == slotNumber) {
				return item;
			}
		}
		return null;
	}
	
	public UserCompanionSkin getUserPetSkin(int companionSkinId) {
		// Skins for pets are stored under the PET companion type's value.
		if(companionSkins.containsKey(CompanionType.PET.value) && this.companionSkins.get(CompanionType.PET.value).containsKey(companionSkinId)) { 
			return this.companionSkins.get(CompanionType.PET.value).get(companionSkinId);
		}
		return null;
	}
	public Collection<UserCompanionSkin> getAllUserPetSkins() {
		// Returns the live values view for pets, or a new empty list when no pet skins are loaded.
		synchronized(companionSkins) {
			if(companionSkins != null && companionSkins.containsKey(CompanionType.PET.value))
				return this.companionSkins.get(CompanionType.PET.value).values();
		}
		return new ArrayList<UserCompanionSkin>();
	}

	public boolean areThereTimerItemsReadyToOpen(TimerBox.TimerBoxPosition position)
	{
		// Only BOXES, EGGS and PET are valid here, since other positions give a null list.
		ArrayList<TimerBox> tboxes = getAllTimerItemsAtLocation(position);
		
		for (TimerBox tb : tboxes) {
			if (tb.isReadyToOpen()) {
				return true;
			}
		}
		
		return false;
	}

	public boolean areThereAvailableTimerItemSlots(Item.Type itemType, TimerBox.TimerBoxPosition position)
	{
		ArrayList<TimerBox> tboxes = getAllTimerItemsAtLocation(position);

		int numLocked = 0;

		if (tboxes != null) {
			numLocked = tboxes.size();
		}

		// Free slots are the position's limit minus the boxes already there. With a limit of 3 and
		// 1 box, 2 slots are free: owning 2 inventory items of the type gives true, owning 1 gives
		// false.
		int maxSlots = maxSlotsAtLocation(position) - numLocked;

		// The second condition also needs the box count below the limit, so a full position gives
		// false whatever the inventory holds.
		return getInventoryitems(itemType).size() >= maxSlots && getAllTimerItemsAtLocation(position).size() < maxSlotsAtLocation(position);
	}
	
	public boolean openPetFeedSlots() {
		// The pet limit defaults to 1, so with no limit loaded and one pet already timed, this
		// returns false.
		ArrayList<TimerBox> pets = getAllTimerItemsAtLocation(TimerBox.TimerBoxPosition.PET);
		int maxSlotCount = maxSlotsAtLocation(TimerBox.TimerBoxPosition.PET);

		if(pets != null && pets.size() < maxSlotCount) {
			return true;
		}

		return false;
	}
	
	public int getSpeakerItemId() {
		// The id is read from a string resource; Integer.valueOf throws NumberFormatException if
		// the text is not numeric.
		return Integer.valueOf(SquidApplication.sharedApplication.getResources().getString(R.string.speaker_item_id)); 
	}
	
	public PlayerItem getSpeakerItem() {
		return this.getItem(getSpeakerItemId());
	}
	
	public PlayerItem getRegenItem() {
		return this.getItem(Integer.valueOf(SquidApplication.sharedApplication.getResources().getString(R.string.regen_item_id)));
	}
	
	public PlayerItem getPrizeTokenItem() {
		Resources r = SquidApplication.sharedApplication.getResources();
		// A resource value of "-1" marks the item as not configured and gives null instead of a
		// lookup.
		if("-1".equals(r.getString(R.string.prize_token_item_id)))
			return null;
		else
			return this.getItem(Integer.valueOf(r.getString(R.string.prize_token_item_id)));
	}
	
	public PlayerItem getMithrilItem() {
		Resources r = SquidApplication.sharedApplication.getResources();
		if("-1".equals(r.getString(R.string.mithril_item_id)))
			return null;
		else
			return this.getItem(Integer.valueOf(r.getString(R.string.mithril_item_id)));
	}
	
	public PlayerItem getAquaItem() {
		Resources r = SquidApplication.sharedApplication.getResources();
		if("-1".equals(r.getString(R.string.aqua_item_id)))
			return null;
		else
			return this.getItem(Integer.valueOf(r.getString(R.string.aqua_item_id)));
	}

	public PlayerItem getInfernoItem() {
		Resources r = SquidApplication.sharedApplication.getResources();
		if("-1".equals(r.getString(R.string.inferno_item_id)))
			return null;
		else
			return this.getItem(Integer.valueOf(r.getString(R.string.inferno_item_id)));
	}
	
	/**
	 * Groups boxes by timer item id and then position. Without deleteAll, boxes are appended to
	 * existing lists, so sending the same box twice stores two copies.
	 */
	@SuppressWarnings("unchecked")
	public void updateTimerBoxes(JSONArray a, boolean deleteAll) throws JSONException, ModelException {
		synchronized (timerBoxes) {
			if(deleteAll)
				timerBoxes.clear();
			for (int i = 0; i < a.length(); i++) {
		        TimerBox o = Model.create(TimerBox.class, a.getJSONObject(i));
		        // The fresh map and list are used only when none exist yet; otherwise the stored
		        // ones are changed in place and put back.
		        Map<Integer, List<TimerBox>> timerItemIsland = Maps.newHashMap();
		        List<TimerBox> timerItemList = new ArrayList<TimerBox>();
		        if(timerBoxes.containsKey(o.timerBoxItemId)) {
		          	timerItemIsland = timerBoxes.get(o.timerBoxItemId);
		          	if(timerBoxes.get(o.timerBoxItemId).containsKey(o.position)) {
		        	  timerItemList = timerItemIsland.get(o.position);
		        	}
		        }
		        timerItemList.add(o);
		    	timerItemIsland.put(o.position, timerItemList);
				timerBoxes.put(o.timerBoxItemId, timerItemIsland);
			}
		}
	}
	
	public void updateTimerPets(JSONArray a) throws JSONException, ModelException {
		// The lock expression assigns a new map, so earlier pets are discarded and the lock is
		// taken on the new map.
		synchronized (timerPets = Maps.newHashMap()) {
			for (int i = 0; i < a.length(); i++) {
		        TimerBox o = Model.create(TimerBox.class, a.getJSONObject(i));
		        timerPets.put(o.timerBoxItemId, o);
			}
		}
	}

	/**
	 * Merges companions by type and companion id; a repeated id replaces the stored one, and
	 * companions are never removed here.
	 */
	public void updateCompanions(JSONArray a) throws JSONException, ModelException {
		synchronized (userCompanions) {
			for (int i = 0; i < a.length(); i++) {
		        UserCompanion uComp = Model.create(UserCompanion.class, a.getJSONObject(i));
		        int c_type = uComp.companionTypeId;
		        if(!userCompanions.containsKey(c_type))
		        	userCompanions.put(c_type, Maps.<Integer, UserCompanion>newHashMap());
		        userCompanions.get(c_type).put(uComp.companion_id, uComp);
			}
		}
	}
	
	/**
	 * Merges skins by companion type and skin id; nothing is removed.
	 */
	public void updateCompanionSkins(JSONArray a) throws JSONException, ModelException {
		synchronized (companionSkins) {
			for (int i = 0; i < a.length(); i++) {
		        UserCompanionSkin uComp = Model.create(UserCompanionSkin.class, a.getJSONObject(i));
		        int c_type = uComp.companionTypeId;
		        if(!companionSkins.containsKey(c_type))
		        	companionSkins.put(c_type, Maps.<Integer, UserCompanionSkin>newHashMap());
		        companionSkins.get(c_type).put(uComp.skinId, uComp);
			}
		}
	}
	
	/**
	 * A type 1 companion counts as equipped when its position is not null.
	 */
	public ImmutableList<UserCompanion> getEquippedPets() {
		ImmutableList.Builder<UserCompanion> pets = new ImmutableList.Builder<UserCompanion>();
		if(userCompanions.containsKey(1)) {
			for(Map.Entry<Integer, UserCompanion> uComps : this.userCompanions.get(1).entrySet()) {
				if(uComps.getValue().position != null) {
					pets.add(uComps.getValue());
				}
			}
		}
		return pets.build();
	}
	
	/**
	 * Returns the latest non-null expire date across all effects of all types, or 0 when there are
	 * none.
	 */
	public long getSuperPowerExpireDate() {
		long timeRemaining = 0;
    for (Map<TransientType, Long> teMap : transientEffects.values()) {
      for (Map.Entry<TransientType, Long> type : teMap.entrySet()) {
        if (type.getValue() != null && type.getValue() > timeRemaining)
          timeRemaining = type.getValue();
      }
    }

		return timeRemaining;
  }

	/** 
	 * Lowland equipment bonus thresholds mapped to their bonus values.
	 */
	private SortedMap<Long, Double> lowlandEquipmentBuckets;

	public void updateLowlandStatsBuckets(JSONObject json) throws JSONException, ModelException {
		// The cast requires buildMap to return a SortedMap, since the bucket lookups below rely on
		// headMap and tailMap.
		lowlandEquipmentBuckets = (SortedMap<Long, Double>) JSONObjects.buildMap(json, null, Long.class, Double.class);
	}
	public boolean lowLandBucketsExist() {
		return (lowlandEquipmentBuckets != null);
	}

	/**
	 * Returns null when no buckets are loaded; otherwise the value of the bucket the bonus falls
	 * into.
	 */
	public Double toLowlandBonus(long bonus) {
		if (lowlandEquipmentBuckets != null)
			return lowlandEquipmentBuckets.get(toLowlandBonusBucket(bonus));
		return null;
	}
  public Long toLowlandBonusBucket(long bonus) {
    // Picks the exact key, else the greatest key below the bonus, else 0. With keys 100 and 500:
    // 300 gives 100, 500 gives 500 and 50 gives 0. The buckets must be loaded first.
    if (lowlandEquipmentBuckets.containsKey(bonus)) {
      return bonus;
    } else if (!lowlandEquipmentBuckets.headMap(bonus).isEmpty()) {
      return lowlandEquipmentBuckets.headMap(bonus).lastKey();
    } else {
      return 0l;
    }
  }
	/**
	 * Returns null when no buckets are loaded; otherwise the value of the next bucket above the
	 * bonus.
	 */
	public Double nextLowlandBonus(long bonus) {
		if (lowlandEquipmentBuckets != null)
			return lowlandEquipmentBuckets.get(nextLowlandBonusBucket(bonus));
		return null;
	}

	public Long nextLowlandBonusBucket(long bonus) {
      // tailMap includes its start key, so an exact match is bumped by one to move past its own
      // bucket. With keys 100 and 500, both 100 and 300 give 500. At or above 500 the tail map is
      // empty and firstKey throws NoSuchElementException.
      if (lowlandEquipmentBuckets.containsKey(bonus)) {
        bonus = bonus + 1;
      }
    return lowlandEquipmentBuckets.tailMap(bonus).firstKey();
  }

  public Collection<Item> getSpeedupsWithType(final int speedupType) {
    // Returns an empty list when no speedup items are loaded.
    if (!items.containsKey(Item.Type.SPEEDUP))
      return new ArrayList<Item>();

    Predicate<Item> predicate = new Predicate<Item>() {
      @Override
      public boolean apply(Item item) {
        return item.getSpeedupType() != null && item.getSpeedupType().contains(speedupType);
      }
    };
    // The ids are resolved through techTree into a new list, and the returned collection is a live
    // filtered view of that list.
    return Collections2.filter(new ArrayList<Item>(techTree.getItemsForItemIds(items.get(Item.Type.SPEEDUP).keySet())), predicate);
  }

  public List<Item> getSortedEquippedItems() {
    // Keeps equipment with at least one copy equipped and leaves out castle items.
    ImmutableMap<Item, PlayerItem> equippedList = getItems(Item.Type.EQUIPMENT);

    List<Item> sorted = new ArrayList<Item>();
    for (Item item : equippedList.keySet()) {
      if (item.getSortType() == Item.SortType.CASTLE_ITEM)
        continue;
      PlayerItem itemInfo = equippedList.get(item);
      if (itemInfo.getEquippedCount() > 0)
        sorted.add(item);
    }

    // Highest points cost first, then highest cost
    Collections.sort(sorted, new Comparator<Item>() {
      @Override
      public int compare(Item lhs, Item rhs) {
        // Putting rhs first sorts in descending order: points costs 5 and 3 put the 5 first, and a
        // tie falls back to the higher cost.
        return ComparisonChain.start().compare(rhs.pointsCost, lhs.pointsCost).compare(rhs.cost, lhs.cost).result();
      }
    });
    return sorted;
  }

  public Set<TransientType> getTransientEffects() {
    // Includes every known effect, even those with null or past expire dates.
    return getTransientEffects(false);
  }

  public Set<TransientType> getTransientEffects(boolean ignoreExpired) {
    ATAApplication application = SquidApplication.sharedApplication;
    Set<TransientType> items = Sets.newHashSet();

    for (Map<TransientType, Long> teMap: transientEffects.values())
      for (Map.Entry<TransientType, Long> type: teMap.entrySet()) {
        // With ignoreExpired, only effects with a non-null date at or after the current server
        // time are kept; a date equal to now still counts.
        if (!ignoreExpired || (type.getValue() != null && type.getValue() >= application.getCurrentServerTime()))
          items.add(type.getKey());
      }

		return items;
	}

	/**
	 * Each item goes through updateInventory(PlayerItem), which notifies observers and asks the
	 * server for unread items once per item. The outer lock is reentrant, so the nested locks on
	 * the same map do not block.
	 */
	public void updateInventory(final InventoryUpdate inventoryUpdate) {
    synchronized (items) {

      for(PlayerItem upi : inventoryUpdate.userItemUpdates) {
					updateInventory(upi);
				}
		}
	}

  /*
   * Buy item count handler code
   */
  public Map<Integer, UserBuyItemCount> getUserBuyItemCounts(){
    // Returns the live map, so callers see later merges.
    return this.userBuyItemCounts;
  }

  public void updateUserBuyItemCounts(JSONArray userBuyItemCountsArray) throws JSONException, ModelException{
    // Merges by item id; later entries for the same id replace earlier ones.
    synchronized(userBuyItemCounts){
      for (int i = 0; i < userBuyItemCountsArray.length(); i++) {
        UserBuyItemCount userBuyItemCount = Model.create(UserBuyItemCount.class,
            userBuyItemCountsArray.getJSONObject(i));
        userBuyItemCounts.put(userBuyItemCount.itemId, userBuyItemCount);
      }
    }
  }
  /* End Buy item count Code */

  /* Unread item handler code for notification dots */
	public HashSet<Integer> getUnreadItems() {
		// Returns the current set. updateUnreadItems swaps in a new set, so a reference kept from
		// before stops seeing changes.
		return this.unreadItems;
	}
  public void updateUnreadItems(JSONArray updateUnreadItems) throws JSONException  {
    // The new set is assigned in the lock expression, so earlier unread ids are discarded; ids are
    // read from "unit_id".
    synchronized(unreadItems = new HashSet<Integer>()) {
      for(int i=0;i<updateUnreadItems.length();i++){
      	int id = updateUnreadItems.getJSONObject(i).getInt("unit_id");
      	unreadItems.add(id);
      }
    }
  }

  public void removeUnreadItem(Integer itemId) {
  	if(unreadItems.contains(itemId)) {
  		unreadItems.remove(itemId);
  	}
  }
  
  /**
   * Clears only the unread ids; owned items are not touched.
   */
  public void removeAllItems() {
  	unreadItems.clear();
  }

	public HashSet<Integer> getPinnedItems() {
		// Returns the current set. updatePinnedItems swaps in a new set, so older references go
		// stale.
		return this.pinnedItems;		
	}
	
  public void updatePinnedItems(JSONArray updatePinnedItems) throws JSONException  {
    // Replaces the whole pinned set with ids read from "counter_unit_id".
    synchronized(pinnedItems = new HashSet<Integer>()) {
      for(int i=0;i<updatePinnedItems.length();i++){
      	int id = updatePinnedItems.getJSONObject(i).getInt("counter_unit_id");
      	pinnedItems.add(id);
      }
    }
  }
  
  public void pinItem(Integer itemId) {
  	pinnedItems.add(itemId);
  }
  
  public void unpinItem(Integer itemId) {
  	if(pinnedItems.contains(itemId)) {
  		pinnedItems.remove(itemId);
  	}
  }
	public boolean hasItem(int itemId) {
		// True when any record exists for the id, even one whose count is 0.
		return (this.getItem(itemId)) != null;
	}

	public Collection<PlayerItem> tradeableItems() {
		// Keeps records with at least one unequipped copy whose definition is marked tradeable.
		Set<PlayerItem> tradeable = new HashSet<PlayerItem>();
		for (Map<Integer, PlayerItem> itemsOfType : items.values()) {
			for (Map.Entry<Integer, PlayerItem> entry : itemsOfType.entrySet()) {
				PlayerItem playerItem = entry.getValue();
				if (playerItem.getInventoryCount() > 0 && techTree.getItem(entry.getKey()).tradeable) {
					tradeable.add(playerItem);
				}
			}
		}
		return tradeable;
	}
	
	public void useItem(int itemId) {
		PlayerItem playerItem = this.getItem(itemId);
		if (playerItem != null) {
			// Lowers the count by one without going below 0.
			playerItem.setCount(Math.max(playerItem.getCount() - 1, 0), 0, 0);
			if(playerItem.getCount() == 0) {
				// Once the count reaches 0 the record is removed from the map of its tech tree
				// type, the same map getItem reads.
				items.get(techTree.getItem(playerItem.id).getType()).remove(playerItem.id);
			}
			setChanged();
		}
		// Called even when the id is not owned; Observable sends nothing then, because no change
		// was marked.
		notifyObservers();
	}
	
	/**
	 * Merges into an existing record or inserts the new one under the item's tech tree type.
	 * Observers are notified while the lock is still held. A fresh unread-items request to the
	 * server follows every call.
	 */
	public void updateInventory(PlayerItem item) {
		synchronized (items) {
			Item i = this.techTree.getItem(item.id);
			if (!items.containsKey(i.getType())) {
				items.put(i.getType(), Maps.<Integer, PlayerItem>newHashMap());
			}
			setChanged();
			if (items.get(i.getType()).containsKey(item.id)) {
				items.get(i.getType()).get(item.id).update(item);
			}
			else {
				items.get(i.getType()).put(item.id, item);
			}
			notifyObservers();
      // Refresh the unread items from the server
      SquidApplication.sharedApplication.userManager.getUnreadItemsFromServer(null);
		}
	}
	
	/**
	 * A null list is ignored. Each id is used once per occurrence, so a duplicated id is
	 * decremented twice. Observers get one notification after the loop.
	 */
	public void useItems(List<Integer> ids) {
		if (ids == null)
			return;
		
		for(int itemId : ids) {
		  PlayerItem playerItem = this.getItem(itemId);
		  if (playerItem != null) {
			  playerItem.setCount(Math.max(playerItem.getCount() - 1, 0), 0, 0);
			  if(playerItem.getCount() == 0) {
				  items.get(techTree.getItem(playerItem.id).getType()).remove(playerItem.id);
			  }
			  setChanged();
		  }
		}
		notifyObservers();
	}

  public PlayerItem getEquippedAvatar()
  {
    // Returns the first avatar with an equipped copy, or null when none is equipped.
    ImmutableMap<Item, PlayerItem> avatars =  getItems(Item.Type.AVATAR);

    for(Item avatar : avatars.keySet()) {
      PlayerItem avatarBonus = avatars.get(avatar);
      if (avatarBonus.getEquippedCount() > 0)
      	return avatarBonus;
      
    }
    return null;
  }

  public PlayerItem getEquippedEquipmentItemAtLocation(int location) {
    // Checks each equipped location of each equipped item and returns the first item placed at the
    // location.
    for (PlayerItem pitem : getEquippedEquipmentItems()) {
      for (Integer lInteger : pitem.getEquippedLocations()) {
        if (lInteger == location)
          return pitem;
      }
    }

    return null;
  }

  public List<PlayerItem> getEquippedEquipmentItems()
  {
    // Keeps owned equipment with at least one copy equipped, castle items included.
    ImmutableMap<Item, PlayerItem> equippedList = getItems(Item.Type.EQUIPMENT);
    List<PlayerItem> equipment = new ArrayList<PlayerItem>();

    for(Item s : equippedList.keySet()) {
      PlayerItem bonus = equippedList.get(s);
      if (bonus.getEquippedCount() > 0)
            equipment.add(bonus);
    }
    
    return equipment;
  }

  public boolean hasNewAvatars()
  {
    // True when any owned avatar's id is among the unread ids.
    ImmutableMap<Item, PlayerItem> avatars =  getItems(Item.Type.AVATAR);

    for(Item avatar : avatars.keySet()) {
      if (unreadItems.contains(avatar.id))
      	return true;
      
    }
    return false;
  }

	/**
	 * Counts item records across all types, not the sum of their counts. An id stored under two
	 * type keys is counted twice.
	 */
	public int getCount() {
		int count = 0;
		synchronized (items) {
			for (Map.Entry<Item.Type, Map<Integer, PlayerItem>> e : items.entrySet()) {
				count += e.getValue().size();
			}
		}
		return count;
	}

  /**
   * Finds the maximum slots for the given type of timer boxes, defaulting to 1.
   */
  public int maxSlotsAtLocation(TimerBox.TimerBoxPosition slotPosition)
  {
    // Looks the limit up by the position's value, falling back to 1 when the server sent none.
    if (maxSlots.containsKey(slotPosition.value))
      return maxSlots.get(slotPosition.value).maxSlots;
    return 1;
	}

	/**
	 * Maintains list of max slots for this user.
	 */
	public void updateMaxSlots(JSONArray a) throws JSONException, ModelException
	{
		synchronized (maxSlots)
		{
      // Clearing first means a position absent from the new array falls back to the default of 1.
      maxSlots.clear();
			for (int i = 0; i < a.length(); i++)
			{
    		MaxSlot maxSlot = Model.create(MaxSlot.class, a.getJSONObject(i));
    		maxSlots.put(maxSlot.position, maxSlot);
			}
		}
	}
}
