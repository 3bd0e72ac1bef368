/*
 * A RelativeLayout that only keeps the PlayerAchievement passed to its constructor and adds no
 * children or behavior of its own.
 */
package ata.squid.kaw.profile;

import android.content.Context;
import android.widget.RelativeLayout;

import ata.squid.core.models.player.PlayerAchievement;

public class SimpleAchievementView extends RelativeLayout {
	private final PlayerAchievement achievement;

	public SimpleAchievementView(final Context ctx, PlayerAchievement achievement) {

		super(ctx);
		this.achievement = achievement;

	}

}
