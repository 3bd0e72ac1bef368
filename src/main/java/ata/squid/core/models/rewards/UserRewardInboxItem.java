/*
 * Data holder for one inbox reward: its type, id, count and owning inbox id.
 */
package ata.squid.core.models.rewards;

import ata.core.meta.Model;

public class UserRewardInboxItem extends Model {
    public int count;
    public int rewardId;
    public int rewardInboxId;
    public int rewardType;
}
