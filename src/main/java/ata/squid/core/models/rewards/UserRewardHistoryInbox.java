/*
 * History entry that either carries only a date label or wraps a collected reward. A collected
 * reward is copied into a one-time inbox and stored with the time it was collected.
 */
package ata.squid.core.models.rewards;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.Date;

public class UserRewardHistoryInbox extends Model{

    public @JsonModel.Optional String dateString;
    public Date dateCollected;
    public UserOneTimeRewardInbox rewardInboxResult;


    public UserRewardHistoryInbox() {}

    public UserRewardHistoryInbox(String dateString) {
        this.dateString = dateString;
    }

    /**
     * This constructor leaves dateString null; only the single-string constructor sets it.
     */
    public UserRewardHistoryInbox(UserRewardInbox rewardInbox, Date dateCollected) {
        rewardInboxResult = new UserOneTimeRewardInbox(rewardInbox);
        this.dateCollected = dateCollected;
    }
}
