/*
 * Specialises EspionageNotice for scouting: won picks both the avatar and the title, and the icon
 * is fixed.
 */
package ata.squid.core.models.notice;

import ata.common.ActivityUtils;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.kaw.R;

public class ScoutNotice extends EspionageNotice {
	
	@Override
	public PlayerAvatar getAvatar() {
		// When won is true, the attacker's avatar is returned and the title names the attacker.
		// Otherwise a new avatar built from four zeros is returned, never null.
		if (data.won) {
			return data.attackerPlayerAvatar;
		}
		return new PlayerAvatar(0, 0, 0, 0);
	}
	
	@Override
	public CharSequence getTitle() {
		if (data.won) {
			return ActivityUtils.tr(R.string.notice_scout_fail, data.attackerUsername);
		}
		return ActivityUtils.tr(R.string.notice_scout_success);
	}

	@Override
	public int getIcon() {
		return R.drawable.news_scout;
	}
}
