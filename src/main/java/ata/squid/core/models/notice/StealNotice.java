/*
 * Specialises EspionageNotice for stealing. The title comes from won, naming the attacker when it
 * is true, and the icon is a fixed drawable.
 */
package ata.squid.core.models.notice;

import ata.common.ActivityUtils;
import ata.squid.kaw.R;

public class StealNotice extends EspionageNotice {

	@Override
	public CharSequence getTitle() {
		if (data.won) {
			return ActivityUtils.tr(R.string.notice_steal_fail, data.attackerUsername);
		}
		return ActivityUtils.tr(R.string.notice_steal_success);
	}

	@Override
	public int getIcon() {
		return R.drawable.news_steal;
	}
}
