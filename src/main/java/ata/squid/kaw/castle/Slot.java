/*
 * Lists the castle slots, each reading its equipment location from an integer resource through the
 * application's shared Resources when the enum class initializes. equipmentLocations collects
 * those locations so callers can test whether a location belongs to any slot.
 */
package ata.squid.kaw.castle;

import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

import com.annimon.stream.Stream;

import java.util.HashSet;
import java.util.Set;

enum Slot {

  Throne(R.integer.slot_throne),
  ThronePropLeft(R.integer.slot_throne_prop_left),
  ThronePropRight(R.integer.slot_throne_prop_right),
  Stairs(R.integer.slot_stairs),
  Banner(R.integer.slot_banner),
  Pillars(R.integer.slot_pillars),
  Carpet(R.integer.slot_carpet),
  Wall(R.integer.slot_wall),
  Floor(R.integer.slot_floor),
  TablePropLeft(R.integer.slot_table_prop_left),
  TablePropRight(R.integer.slot_table_prop_right),
  WallPropTop(R.integer.slot_wall_prop_top),
  WallPropBottom(R.integer.slot_wall_prop_bottom),
  Weapon(R.integer.slot_weapon),
  WallAndTable(R.integer.slot_wall_and_table),
  Pet(R.integer.slot_pet),
  PetProp(R.integer.slot_pet_prop),
  CeilingProp(R.integer.slot_ceiling_prop),
  WallAndFloor(R.integer.slot_wall_and_floor);

  final int equipmentLocation;

  Slot(int slotIdResId) {
    // Runs during enum static initialization, so SquidApplication.sharedApplication must already
    // be set before Slot is first used.
    this.equipmentLocation = SquidApplication.sharedApplication.getResources().getInteger(slotIdResId);
  }

  static Set<Integer> equipmentLocations() {
    // Equal locations collapse in the set, so its size can be smaller than the 19 constants.
    return Stream.of(Slot.values()).map(s -> s.equipmentLocation).collect(HashSet::new, Set::add);
  }
}
