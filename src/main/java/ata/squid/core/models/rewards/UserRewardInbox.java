/*
 * Abstract base, so only subclasses such as UserRepeatRewardInbox are built; it holds the fields
 * they share.
 */
package ata.squid.core.models.rewards;

import ata.core.meta.Model;

import java.util.List;

/**
 * What every reward inbox entry shows: a headline, a message and the rewards.
 */
public abstract class UserRewardInbox extends Model {
    public String headline;
    public String message;
    public List<UserRewardInboxItem> rewardItems;
}
