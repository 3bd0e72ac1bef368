/*
 * Adds its own id and two collection dates to the headline, message and items inherited from
 * UserRewardInbox.
 */
package ata.squid.core.models.rewards;

import java.util.Date;

/**
 * A reward that can be collected again from nextCollectTime on, until finalCollectTime.
 */
public class UserRepeatRewardInbox extends UserRewardInbox {
    public int userRepeatRewardInboxId;
    public Date nextCollectTime;
    public Date finalCollectTime;
}
