/*
 * Reward inbox entry with its own inbox id and expiry date. The copy constructor takes the
 * headline, message and reward items from a base inbox.
 */
package ata.squid.core.models.rewards;

import java.util.Date;

public class UserOneTimeRewardInbox extends UserRewardInbox {
    public int userRewardInboxId;
    public Date expireDate;

    public UserOneTimeRewardInbox(){}

    /**
     * The rewardItems reference is shared with the source, and userRewardInboxId and expireDate
     * are left unset.
     */
    public UserOneTimeRewardInbox(UserRewardInbox baseRewardInbox) {
        this.headline = baseRewardInbox.headline;
        this.message = baseRewardInbox.message;
        this.rewardItems = baseRewardInbox.rewardItems;
    }
}
