/*
 * Describes what taking an item apart yields: fixed rewards shared by everyone, plus a list of
 * items in which one, chosen from the user id, is granted at a high count and the rest at a low
 * count. buildFromJson parses the server object and falls back to empty data when sections are
 * absent. getRewardsForUser merges both parts into one map from item id to count.
 */
package ata.squid.core.models.tech_tree;

import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deconstruct implements Serializable {
    private ImmutableMap<Integer, Integer> rewards;
    private ImmutableList<Integer> items;
    private int lowCount;
    private int highCount;

    public Deconstruct(ImmutableMap<Integer, Integer> rewards, ImmutableList<Integer> items, int lowCount, int highCount) {
        this.rewards = rewards;
        this.items = items;
        this.lowCount = lowCount;
        this.highCount = highCount;
    }

    public static Deconstruct buildFromJson(JSONObject deconstructInfo) throws JSONException, ModelException {
        ImmutableMap<Integer, Integer> rewards = deconstructInfo.isNull("rewards") ? 
                ImmutableMap.<Integer, Integer>of() : 
                    JSONObjects.buildImmutableMap(deconstructInfo.getJSONObject("rewards"), Integer.class);

        ImmutableList<Integer> items;
        int lowCount = 0;
        int highCount = 0;

        // A missing or null section, or missing items or counts inside it, disables the per-user
        // part and leaves both counts at 0.
        if (deconstructInfo.isNull("comparative_advantage_rewards")
                || deconstructInfo.getJSONObject("comparative_advantage_rewards").isNull("items")
                || deconstructInfo.getJSONObject("comparative_advantage_rewards").isNull("counts")) {
            items = ImmutableList.<Integer>of();
        } else {
            JSONObject caReward = deconstructInfo.getJSONObject("comparative_advantage_rewards");
            JSONArray counts = caReward.getJSONArray("counts");
            // The counts array is read as high first and low second.
            highCount = counts.getInt(0);
            lowCount = counts.getInt(1);

            items = JSONObjects.buildImmutableList(caReward.getJSONArray("items"), Integer.class);
        }

        return new Deconstruct(rewards, items, lowCount, highCount);
    }

    public Map<Integer, Integer> getRewardsForUser(int userId) {
        // Copied so the per-user overrides never change the shared base map.
        Map<Integer, Integer> userRewards = new HashMap<>(rewards);

        // An empty item list gives only the base rewards. A negative userId gives a negative index.
        if (items.isEmpty()) {
            return userRewards;
        }
        // Example: items [7, 8, 9] and userId 10 give index 1, so item 8 gets highCount and items
        // 7 and 9 get lowCount.
        int index = userId % items.size();
        int hotItem = items.get(index);
        
        for (Integer id : items) {
            int count = (id == hotItem) ? highCount : lowCount;
            // Overwrites any base reward with the same id.
            userRewards.put(id, count);
        }

        return userRewards;
    }
}
