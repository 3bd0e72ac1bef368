/*
 * Adds no code; every behaviour is inherited unchanged from GuildNewestCommonActivity.
 */
package ata.squid.kaw.guild;

import ata.squid.common.guild.GuildNewestCommonActivity;

public class GuildNewestActivity extends GuildNewestCommonActivity {
}
