/*
 * Reward notice whose intent always opens the rewards activity, whatever the notice holds.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.rewards.RewardsCommonActivity;

/**
 * A reward waiting in the reward inbox; tapping it opens the inbox.
 */
public class RewardInboxNotice extends RewardNotice {

	@Override
	public Intent getIntent(Context context) {
		// The context argument is not used; the intent comes only from the activity class.
		return ActivityUtils.appIntent(RewardsCommonActivity.class);
	}
}
