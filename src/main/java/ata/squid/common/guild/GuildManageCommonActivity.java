package ata.squid.common.guild;

/**
 * The guild management screen, opened from the guild profile with guild_id; the app's subclass does the work.
 */
public abstract class GuildManageCommonActivity extends BaseGuildActivity {
}
