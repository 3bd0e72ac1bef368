/*
 * Reuses RewardNotice's data but gives a spinner-specific title and exposes the isMoney and
 * isPoints flags.
 */
package ata.squid.core.models.notice;

import ata.common.ActivityUtils;
import ata.squid.kaw.R;

public class SpinnerRewardNotice extends RewardNotice {

	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_spinner_reward);
	}

	@Override
	public Boolean isMoney() {
		// Both flag getters return null when data or the flag itself is unset.
		if (data == null) return null;
		return data.isMoney;
	}

	@Override
	public Boolean isPoints() {
		if (data == null) return null;
		return data.isPoints;
	}
}
