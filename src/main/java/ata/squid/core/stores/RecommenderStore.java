/*
 * Plain holder whose setters replace the stored references outright, with no getters and no
 * locking; both fields stay null until their setter is called.
 */
package ata.squid.core.stores;

import java.util.HashMap;
import java.util.List;

/**
 * Holds the latest avatar and equipment recommendations fetched by PurchaseManager.
 */
public class RecommenderStore {
    private List<Integer> recommendedAvatars;
    // Equipment slot to recommended item ids
    private HashMap<Integer, List<Integer>> recommendedEquipments;

    public void setRecommendedAvatars(List<Integer> recommendedAvatars) {
        this.recommendedAvatars = recommendedAvatars;
    }

    public void setRecommendedEquipments(HashMap<Integer, List<Integer>> recommendedEquipments) {
        this.recommendedEquipments = recommendedEquipments;
    }
}
