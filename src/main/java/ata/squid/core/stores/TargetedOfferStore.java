/*
 * Holds targeted offers from the server: a separately set home instance, the sorted list of all
 * instances, an id lookup map, and the subset flagged for the molly corner.
 * updateTargetedOfferData rebuilds the list, map and subset from a packet, and sorts each
 * instance's bundles and items in place. homeInstance changes only through setHomeInstance.
 */
package ata.squid.core.stores;

import ata.squid.core.models.targeted_offers.TargetedOfferBundle;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.core.models.targeted_offers.TargetedOfferPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class TargetedOfferStore extends Observable {
  public TargetedOfferInstance homeInstance;
  /**
   * Replaced rather than cleared on each update, so earlier references keep the old contents.
   */
  public List<TargetedOfferInstance> allInstances = new ArrayList<>();
  public List<TargetedOfferInstance> mollyCornerInstances = new ArrayList<>();
  public boolean hasNewInstance;

  private Map<Integer, TargetedOfferInstance> offerInstanceMap = new HashMap<>();

  /**
   * Ids kept out of the molly corner list; the store only reads it here, so additions take effect
   * on the next update.
   */
  public Set<Integer> erroredOfferInstanceSet = new HashSet<>();

  /**
   * An inactive home instance reads as absent.
   */
  public TargetedOfferInstance getHomeInstance() {
    if (homeInstance != null && homeInstance.isOfferActive()) {
      return homeInstance;
    }
    return null;
  }

  /**
   * The map wins; the home instance is consulted only when the id is not in the latest packet, and
   * then only if it is active.
   */
  public TargetedOfferInstance getTargetedOfferInstance(int instanceId) {
    if (offerInstanceMap.containsKey(instanceId)) {
      return offerInstanceMap.get(instanceId);
    } else if (homeInstance != null && homeInstance.id == instanceId) {
      return getHomeInstance();
    } else {
      return null;
    }
  }

  /**
   * First entry in sorted order, or null when the list is empty.
   */
  public TargetedOfferInstance getTopMollyCornerInstance() {
    if (!mollyCornerInstances.isEmpty()) {
      return mollyCornerInstances.get(0);
    } else {
      return null;
    }
  }

  public void setHomeInstance(TargetedOfferInstance instance) {
    homeInstance = instance;
  }

  public void updateTargetedOfferData(TargetedOfferPacket targetedOfferPacket) {
    // A null packet leaves all state unchanged, including hasNewInstance.
    if (targetedOfferPacket == null) {
      return;
    }

    hasNewInstance = targetedOfferPacket.hasNewOffers;

    mollyCornerInstances = new ArrayList<>();
    // targetedOffers and targetedOffersIap are merged into one list, then ordered by the
    // instances' natural ordering.
    allInstances = new ArrayList<>(targetedOfferPacket.targetedOffers);
    allInstances.addAll(targetedOfferPacket.targetedOffersIap);

    Collections.sort(allInstances);

    offerInstanceMap = new HashMap<>();
    for  (TargetedOfferInstance instance : allInstances) {
      // For duplicate ids, the map keeps the last instance in sorted order.
      offerInstanceMap.put(instance.id, instance);

      // Sorting changes the instances' own lists in place, so the packet's instance objects are
      // reordered too.
      Collections.sort(instance.offerBundles);
      Collections.sort(instance.offerBundlesIap);
      // Items are sorted only inside offerBundles; bundles in offerBundlesIap keep their item
      // order.
      for (TargetedOfferBundle bundle : instance.offerBundles) {
        Collections.sort(bundle.offerBundleItems);
      }

      // Because allInstances is already sorted, this list keeps that order, so
      // getTopMollyCornerInstance returns the earliest eligible instance.
      if (instance.displayProperties.displayInMollyCorner() &&
          !erroredOfferInstanceSet.contains(instance.id)) {
        mollyCornerInstances.add(instance);
      }
    }
  }
}
