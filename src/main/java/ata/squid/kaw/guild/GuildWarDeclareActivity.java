/*
 * Adds no code; every behaviour is inherited unchanged from GuildWarDeclareCommonActivity.
 */
package ata.squid.kaw.guild;

import ata.squid.common.guild.GuildWarDeclareCommonActivity;

public class GuildWarDeclareActivity extends GuildWarDeclareCommonActivity {
}
