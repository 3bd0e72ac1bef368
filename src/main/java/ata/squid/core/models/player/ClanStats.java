/*
 * Holds clan totals that update replaces together before notifying observers, plus an optional
 * sorted map from value thresholds to lowland equipment bonuses. The map is loaded on its own by
 * updateLowlandStatsBuckets and is null until then. The bucket lookups map a value onto the map's
 * keys: the "to" methods pick the largest key at or below the value, and the "next" methods pick
 * the smallest key strictly above it.
 */
package ata.squid.core.models.player;

import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;

import java.util.Observable;
import java.util.SortedMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ClanStats extends Observable {
    private int count = 0;
    private long attackBonus = 0;
    private long defenseBonus = 0;
    private long spyAttackBonus = 0;
    private long spyDefenseBonus = 0;
    private long totalCost = 0;
    private int maxCount = 0;
    
    /**
     * Keys are ascending thresholds; the headMap and tailMap lookups below depend on that order.
     */
    private SortedMap<Long, Double> lowlandEquipmentBuckets;
    
    public synchronized long getAttackBonus() {
        return attackBonus;
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized long getDefenseBonus() {
        return defenseBonus;
    }

    public synchronized int getMaxCount() {
        return maxCount;
    }

    public synchronized long getSpyAttackBonus() {
        return spyAttackBonus;
    }

    public synchronized long getSpyDefenseBonus() {
        return spyDefenseBonus;
    }

    public synchronized long getTotalCost() {
        return totalCost;
    }
    
    public boolean lowLandBucketsExist() {
        return lowlandEquipmentBuckets != null;
    }
    
    /**
     * Returns null while the map is unloaded, so callers can tell "no data" apart from a bonus.
     */
    public Double nextLowlandBonus(long v) {
        if (lowlandEquipmentBuckets != null) {
            return lowlandEquipmentBuckets.get(nextLowlandBonusBucket(v));
        } else {
            return null;
        }
    }
    
    public Long nextLowlandBonusBucket(long v) {
        // Needs a loaded map and a key above v: with keys 0, 10 and 50, v=10 or v=20 gives 50 and
        // v=5 gives 10, while v=60 leaves an empty tail whose firstKey throws
        // NoSuchElementException.
        return lowlandEquipmentBuckets.tailMap(lowlandEquipmentBuckets.containsKey(v) ? v + 1 : v).firstKey();
    }
    
    public Double toLowlandBonus(long v) {
        if (lowlandEquipmentBuckets != null) {
            return lowlandEquipmentBuckets.get(toLowlandBonusBucket(v));
        } else {
            return null;
        }
    }
    
    public Long toLowlandBonusBucket(long v) {
        // An exact key is returned as is; otherwise the largest smaller key is returned, or 0 when
        // none exists. With keys 10 and 50, v=30 gives 10 and v=5 gives 0, and if 0 is not a key,
        // toLowlandBonus then returns null.
        if (lowlandEquipmentBuckets.containsKey(v)) {
            return v;
        }
        
        if (!lowlandEquipmentBuckets.headMap(v).isEmpty()) {
            return lowlandEquipmentBuckets.headMap(v).lastKey();
        } else {
            return Long.valueOf(0);
        }
    }
    
    public synchronized void update(JSONObject result) throws JSONException {
        count = result.getInt("count");
        attackBonus = result.getLong("attack");
        defenseBonus = result.getLong("defense");
        spyAttackBonus = result.getLong("spy_attack");
        spyDefenseBonus = result.getLong("spy_defense");
        totalCost = result.getLong("total_cost");
        maxCount = result.getInt("max_count");

        setChanged();
        notifyObservers();
    }
    
    @SuppressWarnings("unchecked")
    public void updateLowlandStatsBuckets(JSONObject j) throws JSONException, ModelException {
        lowlandEquipmentBuckets = (SortedMap<Long, Double>) JSONObjects.buildMap(j, null, Long.class, Double.class);
    }

    /**
     * Applies a signed delta to maxCount without notifying observers.
     */
    public synchronized void updateMaxTotal(int diff) {
        maxCount += diff;
    }
}
