package ata.squid.common.profile;

import ata.squid.common.BaseActivity;

/**
 * The achievements of a player (user_id, username) or of a guild (guild_id, guildname). Its
 * content comes with the profiles area.
 */
public abstract class ViewAchievementsCommonActivity extends BaseActivity {
}
