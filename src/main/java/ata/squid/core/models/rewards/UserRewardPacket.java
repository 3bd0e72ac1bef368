/*
 * Groups one-time and repeat reward inbox results, with each map keyed by an integer id.
 */
package ata.squid.core.models.rewards;

import ata.core.meta.Model;

import java.util.Map;

public class UserRewardPacket extends Model{
    public Map<Integer, UserOneTimeRewardInbox> userRewardInboxResults;
    public Map<Integer, UserRepeatRewardInbox> userRepeatRewardInboxResults;
}
