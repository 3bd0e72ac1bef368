package ata.squid.kaw.castle;

import android.util.Pair;

import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;

/*
  This class is used to model castle state in relation to items and equipment.
  It provides an interface for the castle UI (e.g. StoreItemsAdapter):
  - get the list of items owned for a particular slot,
  - get the list of items in the store for the same slot,
  - assert whether an item a) is in use, b) is unapplied.

  The state is changed by:
  - updateOwned - add, replace or remove an owned item
  - setInUse - set or clear in-use item for the slot (only one item for a slot can be set as in use)
  - setUnapplied - set or clear unapplied item for a slot; this does not interfere with an item in-use
*/
class SlotState extends Observable {

  /*
    This is a list of items owned for this slot. The list is sorted in a descending order according to level.
    When the item is updated:
    - find an item with the same id;
    - if found, replace it with the new one (or remove it if its count dropped to zero);
    - if not found, add and sort the list.
   */
  private final List<Pair<Item, PlayerItem>> owned;
  private List<Pair<Item, PlayerItem>> maxLevelsOwned;
  private List<Pair<Integer, List<Pair<Item, PlayerItem>>>> groupedByBaseItem; // owned items grouped by base item
  final List<Item> store; // list of items available in the town store for this slot

  // the following two fields store information about relation of respective items with the slot
  private Item inUse; // set and clear when an item is used/stopped being used
  private Item unapplied; // set and clear when an item is equipped/unequipped

  final Slot slot;

  /**
   * Rebuilds the derived lists; must run after every change to owned. Example: base 7 at levels 3
   * and 1 plus base 5 at level 2 gives groups {7: [3, 1], 5: [2]} and max levels [base 5 lvl 2,
   * base 7 lvl 3], ordered by baseId.
   */
  private void updateGroupedAndMaxLevels() {
    groupedByBaseItem = Stream.of(Stream.of(owned).collect(Collectors.groupingBy(t -> t.first.baseId)))
            .map(e -> new Pair<>(e.getKey(), e.getValue())).collect(Collectors.toList());
    maxLevelsOwned = Stream.of(groupedByBaseItem)
            .map(l -> Stream.of(l.second).max(Comparator.comparing(p -> p.first.level)).get()).sortBy(tt -> tt.first.baseId)
            .collect(Collectors.toList());
  }

  /**
   * Matches on item id. A count of zero removes the entry, and an unknown item with zero count is
   * ignored. Only additions re-sort; a replacement keeps its place.
   */
  void updateOwned(Item item, PlayerItem pi) {
    Stream.of(owned).indexed().filter(t -> t.getSecond().first.id == item.id).findFirst()
            .ifPresentOrElse(ownedTuple -> {
              if (pi.getCount() > 0) {
                owned.set(ownedTuple.getFirst(), new Pair<>(item, pi));
              } else {
                owned.remove(ownedTuple.getFirst());
              }
            }, () -> {
              if (pi.getCount() > 0) {
                owned.add(new Pair<>(item, pi));
                Collections.sort(owned, (o1, o2) -> Integer.compare(o2.first.level, o1.first.level));
              }
            });
    updateGroupedAndMaxLevels();
  }

  /**
   * Total count over all levels of a base; 0 when the base is not owned.
   */
  int getItemsOfAllLevelsCount(int baseId) {
    return Stream.of(getLevels(baseId)).mapToInt(t -> t.second.getCount()).sum();
  }

  List<Pair<Item, PlayerItem>> getLevels(int baseId) {
    return Stream.of(groupedByBaseItem).filter(t -> t.first == baseId).findFirst().map(t -> t.second)
            .orElseGet(Collections::emptyList);
  }
  boolean isInUse(Item item) { // return true both for the same item id and for both nulls
    return inUse == null && item == null || inUse != null && item != null && inUse.id == item.id;
  }

  /**
   * Matches on base id, so any level of the in-use item counts.
   */
  boolean isOfSameBaseInUse(Item item) {
    return (inUse == null && item == null) || (inUse != null && item != null && inUse.baseId.equals(item.baseId));
  }

  /**
   * Matches on id only; returns false while nothing is unapplied.
   */
  boolean isUnapplied(Item item) {
    return unapplied != null && unapplied.id == item.id;
  }

  void setInUse(Item item) {
    setInUse(item, true);
  }

  /**
   * Returns whether the value changed. setChanged runs even without notify, so a later
   * notifyObservers still delivers.
   */
  private boolean setInUse(Item item, boolean notify) {
    if (item == null && inUse == null || item != null && inUse != null && item.id == inUse.id) {
      return false;
    }
    inUse = item;
    setChanged();
    if (notify) {
      notifyObservers();
    }
    return true;
  }

  Item getInUse() {
    return inUse;
  }

  // clears the unapplied item and sets the in-use one, notifying observers once if anything changed
  void clearUnappliedAndSetInUse(Item item) {
    // Both setters run before the test, so each change is applied and observers hear once.
    boolean modifiedU = setUnapplied(null, false), modifiedU1 = setInUse(item, false);
    if (modifiedU | modifiedU1) {
      notifyObservers();
    }
  }

  void setUnapplied(Item item) {
    setUnapplied(item, true);
  }

  Item getUnapplied() {
    return unapplied;
  }

  PlayerItem getOwnUnapplied() { // the owned entry of the unapplied item; null when it is not owned
    return Stream.of(owned).filter(t -> t.first.id == unapplied.id).findFirst().map(t -> t.second).orElse(null);
  }

  private boolean setUnapplied(Item item, boolean notify) {
    if (item == null && unapplied == null || item != null && unapplied != null && item.id == unapplied.id) {
      return false;
    }
    unapplied = item;
    setChanged();
    if (notify) {
      notifyObservers();
    }
    return true;
  }

  List<Pair<Item, PlayerItem>> getMaxLevelsOwned() {
    return maxLevelsOwned;
  }

  SlotState(Slot slot, List<Pair<Item, PlayerItem>> owned, List<Item> store) {
    this.slot = slot;
    this.owned = owned == null ? new ArrayList<>() : owned;
    updateGroupedAndMaxLevels();
    // The in-use item is the first owned entry flagged in use, or null if none is.
    this.inUse = Stream.of(this.owned).filter(t -> t.second.isItemInUse()).findFirst().map(t -> t.first).orElse(null);
    this.store = store == null ? new ArrayList<>() : store;
    this.unapplied = null;
  }

  /**
   * Minimal state: owned, store and the grouped lists stay null, so only the in-use queries work.
   */
  SlotState(Slot slot, Item inUse) {
    this.slot = slot;
    this.inUse = inUse;
    this.owned = null;
    this.store = null;
  }

}
