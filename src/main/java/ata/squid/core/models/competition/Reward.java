/*
 * Describes a single granted reward as a type code, an id and an amount.
 */
package ata.squid.core.models.competition;

import ata.core.meta.Model;

import java.io.Serializable;

public class Reward extends Model implements Serializable {
    public int rewardType;
    public int rewardId;
    public int amount;

    /**
     * Produces a NONE reward with id and amount both zero.
     */
    public Reward() {
        this.rewardType = Reward.Type.NONE.value;
        this.rewardId = 0;
        this.amount = 0;
    }
    
    public Reward(Reward.Type rewardType, int rewardId, int itemAmount) {
        // Stores the enum's int value rather than the enum itself.
        this.rewardType = rewardType.value;
        this.rewardId = rewardId;
        this.amount = itemAmount;
    }

    public enum Type {
        NONE(0),
        ITEM(1),
        POINTS(2),
        BALANCE(3);

        public int value;

        Type(int val) {
            value = val;
        }
    }

    @Override
    public boolean equals(Object o) {
        Reward r  = (Reward) o;
        // Two rewards are equal when their type, id and amount all match.
        return rewardType == r.rewardType && rewardId == r.rewardId && amount == r.amount;
    }
}
